/*
 * Drives the event-enablement endpoint over real HTTP through TestHost. Reads use GET and saves
 * use PUT, and each test checks the status, the JSON error key, the rows read back and the
 * callback bodies recorded in StubServers.CALLBACK_BODIES. Every request carries the tenant, the
 * roles server URL as _myapps and a ticket as proxy, and the ticket decides which roles the caller
 * has. CALLBACK_BODIES and the stored rows are static and shared by all tests, so tests that count
 * callbacks clear the list first.
 */
package com.lanvebex.evp.messaging.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.evp.messaging.TestHost;

import stubs.StubServers;

/** The REST service over HTTP, deployed from web.xml, against the stand-ins. Each test leaves no callback class row. */
class EventsDataResourceTest {
	/**
	 * Every helper appends more parameters after it, so the constant ends in "tenant=" and the
	 * tenant value is pasted in as given, without URL encoding.
	 */
	private static final String MAPPING = "/events/eventenablement?tenant=";

	@BeforeAll
	static void start() throws Exception {
		// TestHost.start returns at once once the service is up, so all test classes share one
		// server and one set of helper servers. Because the web application's class loader gives
		// the parent priority, the service and the tests also see the same static state.
		TestHost.start();
	}

	private static String[] get(String tenant, String ticket) throws Exception {
		// For example get("OnPremise", "ADMIN-TICKET") asks for
		// /events/eventenablement?tenant=OnPremise&_myapps=<roles URL>&proxy=ADMIN-TICKET.
		return TestHost.request("GET", MAPPING + tenant + "&_myapps=" + TestHost.roles + "&proxy=" + ticket, null);
	}

	private static String[] put(String tenant, String ticket, String callback, String body) throws Exception {
		// The parameter named after the service carries the callback base URL that the save posts
		// its trigger to; tests pass an unreachable or differently written URL here to make the
		// callback fail.
		return TestHost.request("PUT", MAPPING + tenant + "&_myapps=" + TestHost.roles + "&proxy=" + ticket + "&3DSpace=" + callback, body);
	}

	private static JsonObject json(String text) {
		return Json.createReader(new StringReader(text)).readObject();
	}

	/** The first object of a class in the answer of a GET. */
	private static JsonObject eventClass(String[] answer, String service, String name) {
		// Walks TypeEventsMapping.Services and returns element 0 of the array stored under the
		// class name. If the matching service has no such class, getJsonArray gives null and the
		// call fails with a NullPointerException.
		for (JsonObject s : json(answer[1]).getJsonObject("TypeEventsMapping").getJsonArray("Services").getValuesAs(JsonObject.class))
			if (s.getString("ServiceName").equals(service))
				return s.getJsonArray(name).getJsonObject(0);
		// Reached only when no service of that name is in the answer; the body is put in the
		// message for diagnosis.
		throw new AssertionError(service + " not answered: " + answer[1]);
	}

	private static JsonArray enabled(String... events) {
		// JsonArray equality follows List equality, so expected events must be listed in the order
		// the service answers them.
		return Json.createArrayBuilder(Arrays.asList(events)).build();
	}

	@Test
	void readWithoutTenantAnswersTheBundleText() throws Exception {
		// With no tenant at all, a read answers 500 with the bundle text under EVPErr#405; a save
		// without a tenant answers 400 instead (see saveNeedsAnAdminAndATenant).
		String[] answer = TestHost.request("GET", "/events/eventenablement", null);
		assertEquals("500", answer[0]);
		assertEquals("The tenant information is empty.", json(answer[1]).getString("EVPErr#405"));
	}

	@Test
	void readNeedsThePfiRole() throws Exception {
		// NOPFI-TICKET is known to the roles server but lacks the PFI role, and the message names
		// that role.
		String[] answer = get("OnPremise", "NOPFI-TICKET");
		assertEquals("500", answer[0]);
		assertTrue(json(answer[1]).getString("EVPErr#410").contains("PFI"));
		// a ticket that the roles service refuses
		answer = get("OnPremise", "UNKNOWN-TICKET");
		assertEquals("500", answer[0]);
		assertTrue(json(answer[1]).containsKey("EVPErr#410"), answer[1]);
	}

	@Test
	void readWithoutADictionaryAnswersAnError(@TempDir Path emptyPages) throws Exception {
		// System properties are JVM-wide and the web application runs in this JVM, so pointing the
		// page folder at an empty directory hides the dictionary page from the service. The
		// finally block restores the default folder for later tests.
		System.setProperty("stubs.pages", emptyPages.toString());
		try {
			String[] answer = get("OnPremise", "ADMIN-TICKET");
			assertEquals("500", answer[0]);
			assertTrue(json(answer[1]).containsKey("EVPErr#DB404"), answer[1]);
		} finally {
			System.clearProperty("stubs.pages");
		}
	}

	@Test
	void saveAddsModifiesAndDeletesRowsAndTogglesTheCallbackService() throws Exception {
		// The list is shared with other tests, so it is cleared before exact callback bodies are
		// compared.
		StubServers.CALLBACK_BODIES.clear();
		// One body may name classes of several services: Document belongs to one service and Post
		// to Collaboration.
		assertEquals("200", put("OnPremise", "ADMIN-TICKET", TestHost.callback, "{\"Document\":[\"create\",\"modify\"],\"Post\":[\"comment\"]}")[0]);
		String[] read = get("OnPremise", "ADMIN-TICKET");
		assertEquals("200", read[0]);
		assertEquals(enabled("create", "modify"), eventClass(read, "3DSpace", "Document").get("enabledEvents"));
		assertEquals(enabled("comment"), eventClass(read, "Collaboration", "Post").get("enabledEvents"));
		// A class without a row has no enabledEvents key, rather than an empty array.
		assertFalse(eventClass(read, "3DSpace", "Part").containsKey("enabledEvents"));

		// one class has a row and one has none: modified and added, and the callback service stays active
		assertEquals("200", put("OnPremise", "ADMIN-TICKET", TestHost.callback, "{\"Document\":[\"delete\"],\"Part\":[\"promote\"]}")[0]);
		// The second save holds a row for Document, which is replaced by delete, and a new one for
		// Part.
		read = get("OnPremise", "ADMIN-TICKET");
		assertEquals(enabled("delete"), eventClass(read, "3DSpace", "Document").get("enabledEvents"));
		assertEquals(enabled("promote"), eventClass(read, "3DSpace", "Part").get("enabledEvents"));

		// Empty arrays delete both rows, which leaves the tenant with no enabled class.
		assertEquals("200", put("OnPremise", "ADMIN-TICKET", TestHost.callback, "{\"Document\":[],\"Part\":[]}")[0]);
		read = get("OnPremise", "ADMIN-TICKET");
		assertFalse(eventClass(read, "3DSpace", "Document").containsKey("enabledEvents"));
		// Three saves but two callbacks: Active on the first save, nothing on the second because
		// rows already existed, and InActive once the last row is gone.
		assertEquals(Arrays.asList("/resources/evp/eventtrigger?tenant=OnPremise {\"TriggerAction\":\"Active\"}",
				"/resources/evp/eventtrigger?tenant=OnPremise {\"TriggerAction\":\"InActive\"}"), StubServers.CALLBACK_BODIES);
	}

	@Test
	void saveRefusesEventsAndClassesOutsideTheDictionary() throws Exception {
		// The first body has a known class with the unknown event "fly", and the second an unknown
		// class; both must be refused with the same EVPErr#403 text.
		for (String body : new String[] { "{\"Part\":[\"create\",\"fly\"]}", "{\"Boat\":[\"create\"]}" }) {
			String[] answer = put("OnPremise", "ADMIN-TICKET", TestHost.callback, body);
			assertEquals("500", answer[0]);
			assertTrue(json(answer[1]).getString("EVPErr#403").startsWith("The event class could not be updated"), answer[1]);
		}
	}

	@Test
	void failedOrUntrustedCallbackRollsTheRowsBack() throws Exception {
		StubServers.CALLBACK_BODIES.clear();
		for (String callback : new String[] { "http://localhost:1", TestHost.callback.replace("localhost", "127.0.0.1") }) {
			String[] answer = put("OnPremise", "ADMIN-TICKET", callback, "{\"Part\":[\"create\"]}");
			assertEquals("500", answer[0]);
			assertTrue(json(answer[1]).getString("EVPErr#403").contains("callback failed"));
			// After each failed save Part still has no enabledEvents, so the failed callback
			// leaves no row behind.
			assertFalse(eventClass(get("OnPremise", "ADMIN-TICKET"), "3DSpace", "Part").containsKey("enabledEvents"));
		}
		assertTrue(StubServers.CALLBACK_BODIES.isEmpty());
	}

	@Test
	void callbackBehindThePassportIsPostedAgainWithATicket() throws Exception {
		StubServers.CALLBACK_BODIES.clear();
		// The guarded callback needs the passport. The one recorded body shows the trigger posted
		// with serverId and an ST- service ticket added to the query.
		assertEquals("200", put("OnPremise", "ADMIN-TICKET", TestHost.guardedCallback, "{\"Part\":[\"create\"]}")[0]);
		assertEquals(1, StubServers.CALLBACK_BODIES.size());
		assertTrue(StubServers.CALLBACK_BODIES.get(0).matches("/resources/evp/eventtrigger\\?serverId=\\w+&ticket=ST-\\w+&tenant=OnPremise \\{\"TriggerAction\":\"Active\"}"),
				StubServers.CALLBACK_BODIES.get(0));
		// Disables Part again so later tests find no row and the callback service inactive.
		assertEquals("200", put("OnPremise", "ADMIN-TICKET", TestHost.callback, "{\"Part\":[]}")[0]);
	}

	@Test
	void saveNeedsAnAdminAndATenant() throws Exception {
		// USER-TICKET has PFI but no admin right, so reading is allowed while saving is refused
		// with EVPErr#DB403.
		String[] answer = put("OnPremise", "USER-TICKET", TestHost.callback, "{\"Part\":[\"create\"]}");
		assertEquals("500", answer[0]);
		assertTrue(json(answer[1]).getString("EVPErr#DB403").contains("admin"));
		// No tenant parameter at all: a save answers 400 with EVPErr#DB406.
		answer = TestHost.request("PUT", "/events/eventenablement?_myapps=" + TestHost.roles + "&proxy=ADMIN-TICKET", "{\"Part\":[\"create\"]}");
		assertEquals("400", answer[0]);
		assertTrue(json(answer[1]).containsKey("EVPErr#DB406"));
	}

	@Test
	void cloudTenantUsesItsOwnRowsAndTheHostDictionary() throws Exception {
		StubServers.CALLBACK_BODIES.clear();
		// A tenant1 save is checked against TestHost.CLOUD_DICTIONARY, which offers only Drawing
		// with create and release, and it posts to that dictionary's resourceURI /cloud/trigger.
		assertEquals("200", put("tenant1", "CLOUD-TICKET", TestHost.callback, "{\"Drawing\":[\"release\"]}")[0]);
		assertEquals(Arrays.asList("/cloud/trigger?tenant=tenant1 {\"TriggerAction\":\"Active\"}"), StubServers.CALLBACK_BODIES);
		String[] read = get("tenant1", "CLOUD-TICKET");
		assertEquals(enabled("release"), eventClass(read, "3DSpace", "Drawing").get("enabledEvents"));
		// The on-premise answer never mentions Drawing, so the rows and dictionary of tenant1 stay
		// apart from those of OnPremise.
		assertFalse(get("OnPremise", "ADMIN-TICKET")[1].contains("Drawing"));
	}
}
