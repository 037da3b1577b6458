/*
 * Stand-in for the platform kernel's MQL command runner (the kernel can't be had here). It runs the commands
 * that this project sends: flat table rows kept in memory per tenant for the life of the JVM, pages read from
 * the files of a folder (system property "stubs.pages", default stubs/pages) and the context's tenant.
 */
package matrix.db;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.UUID;

public class MQLCommand {
	private static final Map<String, Map<String, Map<String, Map<String, String>>>> TABLES = new ConcurrentHashMap<>();
	private static final Pattern WORD = Pattern.compile("'([^']*)'|(\\S+)");
	private static final Pattern CONDITION = Pattern.compile("\\s*column\\[(\\w+)\\]\\s*==\\s*(?:const\\s+)?'([^']*)'\\s*");
	private static final Pattern COLUMN = Pattern.compile("column\\[(\\w+)\\]");

	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, boolean rollback, boolean trigger, String command, String... args) {
		try {
			result = run(context, words(command, args));
			error = "";
			return true;
		} catch (MatrixException e) {
			result = "";
			error = e.getMessage() + "\n";
			return false;
		}
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	public static Reader runCommandStream(Context context, String command) throws MatrixException {
		return new StringReader(run(context, words(command)));
	}

	/** Splits at blanks, keeps a single-quoted word whole and puts the N-th argument for each $N word. */
	private static List<String> words(String command, String... args) throws MatrixException {
		List<String> words = new ArrayList<String>();
		Matcher m = WORD.matcher(command);
		while (m.find()) {
			String word = m.group(1) != null ? m.group(1) : m.group(2);
			if (m.group(2) != null && word.matches("\\$\\d+")) {
				int n = Integer.parseInt(word.substring(1));
				if (n < 1 || n > args.length)
					throw new MatrixException("No argument for " + word);
				word = args[n - 1];
			}
			words.add(word);
		}
		return words;
	}

	private static String run(Context context, List<String> w) throws MatrixException {
		String verb = w.size() > 1 ? w.get(0) + " " + w.get(1) : "";
		if (verb.equals("print context") && w.subList(2, w.size()).equals(Arrays.asList("select", "tenant", "dump"))) {
			String tenant = context.getTenant();
			return (tenant == null ? "" : tenant) + "\n";
		}
		if (verb.equals("print page") && w.size() > 4 && w.get(3).equals("select") && w.get(4).equals("content"))
			return readPage(w.get(2)) + "\n";
		if (verb.equals("list page") && w.size() == 3)
			return listPages(w.get(2));
		if (!verb.endsWith(" flattablerow") || w.size() < 3)
			throw new MatrixException("Unknown command: " + String.join(" ", w));
		Map<String, Map<String, String>> table = table(context, w.get(2));
		synchronized (table) {
			switch (w.get(0)) {
			case "add":
				return add(table, w.subList(3, w.size()));
			case "mod":
				if (w.size() < 4 || (w.size() - 4) % 2 != 0)
					throw new MatrixException("mod flattablerow needs a row and column value pairs");
				putColumns(row(table, w.get(3)), w.subList(4, w.size()));
				return "";
			case "delete":
				if (w.size() != 4)
					throw new MatrixException("delete flattablerow needs a row");
				row(table, w.get(3));
				table.remove(w.get(3));
				return "";
			case "query":
				return query(table, w.subList(3, w.size()));
			default:
				throw new MatrixException("Unknown command: " + String.join(" ", w));
			}
		}
	}

	private static Map<String, Map<String, String>> table(Context context, String name) {
		String tenant = context.getTenant() == null ? "" : context.getTenant();
		return TABLES.computeIfAbsent(tenant, t -> new ConcurrentHashMap<>())
				.computeIfAbsent(name, t -> new LinkedHashMap<>());
	}

	private static Map<String, String> row(Map<String, Map<String, String>> table, String rowId) throws MatrixException {
		Map<String, String> row = table.get(rowId);
		if (row == null)
			throw new MatrixException("Flat table row " + rowId + " does not exist");
		return row;
	}

	private static String add(Map<String, Map<String, String>> table, List<String> w) throws MatrixException {
		String rowId = UUID.getNewUUIDHEXString();
		if (!w.isEmpty() && w.get(0).equals("rowuuid")) {
			if (w.size() < 2 || table.containsKey(w.get(1)))
				throw new MatrixException("Missing or used rowuuid");
			rowId = w.get(1);
			w = w.subList(2, w.size());
		}
		if (w.size() % 2 != 0)
			throw new MatrixException("add flattablerow needs column value pairs");
		Map<String, String> row = new LinkedHashMap<String, String>();
		putColumns(row, w);
		table.put(rowId, row);
		return "";
	}

	private static void putColumns(Map<String, String> row, List<String> pairs) {
		for (int i = 0; i < pairs.size(); i += 2)
			row.put(pairs.get(i), pairs.get(i + 1));
	}

	/** query: [where EXPR] [orderby column[C]] [select column[C] ...] [dump [SEP]] */
	private static String query(Map<String, Map<String, String>> table, List<String> w) throws MatrixException {
		String where = null, orderBy = null, separator = ",";
		List<String> select = new ArrayList<String>();
		for (int i = 0; i < w.size(); i++) {
			String word = w.get(i);
			if (word.equals("where") && i + 1 < w.size())
				where = w.get(++i);
			else if (word.equals("orderby") && i + 1 < w.size())
				orderBy = columnName(w.get(++i));
			else if (word.equals("select"))
				while (i + 1 < w.size() && COLUMN.matcher(w.get(i + 1)).matches())
					select.add(columnName(w.get(++i)));
			else if (word.equals("dump"))
				separator = i + 1 < w.size() ? w.get(++i) : ",";
			else
				throw new MatrixException("Unknown query word: " + word);
		}
		List<String[]> conditions = new ArrayList<String[]>();
		if (where != null)
			for (String part : where.split("\\|\\|")) {
				Matcher m = CONDITION.matcher(part);
				if (!m.matches())
					throw new MatrixException("Unknown where clause: " + where);
				conditions.add(new String[] { m.group(1), m.group(2).trim() });
			}
		List<Map.Entry<String, Map<String, String>>> rows = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> row : table.entrySet())
			if (conditions.isEmpty() || matches(row.getValue(), conditions))
				rows.add(row);
		if (orderBy != null) {
			final String column = orderBy;
			rows.sort(Comparator.comparing(r -> r.getValue().getOrDefault(column, ""), MQLCommand::compareValues));
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> row : rows) {
			out.append(row.getKey());
			for (String column : select)
				out.append(separator).append(row.getValue().getOrDefault(column, ""));
			out.append("\n");
		}
		return out.toString();
	}

	private static boolean matches(Map<String, String> row, List<String[]> conditions) {
		for (String[] c : conditions)
			if (row.getOrDefault(c[0], "").trim().equals(c[1]))
				return true;
		return false;
	}

	/** Numbers compare by value, other values as text. */
	private static int compareValues(String a, String b) {
		if (a.matches("-?\\d+") && b.matches("-?\\d+"))
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		return a.compareTo(b);
	}

	private static String columnName(String word) throws MatrixException {
		Matcher m = COLUMN.matcher(word);
		if (!m.matches())
			throw new MatrixException("Not a column: " + word);
		return m.group(1);
	}

	private static Path pages() {
		return Paths.get(System.getProperty("stubs.pages", "stubs/pages"));
	}

	private static String readPage(String name) throws MatrixException {
		Path page = pages().resolve(name);
		if (name.contains("/") || !Files.isRegularFile(page))
			throw new MatrixException("Page " + name + " does not exist");
		try {
			return new String(Files.readAllBytes(page), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MatrixException("Page " + name + " could not be read: " + e.getMessage());
		}
	}

	private static String listPages(String pattern) throws MatrixException {
		StringBuilder out = new StringBuilder();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(pages(), pattern)) {
			TreeSet<String> names = new TreeSet<String>();
			for (Path file : files)
				names.add(file.getFileName().toString());
			for (String name : names)
				out.append(name).append("\n");
		} catch (IOException e) {
			throw new MatrixException("Pages could not be listed: " + e.getMessage());
		}
		return out.toString();
	}
}
