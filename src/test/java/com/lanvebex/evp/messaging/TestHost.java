package com.lanvebex.evp.messaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.lanvebex.evp.messaging.utils.MessagePublishUtil;

import stubs.StubServers;

/**
 * Starts the stand-ins and the web application of web.xml once for all tests, and writes the host files
 * credInfo.txt and eventmapping.txt, which are removed when the tests end.
 */
public final class TestHost {
	public static final Path HOST = Paths.get("/usr/local/MatrixRMI/linux_a64/code/command");
	/** The cloud dictionary: one callback service class, so it differs from the on-premise page. */
	public static final String CLOUD_DICTIONARY = "{\"Services\":[{\"ServiceName\":\"3DSpace\",\"resourceURI\":\"/cloud/trigger\","
			+ "\"SupportedClasses\":[\"Drawing\"],\"Drawing\":[{\"supportedEvents\":[\"create\",\"release\"]}]}]}";
	public static String roles, callback, guardedCallback, passport, service;

	public static synchronized void start() throws Exception {
		if (service != null)
			return;
		Files.createDirectories(HOST);
		Files.write(HOST.resolve("credInfo.txt"), Files.readAllBytes(Paths.get("stubs/host/credInfo.txt")));
		Files.write(HOST.resolve("eventmapping.txt"), CLOUD_DICTIONARY.getBytes(StandardCharsets.UTF_8));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			HOST.resolve("credInfo.txt").toFile().delete();
			HOST.resolve("eventmapping.txt").toFile().delete();
		}));
		String[] urls = StubServers.startAll(0, 0, 0, 0);
		roles = urls[0];
		callback = urls[1];
		guardedCallback = urls[2];
		passport = urls[3];
		Server server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		service = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Forgets whether this JVM runs in the cloud, which MessagePublishUtil.isCloud decides once. */
	public static void forgetCloudCheck() throws Exception {
		Field isCloudEnv = MessagePublishUtil.class.getDeclaredField("isCloudEnv");
		isCloudEnv.setAccessible(true);
		isCloudEnv.set(null, null);
	}

	/** Sends a request to the service; answers the status and the body. */
	public static String[] request(String method, String pathAndQuery, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(service + pathAndQuery).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			for (int b; (b = in.read()) >= 0;)
				content.write(b);
		}
		return new String[] { String.valueOf(status), content.toString("UTF-8") };
	}
}
