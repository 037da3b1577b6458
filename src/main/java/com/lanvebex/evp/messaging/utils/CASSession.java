/*
 * Obtains CAS tickets from a passport server over HTTPS. A constructor stores the credentials
 * (user and password, a transient ticket, or a service name and secret) and calls initSession.
 * getServiceTicket and getTransientTicket then set service_, log in once through login() while no
 * CASTGC is held, and afterwards send that cookie instead. Login answers must be 302 redirects:
 * getCookieAndServiceTicket stores their cookies, records CASTGC and takes the service ticket from
 * the Location header. JSON answers go through getToken.
 */
package com.lanvebex.evp.messaging.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CASSession {

	final static Logger	_logger = LoggerFactory.getLogger(CASSession. class);

	private String			passport_	= null;
	/**
	 * Set by getServiceTicket and getTransientTicket before any request is built; addService
	 * appends it to URLs, and a service ticket is required from a login answer only when it is
	 * non-empty.
	 */
	private String			service_	= null;
	private String			user_		= null;
	private String			password_	= null;
	/**
	 * Transient ticket sent by loginByTransient; it comes from the constructor or is replaced by
	 * the access_token that loginBySecret receives.
	 */
	private String			castgt_		= null;
	private CookieManager	manager_	= null;
	/**
	 * CASTGC value from the last 302 login answer; while it is non-null, the ticket methods skip
	 * login() and send it as a cookie.
	 */
	private String			castgc_		= null;

	private static final String	getString		= "GET";
	private static final String	postString		= "POST";
	private static final String	serviceString	= " for service ";
	private static final String	userString		= " with user ";
	private static final String	passwordString	= " and password ";

	//constructor for the passport only
	public CASSession(String passport) throws Exception {
		// No credentials are kept, so login() returns null and ticket requests depend on
		// addCookie, which throws while castgc_ is still null.
		initSession(passport);
	}

	//constructor for username and password
	public CASSession(String passport, String user, String password) throws Exception {
		user_ = user;
		password_ = password;
		initSession(passport);
	}

	//constructor for user and transient ticket 
	public CASSession(String passport, String castgt) throws Exception {
		castgt_ = castgt;
		initSession(passport);
	}
	
	//constructor for service name and secret, logs in right away
	public CASSession(String passport, String serviceName, String serviceSecret,  String user) throws Exception {
		// initSession must run first because every URL starts with passport_; service_ is still
		// null here, so the transient login adds no service parameter and only sets castgc_.
		user_ = user;
		initSession(passport);
		loginBySecret(serviceName,serviceSecret);

	}

	private String login() throws Exception {

		String ticket = null;

		// Password credentials win over a transient ticket; with neither set, the result is null.
		if (user_ != null && password_ != null)
			ticket = loginByPassword();
		else if (castgt_ != null)
			ticket = loginByTransient();
		
		return ticket;
	}

	private String loginByPassword() throws Exception {

		try {
			//prepare the request object 
			URL obj = new URL(passport_ + "/login");
			// The login ticket is fetched with its own GET before the form body is built; user and
			// password are URL-encoded, and addService appends "&service=..." to the body.
			String body = addService("&", "lt=" + getLoginTicket() + "&username=" + encode(user_) + "&password=" + encode(password_));

			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			// Redirects are not followed, so the 302 and its Location and Set-Cookie headers reach
			// getCookieAndServiceTicket.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(postString);
			con.setDoOutput(true);

			// Send post request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();

			String token = getCookieAndServiceTicket(con.getResponseCode(), con.getHeaderFields());

			return token;
		} catch (IOException err) {
			throw new Exception("Exception in loginByPassword " + err.getMessage(),err); //$NON-NLS-1$
		}
	}

	private String loginByTransient() throws Exception {

		try {
			// The service parameter joins with "&" because the URL already has "?tgt=".
			String link = addService("&", passport_ + "/api/login/cas/transient?tgt=" + encode(castgt_));
			URL obj = new URL(link);

			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(getString);

			String token = getCookieAndServiceTicket(con.getResponseCode(), con.getHeaderFields());

			return token;

		} catch (IOException err) {
			throw new Exception("Exception in loginByTransient " + err.getMessage(),err); //$NON-NLS-1$
		}
	}

	
	private String loginBySecret(String serviceName, String serviceSecret) throws Exception{
		
		try {
			String link = passport_ + "/api/v2/batch/ticket?identifier=" + encode(user_);
			URL url = new URL(link);
			
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

			//add the two required headers
			con.setRequestProperty("DS-Service-Name", serviceName);
			// The service is authenticated through these two headers; the access_token in the JSON
			// answer becomes castgt_ and is then exchanged by loginByTransient for CASTGC.
			con.setRequestProperty("DS-Service-Secret", serviceSecret);

			//add request method
			con.setRequestMethod(getString);
			castgt_ = getToken(con, "access_token", "Transient Ticket by secret"); //$NON-NLS-1$ //$NON-NLS-2$
			
			return loginByTransient();

		} catch (IOException err) {
			throw new Exception("Exception in loginBySecret " + err.getMessage(),err); //$NON-NLS-1$
		}
	}

	private String loginWithCookie() throws Exception {

		try {
			// Sends only the stored CASTGC and expects a 200 JSON answer whose access_token is
			// returned as the service ticket.
			URL obj = new URL(addService("&", passport_ + "/login?xrequestedwith=xmlhttprequest"));

			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			addCookie(con);
			con.setRequestMethod(getString);

			String token = getToken(con, "access_token", "Service Ticket"); //$NON-NLS-1$ //$NON-NLS-2$

			return token;
		} catch (IOException err) {
			throw new Exception("Exception in loginWithCookie " + err.getMessage(),err); //$NON-NLS-1$
		}
	}

	public String getServiceTicket(String service) throws Exception {
		service_ = service;
		// With CASTGC held, login is skipped. Otherwise a null result from login (no credentials,
		// or no ticket in Location when service_ is empty) falls through to the cookie login.
		if (castgc_ == null) {
			String token = login();
			if (token != null)
				return token;
		}

		return loginWithCookie();
	}

	public String getLoginTicket() throws Exception {
		try {
			URL obj = new URL(passport_ + "/login?action=get_auth_params");

			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setRequestMethod(getString);

			// Any status other than 200, or a missing "lt" member, ends in the IOException "No
			// Login Ticket", which is wrapped below.
			String token = getToken(con, "lt", "Login Ticket"); //$NON-NLS-1$ //$NON-NLS-2$

			return token;
		} catch (IOException err) {
			throw new Exception("Exception in getLoginTicket " + err.getMessage(),err); //$NON-NLS-1$
		}
	}

	public String getTransientTicket(String service) throws Exception {
		service_ = service;
		// The ticket from login() is discarded; only its side effect of setting castgc_ matters
		// for the cookie sent below.
		if (castgc_ == null)
			login();

		try {
			// Joined with "?" because this path carries no query string yet.
			URL obj = new URL(addService("?", passport_ + "/api/authenticated/cas/transient"));

			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			addCookie(con);
			con.setRequestMethod(getString);

			String token = getToken(con, "access_token", "Transient Ticket"); //$NON-NLS-1$ //$NON-NLS-2$

			return token;
		} catch (IOException err) {
			throw new Exception("Exception in getTransientTicket " + err.getMessage(),err); //$NON-NLS-1$
		}
	}
	
	public boolean hasTGC() {
		return castgc_ != null && ! castgc_.isEmpty();
	}
	
	public String getTGC() {
		return castgc_;
	}

	/**
	 * This turns off HTTP keep-alive for the whole JVM. The session's own cookie manager keeps the
	 * cookies of its login answers (see getCookieAndServiceTicket), so each session has its own.
	 */
	private void initSession(String passport) throws Exception {
		passport_ = passport;
		System.setProperty("http.keepAlive", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		manager_ = new CookieManager();
		// ACCEPT_ALL stores every cookie of the login answers, so CASTGC is kept whatever its
		// domain attributes.
		manager_.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}

	private String getContent(HttpsURLConnection con) throws IOException {
		StringBuilder content = new StringBuilder();
		// Lines are joined with no separator, and bytes are decoded with the platform default
		// charset because no charset is given.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		}

		return content.toString();
	}

	private String addService(String paramDelim, String link) throws IOException {

		if (service_ != null && !service_.isEmpty())
			link += paramDelim + "service=" + encode(service_); //$NON-NLS-1$

		return link;
	}

	/**
	 * Only a 302 response is accepted. The cookies of headerFields are kept in the session's
	 * cookie store, and CASTGC is read from there. The ticket is the text after "ticket=" in the
	 * header list's string form with "]" removed. For example, [x?ticket=ST-1] gives ST-1. When both "Location" and "location"
	 * are present, "location" wins.
	 */
	public String getCookieAndServiceTicket(int responseCode, Map<String, List<String>> headerFields)
			throws IOException {

		if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
			_logger.info("getCookieAndServiceTicket responseCode = " + responseCode);
			throw new IOException("HTTP request does not return 302"); //$NON-NLS-1$
		}

		// The Set-Cookie headers are parsed against the passport URI; a missing CASTGC throws
		// before any ticket is read.
		manager_.put(URI.create(passport_), headerFields);
		castgc_ = getCookieFromStore("CASTGC"); //$NON-NLS-1$
		testString(castgc_, "No CASTGC found"); //$NON-NLS-1$

		String serviceTicket = null;
		if (headerFields.containsKey("Location")) { //$NON-NLS-1$
			String loc = headerFields.get("Location").toString().replace("]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String[] ticket = loc.split("ticket="); //$NON-NLS-1$
			if (ticket.length > 1)
				serviceTicket = ticket[1];
		}

		if (headerFields.containsKey("location")) { //$NON-NLS-1$
			String loc = headerFields.get("location").toString().replace("]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String[] ticket = loc.split("ticket="); //$NON-NLS-1$
			if (ticket.length > 1)
				serviceTicket = ticket[1];
		}

		// Without a target service, a login may return null as its ticket.
		if (service_ != null && !service_.isEmpty())
			testString(serviceTicket, "No Service Ticket found into the Header"); //$NON-NLS-1$

		return serviceTicket;
	}

	/**
	 * Returns the value of the first unexpired cookie whose name matches ignoring case, or null
	 * when none does.
	 */
	private String getCookieFromStore(String name) {
		List<HttpCookie> cookies = manager_.getCookieStore().getCookies();
		for (HttpCookie httpCookie : cookies) {
			if (name.equalsIgnoreCase(httpCookie.getName()))
				if (!httpCookie.hasExpired())
					return httpCookie.getValue();
		}

		return null;
	}

	private void addCookie(HttpsURLConnection con) throws IOException {
		testString(castgc_, "No CASTGC"); //$NON-NLS-1$
		// Only CASTGC is sent; other cookies in manager_ are not added to the request.
		con.addRequestProperty("Cookie", "CASTGC=" + castgc_); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String encode(String string) throws IOException {
		// Encodes as UTF-8 form data, so a space becomes "+". This String overload declares
		// UnsupportedEncodingException, hence the IOException.
		return URLEncoder.encode(string, StandardCharsets.UTF_8.toString());
	}

	private void testString(String string, String error) throws IOException {
		// Null and empty both fail; the callers' catch blocks wrap this IOException into an
		// Exception naming the method.
		if (string == null || string.isEmpty()) {
			_logger.info("testString null or empty string");
			throw new IOException(error);
		}
	}

	private String getToken(HttpsURLConnection con, String tokenName, String errorStr) throws IOException {
		String token = null;

		// getResponseCode sends the request. A status other than 200, or a key absent from the
		// JSON, leaves token null, so for example a 401 answer throws "No Transient Ticket".
		int rsp = con.getResponseCode();
		if (rsp == HttpURLConnection.HTTP_OK) {
			JsonStreamReader json = new JsonStreamReader(getContent(con));
			token = json.getString(tokenName);
		}

		testString(token, "No " + errorStr); //$NON-NLS-1$

		return token;
	}
}
