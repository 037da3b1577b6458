/*
 * Stand-in for the platform kernel's Context (the kernel can't be had here): a login that connects for any
 * non-empty user. The tenant is the part of the user name after "@@"; the flat tables of MQLCommand are
 * kept per tenant.
 */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {
	private String user;
	private boolean connected;
	private final Map<String, String> customData = new HashMap<String, String>();

	public Context(String host) {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
	}

	public void connect() throws MatrixException {
		if (user == null || user.trim().isEmpty())
			throw new MatrixException("No user to connect with");
		connected = true;
	}

	public void disconnect() throws MatrixException {
		connected = false;
	}

	public boolean isContextSet() {
		return connected;
	}

	public String getTenant() {
		int at = user == null ? -1 : user.indexOf("@@");
		return at < 0 ? null : user.substring(at + 2);
	}

	public String getCustomData(String key) {
		return customData.get(key);
	}

	public void setCustomData(String key, String value) {
		customData.put(key, value);
	}

	public void start(boolean update) throws MatrixException {
	}

	public void commit() throws MatrixException {
	}

	public void abort() throws MatrixException {
	}
}
