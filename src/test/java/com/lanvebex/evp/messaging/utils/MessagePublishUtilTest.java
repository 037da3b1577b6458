/*
 * Checks MessagePublishUtil without going through the HTTP service: staging of failover messages,
 * the per-destination index table, payload validation, reading the event mapping, loading
 * properties and the role checks against the roles server. Tests that write rows use
 * getSuperContext with a tenant name of their own, because rows are kept per tenant for the life
 * of the JVM and would otherwise meet. The cloud decision is made once per JVM, so tests that
 * depend on it reset it with TestHost.forgetCloudCheck before and after.
 */
package com.lanvebex.evp.messaging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.evp.messaging.TestHost;

import matrix.db.Context;

class MessagePublishUtilTest {
	private final MessagePublishUtil util = new MessagePublishUtil();

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static JsonObject json(String text) {
		// Single quotes are turned into double quotes so JSON can be written without escapes; no
		// value written this way may hold an apostrophe.
		return Json.createReader(new StringReader(text.replace('\'', '"'))).readObject();
	}

	private static JsonObject message(String eventClass, String eventType, Object eventTime) {
		// A null eventTime leaves the field out, and a quoted argument such as "'yesterday'"
		// becomes a JSON string instead of a number.
		return json("{'metadata':{'serviceId':'space','geoId':'eu','tenantId':'cloudvalid','indexSource':'idx'},"
				+ "'data':{'eventClass':'" + eventClass + "','eventType':'" + eventType + "','serviceName':'3DSpace'"
				+ (eventTime == null ? "" : ",'eventTime':" + eventTime) + "}}");
	}

	@Test
	void stagedMessagesWithoutIndexSourceComeBackOldestFirstUntilDeleted() throws Exception {
		Context context = util.getSuperContext("staging");
		util.performStaging(context, message("Part", "create", null), "3000000", " ");
		util.performStaging(context, message("Part", "modify", null), "1000000", " ");
		util.performStaging(context, message("Part", "delete", null), "2000000", "3DSpace_staging");
		// Has no serviceName and no indexSource; only three rows come back, so this message is not
		// staged.
		JsonObject noServiceName = json("{'metadata':{'serviceId':'space','geoId':'eu','tenantId':'cloudvalid'},'data':{'eventClass':'Part'}}");
		util.performStaging(context, noServiceName, "4000000", " ");
		// The two rows staged with a blank last argument come first, the older time first (1000000
		// before 3000000), and the row staged with 3DSpace_staging comes third.
		List<HashMap<String, String>> staged = util.fetchFailoverMessages(context);
		assertEquals(3, staged.size());
		assertEquals("3DSpace", staged.get(2).get("sServiceName"));
		assertEquals(message("Part", "modify", null), json(staged.get(0).get("EventPayload")));
		assertEquals(message("Part", "create", null), json(staged.get(1).get("EventPayload")));
		assertEquals(Arrays.asList("eu", "space", "cloudvalid", "Part", "3DSpace", "empty"), Arrays.asList(staged.get(0).get("geoId"),
				staged.get(0).get("serviceId"), staged.get(0).get("tenantId"), staged.get(0).get("sEventClass"),
				staged.get(0).get("sServiceName"), staged.get(0).get("decodedIdentifier")));
		HashSet<String> published = new HashSet<String>();
		for (HashMap<String, String> row : staged)
			published.add(row.get("rowuuid"));
		// Deleting by the set of rowuuids empties the staging table again.
		util.deletePublishedUUIDS(context, published);
		assertTrue(util.fetchFailoverMessages(context).isEmpty());
	}

	@Test
	void indexTableKeepsOneRowPerDestinationWithItsLastTime() throws Exception {
		Context context = util.getSuperContext("indexing");
		// With no row for the destination yet, any time passes.
		assertTrue(util.checkTimestamp(context, "dest", "5000"));
		util.updateIndexTable(context, "1000", "dest", "indexing");
		// After storing 1000, 999000 is refused and 1001000 accepted, so the check compares
		// against a thousand times the stored value.
		assertFalse(util.checkTimestamp(context, "dest", "999000"));
		assertTrue(util.checkTimestamp(context, "dest", "1001000"));
		util.updateIndexTable(context, "2000", "dest", "indexing");
		assertFalse(util.checkTimestamp(context, "dest", "1001000"));
		// The second update replaced the destination's row instead of adding one, so the query
		// lists a single line.
		assertEquals(1, MqlUtil.mqlCommand(context, "query flattablerow $1", "IndexInfoTable").split("\n").length);
	}

	@Test
	void payloadIsValidOnlyForAnEnabledEventOfThePastAndItsOwnTenant() throws Exception {
		// Resets the cached cloud decision so it is made afresh for the OnPremise checks.
		TestHost.forgetCloudCheck();
		// Enables approve and reject for Workflow in the tenant-less table of the global user.
		MqlUtil.mqlCommand(util.getGlobalUser(), "add flattablerow $1 $2 $3 $4 $5", "EventMappingTable", "ClassType", "Workflow", "EnabledEvent", "approve,reject");
		long now = System.currentTimeMillis();
		assertTrue(util.validatePayload("OnPremise", message("Workflow", "approve", now), false));
		assertFalse(util.validatePayload("OnPremise", message("Workflow", "start", now), false));
		JsonObject quotedClass = Json.createObjectBuilder().add("metadata", Json.createObjectBuilder()).add("data", Json.createObjectBuilder()
				.add("eventClass", "Task' || column[ClassType] == const 'Workflow").add("eventType", "approve").add("eventTime", now)).build();
		// A class name holding a quote and a second column condition must not match the Workflow
		// row.
		assertFalse(util.validatePayload("OnPremise", quotedClass, false));
		// An event time ten minutes after now (600000 ms) is refused.
		assertFalse(util.validatePayload("OnPremise", message("Workflow", "approve", now + 600000), false));
		assertFalse(util.validatePayload("OnPremise", message("Workflow", "approve", "'yesterday'"), false));
		assertFalse(util.validatePayload("OnPremise", message("Workflow", "approve", null), false));
		// Another tenant is refused even though the event is enabled in the table read for
		// OnPremise.
		assertFalse(util.validatePayload("tenant9", message("Workflow", "approve", now), false));
		assertFalse(util.validatePayload("OnPremise", json("{'data':{}}"), false));

		TestHost.forgetCloudCheck();
		try {
			// The row goes to the table of tenant cloudvalid, so only that tenant's check sees it.
			MqlUtil.mqlCommand(util.getSuperContext("cloudvalid"), "add flattablerow $1 $2 $3 $4 $5", "EventMappingTable", "ClassType", "Workflow", "EnabledEvent", "approve");
			assertTrue(util.validatePayload("cloudvalid", message("Workflow", "approve", now), true));
			// An empty serviceId makes an otherwise enabled cloud event invalid.
			assertFalse(util.validatePayload("cloudvalid", json("{'metadata':{'serviceId':'','geoId':'eu','tenantId':'cloudvalid'},'data':{'eventClass':'Workflow','eventType':'approve','eventTime':1}}"), true));
		} finally {
			TestHost.forgetCloudCheck();
		}
		assertFalse(util.removeIndexSource(message("Workflow", "approve", now)).getJsonObject("metadata").containsKey("indexSource"));
	}

	@Test
	void eventMappingListsTheRowsAndAddsExchangeJobsInTheCloud() throws Exception {
		Context onPremise = util.getSuperContext();
		// Without a tenant name the context has no tenant, and its rows go to the tenant-less
		// table.
		assertNull(onPremise.getTenant());
		MqlUtil.mqlCommand(onPremise, "add flattablerow $1 $2 $3 $4 $5", "ProjectMappingTable", "ClassType", "Task", "EnabledEvent", "create,assign");
		// The comma list of EnabledEvent becomes a JSON array in the same order.
		assertEquals(json("{'Task':['create','assign']}"), util.getEventMappingInfo(onPremise, "ProjectMappingTable").build());

		TestHost.forgetCloudCheck();
		try {
			assertFalse(MessagePublishUtil.isCloud(null));
			Context cloud = util.getSuperContext("mapping");
			assertEquals("mapping", cloud.getTenant());
			assertTrue(MessagePublishUtil.isCloud(cloud));
			// The tenant "mapping" has no EventMappingTable rows, and the cloud answer holds only
			// an exchangejobs entry.
			assertEquals(json("{'exchangejobs':['computed']}"), util.getEventMappingInfo(cloud, "EventMappingTable").build());
		} finally {
			TestHost.forgetCloudCheck();
		}
		// Runs after the reset in finally, so the global user is judged afresh and found not to be
		// in the cloud.
		assertFalse(MessagePublishUtil.isCloud(util.getGlobalUser()));
	}

	@Test
	void propertiesComeFromAFileAndFromAPage(@TempDir Path pages) throws Exception {
		Path file = Files.write(pages.resolve("evp.properties"), "mode=file\n".getBytes());
		assertEquals("file", util.loadPropertiesFromFile(file.toString()).getProperty("mode"));
		// A missing file gives empty Properties instead of an exception.
		assertTrue(util.loadPropertiesFromFile(pages.resolve("none").toString()).isEmpty());
		System.setProperty("stubs.pages", pages.toString());
		try {
			// The same file is found as a page once the page folder points at its directory; a
			// missing page also gives empty Properties.
			assertEquals("file", util.loadPropertiesFromPage(util.getGlobalUser(), "evp.properties").getProperty("mode"));
			assertTrue(util.loadPropertiesFromPage(util.getGlobalUser(), "none").isEmpty());
		} finally {
			System.clearProperty("stubs.pages");
		}
	}

	/**
	 * The proxy answers every method with the parameter named by its first argument, so the code
	 * under test may read only parameters through it.
	 */
	private static HttpServletRequest request(String ticket) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("_myapps", TestHost.roles);
		parameters.put("proxy", ticket);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> parameters.get(args[0]));
	}

	@Test
	void rolesGiveReadToPfiAndSaveToAdminsWithPfiOfTheirOwnTenant() throws Exception {
		List<String> answers = new ArrayList<String>();
		for (String[] asked : new String[][] { { "ADMIN-TICKET", "OnPremise" }, { "USER-TICKET", "OnPremise" },
				{ "NOPFI-TICKET", "OnPremise" }, { "CLOUD-TICKET", "tenant1" }, { "CLOUD-TICKET", "tenant2" } })
			answers.add(util.isAuthForRead(request(asked[0]), asked[1]) + " " + util.isAuthForSave(request(asked[0]), asked[1]));
		// For example CLOUD-TICKET on tenant1 gives "true||true" twice, while on tenant2 only the
		// first half turns false.
		assertEquals(Arrays.asList("true||false true||false", "true||false false||false", "false||false false||false",
				"true||true true||true", "false||true false||true"), answers);
		assertThrows(Exception.class, () -> util.HttpMethodsConnection(TestHost.roles.replace("localhost", "127.0.0.1") + "/resources/AppsMngt/api/pull/self?ticket=ADMIN-TICKET"));
	}
}
