/*
 * Serves a REST resource that reads and updates, per tenant, which events are enabled for each
 * class, keeping one row per class in a flat table reached through MQL commands. Both endpoints
 * first ask MessagePublishUtil to authorize the request. Its reply also decides whether the work
 * runs in a tenant super context, with the service dictionary read from a local file, or as the
 * global user, with the dictionary read from a page object. The GET path merges the dictionary's
 * service descriptions with the enabled events stored in the table. The PUT path checks the posted
 * class-to-events map against the dictionary, then adds, modifies or deletes rows, and records
 * undo commands for the classes of one named service. If that service's classes go from no rows to
 * some rows, or back, it POSTs a trigger payload to that service's callback and replays the undo
 * commands if the callback fails.
 */
package com.lanvebex.evp.messaging.rest.service;

import com.lanvebex.evp.messaging.utils.CASSession;
import com.lanvebex.evp.messaging.utils.EVPMqlException;
import com.lanvebex.evp.messaging.utils.EnoviaResourceBundle;
import com.lanvebex.evp.messaging.utils.MessagePublishUtil;
import com.lanvebex.evp.messaging.utils.MqlUtil;
import com.lanvebex.evp.messaging.utils.UIUtil;
import com.lanvebex.evp.messaging.utils.UnSupportedEventException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.util.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.util.Mime64;
import matrix.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource mounted under /events, with GET and PUT on /eventenablement; everything else in
 * the class is a helper for those two endpoints.
 */
@Path("/events")
public class EventsDataResource extends RestService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EventsDataResource.class);
	protected static final String SELECT_PHYSICALID = "physicalid";
	/**
	 * Shared mutable instance field that every endpoint and helper overwrites through
	 * createUtilObj before using it, so its value is whatever the most recent assignment produced.
	 */
	public MessagePublishUtil publishUtil = null;
	
	/**
	 * Fetches the event settings information for a tenant.
	 * 
	 * @param request
	 *            the http request for the REST service
	 * @param response
	 *            the http response for the REST service
	 * @return a Response object containing the event enablement settings
	 */
	@GET
	@Path("/eventenablement")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEventEnablementData(@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		
		long t1 = System.currentTimeMillis();
		publishUtil = this.createUtilObj();
		matrix.db.Context cont = null;
		String tenant = request.getParameter("tenant");
		boolean isSuperContext = true;
		
		try {
			MessagePublishUtil authUtil = new MessagePublishUtil();
			// isAuthForRead answers with two flags joined by "||": the first says whether viewing
			// is allowed, the second whether a tenant super context should be used. For example,
			// "true||false" means the request is authorized and runs as the global user.
			String viewPermission = authUtil.isAuthForRead(request, tenant);
			String[] authResult = viewPermission.split("\\|\\|");
			
			// Boolean.valueOf yields true only for "true" in any letter case, so any other second
			// flag selects the global-user path.
			isSuperContext = Boolean.valueOf(authResult[1]);
			if (!("true".equalsIgnoreCase(authResult[0]))) {
				LOGGER.info("EVPErr#410 : Returning error response for unauthorized request.");
				// No context has been obtained yet, so the message lookup receives a null context.
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#410\" : " +EnoviaResourceBundle.getProperty(cont, "emxEventPublishStringResource", request.getLocale(), "emxEventPublish.NoViewAccess") + "}").build();
			}
		} catch (Exception ee) {
			LOGGER.error("Error while authorizing user. Message : " + ee.getMessage());
			// When authorization throws and no tenant was given, the method carries on with
			// isSuperContext still true, which then leads to the EVPErr#405 response below.
			if (tenant != null)
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#410\" : " +EnoviaResourceBundle.getProperty(cont, "emxEventPublishStringResource", request.getLocale(), "emxEventPublish.NoViewAccess") + "}").build();
		}
		
		try {
			if (isSuperContext) {
				if (tenant != null) {
					cont = publishUtil.getSuperContext(tenant);
				} else {
					LOGGER.error("The request source has 'null' value of tenant");
					LOGGER.info("Event Settings read Request was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#405\" : " +EnoviaResourceBundle.getProperty(cont, "emxEventPublishStringResource", request.getLocale(), "emxEventPublish.ErrorTenantInfoEmpty") + "}").build();
				}
			} else {
				cont = publishUtil.getGlobalUser();
			}
			
			// A context that was obtained but has no user set is treated as an unknown tenant; a
			// null context or a failing lookup ends in the same EVPErr#409 response through the
			// catch below.
			if (!cont.isContextSet())
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#409\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.InValidTenant") + "}").build();
		} catch (Exception e) {
			LOGGER.error("Error while fetching tenant specific context. Message : " + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#409\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.InValidTenant") + "}").build();
		}
		
		if (tenant != null) {
			// The trim happens after the context lookup, so getSuperContext received the untrimmed
			// parameter.
			tenant = tenant.trim();
			try {
				JsonObjectBuilder json = Json.createObjectBuilder();
				// The reply nests the merged services under one key, e.g.
				// {"TypeEventsMapping":{"Services":[...]}}.
				json.add("TypeEventsMapping", this.buildMappingJson(cont, isSuperContext).build());
				LOGGER.info("Sending json response to the client.");
				LOGGER.info("Event Settings read Request was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
				return Response.ok(json.build().toString()).build();
			} catch (EVPMqlException we) {
				LOGGER.error("Error: Tenant specific configuration not found. Displaying basic configuration.");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#DB404\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(),"emxEventPublish.ErrorFetchingDetailsWidget") + "}").build();
			} catch (Exception e) {
				// Any other failure is only logged here; control falls through to the final
				// EVPErr#DB404 response.
				LOGGER.error("Error: Could not read page object. Trace : " + e.getMessage());
			}
		} else {
			// Reached only on the global-user path, because a super-context request without a
			// tenant has already returned above.
			LOGGER.error("The request source has 'null' value of tenant");
			LOGGER.info("Event Settings read Request was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#405\" : " +  EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(),"emxEventPublish.ErrorTenantInfoEmpty") + "}").build();
		}
		LOGGER.info("Event Settings read Request was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#DB404\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(),"emxEventPublish.ErrorFetchingDetailsWidget") + "}").build();
	}
	

	/**
	 * The service persists the events selected by the user.
	 * 
	 * @param request
	 *            the http request for the REST service
	 * @param response
	 *            the http response for the REST service
	 * @return a Response object describing the result of the update
	 */
	@PUT
	@Path("/eventenablement")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response persistEvents(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		long t1 = System.currentTimeMillis();
		LOGGER.info("Persisting updated event settings.");
		
		publishUtil = this.createUtilObj();
		String tenant = request.getParameter("tenant");
		matrix.db.Context cont = null;
		// Name of the flat table that holds one row per class, with ClassType and EnabledEvent
		// columns; it is passed down to persistEventSettings.
		String tableName = "EventMappingTable";
		
		// A missing or empty tenant goes straight to the 400 response, before any authorization or
		// context lookup.
		if (UIUtil.isNotNullAndNotEmpty(tenant)) {
			try {
				MessagePublishUtil authUtil = new MessagePublishUtil();
				// Same "allowed||superContext" reply format as the read check, here for permission
				// to save.
				String isUserAuthorised = authUtil.isAuthForSave(request, tenant);
				String[] authResult = isUserAuthorised.split("\\|\\|");
				boolean isSuperContext = Boolean.valueOf(authResult[1]);
				// The context is fetched before the permission flag is checked, so the refusal
				// message below can be looked up with it.
				if (isSuperContext) {
					cont = publishUtil.getSuperContext(tenant);
				} else
					cont = publishUtil.getGlobalUser();

				if ("true".equalsIgnoreCase(authResult[0])) {
					Response response1 = persistEventSettings(cont, request, tableName, isSuperContext);
					LOGGER.info("Event Settings update Request was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
					return response1;
				}
				LOGGER.info("User does not have sufficient roles to update Event Enablement settings");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#DB403\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(),"emxEventPublish.NoRelevantRole") + "}").build();
			} catch (Exception we) {
				LOGGER.error("Error while fetching role/tenant information for the user. Message : "+ we.getMessage());
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#DB403\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.NotUpdateSettingsForTenant") + "}").build();
			}
		} else {
			LOGGER.info("NO tenant info is passed ,so we dont update : " + (System.currentTimeMillis() - t1) + " ms ");
			return Response.status(Response.Status.BAD_REQUEST).entity("{\"EVPErr#DB406\" : " + EnoviaResourceBundle.getProperty(cont, "emxEventPublishStringResource", request.getLocale(), "emxEventPublish.NoTenantInfo") + "}").build();
		}
	}

	/**
	 * Reads a page from the global user context and returns JSON.
	 * 
	 * @param pageName
	 *            the name of the page object
	 * @return the parsed JSON
	 * @throws EVPMqlException
	 *             if the page could not be read
	 */
	private JsonObject loadJSONFromPage(String pageName) throws EVPMqlException {
		// Runs "print page ... select content dump" as the global user and parses the whole output
		// as one JSON object. Any failure, including content that is not a JSON object, is
		// rethrown as EVPMqlException.
		System.out.println("Loading JSON from: " + pageName);

		JsonObject jsonObject = null;
		publishUtil = this.createUtilObj();

		try {
			String pageString = MqlUtil.mqlCommand(publishUtil.getGlobalUser(),
					"print page $1 select content dump", pageName);
			try (BufferedReader br = new BufferedReader(new StringReader(pageString))) {
				try (JsonReader jsonReader = Json.createReader(br)) {
					jsonObject = jsonReader.readObject();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			throw new EVPMqlException(e);
		}

		return jsonObject;
	}

	/**
	 * Builds JSON for event mapping page that is configured for a tenant.
	 * 
	 * @param cont
	 *            the matrix context
	 * @return the JSON containing the services with their enabled events.
	 */
	private JsonObjectBuilder buildMappingJson(matrix.db.Context cont, boolean isSuperContext) throws Exception {
		
		JsonObject dictionary = null;
		JsonArrayBuilder services = Json.createArrayBuilder();
		JsonObjectBuilder servjson = Json.createObjectBuilder();
		
		try {
			long t1 = System.currentTimeMillis();
			publishUtil = this.createUtilObj();
			
			
			if (isSuperContext) {
				// In a super context the dictionary comes from a fixed local file; otherwise it
				// comes from the EventPublishDictionary page. Both must be a JSON object with a
				// "Services" array.
				try (BufferedReader br1 = new BufferedReader(new FileReader(new File("/usr/local/MatrixRMI/linux_a64/code/command/eventmapping.txt")))) {
					try (JsonReader jsonReader = Json.createReader(br1)) {
						dictionary = jsonReader.readObject();
					}
				}
			} else {
				dictionary = loadJSONFromPage("EventPublishDictionary");
			}

			// Read from the way it is used below: an object keyed by class name whose value is
			// that class's enabled events, holding only classes that have a table row.
			JsonObjectBuilder eventMappingObj = publishUtil.getEventMappingInfo(cont, "EventMappingTable");
			
			JsonObject enabledEventsByClass = eventMappingObj.build();
			long t2 = System.currentTimeMillis();
			
			// This timing covers only loading the dictionary and reading the table, not the merge
			// that follows.
			LOGGER.info("API buildMappingJson took = {} ms", t2 - t1);
			
			Set<String> enabledClasses = enabledEventsByClass.keySet();
			
			JsonArray classArr;
			JsonObjectBuilder serviceBuilder;
			
			// A dictionary without "Services" makes getJsonArray return null, so the loop throws;
			// the exception is logged and rethrown.
			for (JsonValue jsonValue : dictionary.getJsonArray("Services")) {
				serviceBuilder = Json.createObjectBuilder();
				Set<Entry<String, JsonValue>> entries = ((JsonObject) jsonValue).entrySet();
				for (Entry<String, JsonValue> entry : entries) {
					// Each service is copied field by field first, so every field the dictionary
					// defines reaches the reply unchanged unless a class entry is replaced below.
					serviceBuilder.add(entry.getKey(), entry.getValue());
				}

				JsonObject service = (JsonObject) jsonValue;
				// Only classes that both have table rows and are declared by this service are
				// rewritten; classes the service lacks are skipped for it.
				for (String className : enabledClasses) {
					JsonArrayBuilder classArrBuilder = Json.createArrayBuilder();
					JsonValue enabledEvents = enabledEventsByClass.get(className);

					classArr = service.getJsonArray(className);
					if (classArr != null) {
						JsonObject classObj = classArr.getJsonObject(0);
						JsonObjectBuilder innerObj = Json.createObjectBuilder();
						entries = classObj.entrySet();
						for (Entry<String, JsonValue> entry : entries) {
							innerObj.add(entry.getKey(), entry.getValue());
						}
						// The class's array is replaced by a single element: a copy of its first
						// object plus "enabledEvents". For example,
						// Part:[{"supportedEvents":["create"]}] with table value ["create"]
						// becomes
						// Part:[{"supportedEvents":["create"],"enabledEvents":["create"]}]. Adding
						// the same key again to the service builder replaces the copied array.
						classArrBuilder.add(innerObj.add("enabledEvents", enabledEvents).build());
						serviceBuilder.add(className, classArrBuilder.build());

					}

				}
				services.add(serviceBuilder.build());
			}

			servjson.add("Services", services.build());
		} catch (Exception e) {
			LOGGER.error("An exception occured while updating Event Mapping table. Error message : " + e.getMessage());
			throw e;
		}
		
		return servjson;
	}
	

	/**
	 * Validates the posted event settings against the supported events, updates the
	 * event mapping table and triggers the 3DSpace callback when its state changes.
	 */
	private Response persistEventSettings(matrix.db.Context cont, HttpServletRequest request, String tableName,boolean isSuperContext) {
		long t1 = System.currentTimeMillis();
		// Maps each argument list to the MQL command that undoes one write. Only writes to classes
		// of the named service are recorded. The map is a HashMap, so doServiceCallbacks replays
		// the commands in no defined order.
		Map<List,String> rollbackmqlcmds = new HashMap<List,String>();
		// Filled only on the path where the row count differs from the payload size, so the later
		// add loop skips classes that already had a row.
		Set<String> classesWithRows = new HashSet<String>();
		LOGGER.info("Updating the event mapping table for new event settings.");
		String serviceURI = null;

		try {
			ServletInputStream inputStream = request.getInputStream();
			if (inputStream != null) {
				JsonReader updatedJsonReader = Json.createReader(new InputStreamReader(inputStream));
				// The body must be a JSON object mapping class names to arrays of event names,
				// e.g. {"Part":["create","modify"],"Document":[]}; an empty array means "disable
				// the class".
				JsonObject updatedJsonObj = updatedJsonReader.readObject();
				updatedJsonReader.close();
				
				JsonObject dictionary = null;
				boolean serviceSuccess = true;
				publishUtil = this.createUtilObj();
				
				if(isSuperContext) {
					BufferedReader br1 = new BufferedReader(new FileReader(new File("/usr/local/MatrixRMI/linux_a64/code/command/eventmapping.txt")));
					JsonReader jsonReader = Json.createReader(br1);
					dictionary = jsonReader.readObject();
					jsonReader.close();
				}else {
					dictionary = loadJSONFromPage("EventPublishDictionary");			
				}		
				
				

				// Gather the event mapping information for the 3dSpace services.

				JsonArray arr = dictionary.getJsonArray("Services");
				
				Set<String> supportedClassesSet = new HashSet<String>();
				Map<String, Set<String>> supportedEventObj = new HashMap<String, Set<String>>();
				serviceURI = null;
				// Builds the supported-event set for every class of every service, but adds to
				// supportedClassesSet only the classes of the service named "3DSpace". If two
				// services declare the same class, the later service's set wins.
				for (int i = 0; i < arr.size(); i++) {
					if ("3DSpace".equals(arr.getJsonObject(i).getString("ServiceName"))) {
						if(isSuperContext) {
							// In a super context a missing resourceURI makes getString throw,
							// which aborts the update with EVPErr#405. On the global-user path it
							// is only logged, and serviceURI stays null, so no callback is made.
							serviceURI = arr.getJsonObject(i).getString("resourceURI");
						}else {
							try{
							serviceURI = arr.getJsonObject(i).getString("resourceURI");
							}catch(Exception me)
							{
								LOGGER.info("Resource URI not specified.");
							}
						}
						JsonArray supportedClasses = arr.getJsonObject(i).getJsonArray("SupportedClasses");
						for (int j = 0; j < supportedClasses.size(); j++) {
							String className = supportedClasses.getString(j);
							JsonArray classArr = arr.getJsonObject(i).getJsonArray(className);
							// Only the first object in each class's array is consulted for
							// supportedEvents.
							JsonObject classObj = classArr.getJsonObject(0);
							JsonArray supportedEventArr = classObj.getJsonArray("supportedEvents");
							supportedClassesSet.add(className);
							supportedEventObj.put(className, buildEventsSet(supportedEventArr));
						}
					} else {
						JsonArray supportedClasses = arr.getJsonObject(i).getJsonArray("SupportedClasses");
						for (int j = 0; j < supportedClasses.size(); j++) {
							String className = supportedClasses.getString(j);
							JsonArray classArr = arr.getJsonObject(i).getJsonArray(className);
							JsonObject classObj = classArr.getJsonObject(0);
							JsonArray supportedEventArr = classObj.getJsonArray("supportedEvents");
							supportedEventObj.put(className, buildEventsSet(supportedEventArr));
						}

					}

				}
				
				// OR chain over the named service's classes, e.g. {A,B} gives "column[ClassType]
				// == const 'A' || column[ClassType] == const 'B'". before becomes 1 if any
				// matching row exists before the update.
				StringBuffer spaceClassesWhere = new StringBuffer();
				int before = 0;
				// Check whether rows for the 3DSpace classes are currently persisted.
				if (serviceURI != null) {
					spaceClassesWhere.append("column[ClassType] == const ");
					for (Iterator<String> iterator = supportedClassesSet.iterator(); iterator.hasNext();) {
						String className = iterator.next();
						spaceClassesWhere.append("'" + className + "'");
						if (iterator.hasNext()) {
							spaceClassesWhere.append(" || column[ClassType] == const ");
						}

					}
					
					String mqlResult1 = MqlUtil.mqlCommand(cont, "query flattablerow $1 where $2",tableName, spaceClassesWhere.toString());
					if (UIUtil.isNotNullAndNotEmpty(mqlResult1)) {
						before = 1;
					}
				}

				// Checks every payload key before any write: an unknown class, or an event outside
				// that class's supportedEvents, throws UnSupportedEventException, so nothing is
				// changed. Empty arrays always pass. Valid keys build a second OR chain for the
				// row query below.
				Set<String> updatedkeys = updatedJsonObj.keySet();
				int updatedkeysCount = updatedkeys.size();
				StringBuffer strBuff = new StringBuffer();
				strBuff.append("column[ClassType] == const ");
				List<String> selCmds = null;
				String updatedKey = null;
				for (Iterator<String> iterator = updatedkeys.iterator(); iterator.hasNext();) {

					updatedKey = iterator.next();
					if (!supportedEventObj.containsKey(updatedKey)) {
						throw new UnSupportedEventException("Payload having unsupported events");
					}
					Set<String> sEvents = supportedEventObj.get(updatedKey);
					JsonArray enabledEvent = updatedJsonObj.getJsonArray(updatedKey);

					if (enabledEvent.isEmpty()||sEvents.containsAll(buildEventsSet(enabledEvent)))
							strBuff.append("'" + updatedKey + "'");
					else 
						throw new UnSupportedEventException("Payload having unsupported events");
					

					if (iterator.hasNext()) {
						strBuff.append(" || column[ClassType] == const ");
					}
				}
				// Each output line is read as row id, ClassType and EnabledEvent joined by "||",
				// one line per existing row of a class named in the payload.
				String mqlResult = MqlUtil.mqlCommand(cont,
						"query flattablerow $1 where $2 select $3 $4 dump $5", tableName,
						strBuff.toString(), "column[ClassType]", "column[EnabledEvent]", "||");
				String column[] = null;
				String key = null;
				String enabEvents = null;
				String rowID = null;
				String classType = null;
				String enabledEvent = null;
				
				// No stored rows for any payload class: insert a row with a fresh UUID for each
				// non-empty class. The undo for a row is deleting it by that UUID.
				if (mqlResult == null || "".equals(mqlResult)) {
					LOGGER.info("Selected rows are empty.........so adding new rows.");
					Set<Map.Entry<String, JsonValue>> entrySet = updatedJsonObj.entrySet();
					JsonArray jsonArr = null;
					for (Entry<String, JsonValue> entry : entrySet) {
						key = entry.getKey();
						jsonArr = (JsonArray) entry.getValue();
						if (!jsonArr.isEmpty()) {
							enabledEvent = buildEnabledEvents(jsonArr);

							String rowuuid = UUID.getNewUUIDHEXString();
							selCmds = Arrays.asList(tableName, "rowuuid", rowuuid, "ClassType", key, "EnabledEvent", enabledEvent);
							MqlUtil.mqlCommand(cont, "add flattablerow $1 $2 $3 $4 $5 $6 $7", selCmds);
							// Adding into rollback map.
							if (supportedClassesSet.contains(key)) {
								selCmds = Arrays.asList(tableName, rowuuid);
								rollbackmqlcmds.put(selCmds, "delete flattablerow $1 $2");
							}
						} else {
							LOGGER.info("In JSON Object, Value is empty for the key : "	+ key);
						}
					}
				} else {
					String row[] = mqlResult.split("\n");
					JsonArray jsonArr = null;
					
					// When the count of returned rows equals the count of payload keys, every
					// payload class is taken to have a row already, so only modify or delete is
					// needed. Otherwise the branch below also inserts rows for the classes without
					// one.
					if (row.length == updatedkeysCount) {
						for (String rowData : row) {
							// The -1 limit keeps a trailing empty EnabledEvent column, so
							// column[2] exists even when the stored value is empty.
							column = rowData.split("\\|\\|", -1);
							rowID = column[0];
							classType = column[1];
							enabledEvent = column[2];
							jsonArr = updatedJsonObj.getJsonArray(classType);

							// Non-empty list: overwrite EnabledEvent, and the undo restores the
							// previous value. Empty list: delete the row, and the undo re-adds a
							// row with the old ClassType and EnabledEvent.
							if (!jsonArr.isEmpty()) {
								enabEvents = buildEnabledEvents(jsonArr);
								MqlUtil.mqlCommand(cont, "mod flattablerow $1 $2 $3 $4", tableName,	rowID, "EnabledEvent", enabEvents);

								// Adding into rollback map.
								if (supportedClassesSet.contains(classType)) {
									selCmds = Arrays.asList(tableName, rowID, "EnabledEvent",enabledEvent);
									rollbackmqlcmds.put(selCmds,"mod flattablerow $1 $2 $3 $4");
								}
							} else {
								MqlUtil.mqlCommand(cont, "delete flattablerow $1 $2",tableName, rowID);

								// Adding into rollback map.
								if (supportedClassesSet.contains(classType)) {
									selCmds = Arrays.asList(tableName, "ClassType",classType, "EnabledEvent", enabledEvent);
									rollbackmqlcmds.put(selCmds,"add flattablerow $1 $2 $3 $4 $5");
								}
							}
						}
					} else {
						// Same modify-or-delete handling as above, but each class seen is
						// remembered so the loop after it can insert only the classes that had no
						// row.
						for (String rowData : row) {
							column = rowData.split("\\|\\|", -1);
							rowID = column[0];
							classType = column[1];
							enabledEvent = column[2];
							jsonArr = updatedJsonObj.getJsonArray(classType);
							
							if (!jsonArr.isEmpty()) {
								enabEvents = buildEnabledEvents(jsonArr);
								MqlUtil.mqlCommand(cont,"mod flattablerow $1 $2 $3 $4", tableName,	rowID, "EnabledEvent", enabEvents);
								

								// Adding into rollback map.
								if (supportedClassesSet.contains(classType)) {
									selCmds = Arrays.asList(tableName, rowID, "EnabledEvent",enabledEvent);
									rollbackmqlcmds.put(selCmds,"mod flattablerow $1 $2 $3 $4");
								}
							} else {
								MqlUtil.mqlCommand(cont, "delete flattablerow $1 $2",tableName, rowID);
								// Adding into rollback map.
								if (supportedClassesSet.contains(classType)) {
									selCmds = Arrays.asList(tableName, "ClassType",classType, "EnabledEvent", enabledEvent);
									rollbackmqlcmds.put(selCmds,"add flattablerow $1 $2 $3 $4 $5");
								}
							}
							
							classesWithRows.add(classType);
						}

						// Inserts rows for payload classes absent from the table, recording a
						// delete-by-UUID undo for the named service's classes.
						Set<Map.Entry<String, JsonValue>> entrySet = updatedJsonObj.entrySet();
						for (Entry<String, JsonValue> entry : entrySet) {
							
							key = entry.getKey();
							if (classesWithRows.contains(key))
								continue;
							
							jsonArr = (JsonArray) entry.getValue();
							if (!jsonArr.isEmpty()) {
								enabledEvent = buildEnabledEvents(jsonArr);
								String rowuuid = UUID.getNewUUIDHEXString();
								selCmds = Arrays.asList(tableName, "rowuuid", rowuuid, "ClassType", key, "EnabledEvent",	enabledEvent);
								MqlUtil.mqlCommand(cont, "add flattablerow $1 $2 $3 $4 $5 $6 $7", selCmds);
							
								if (supportedClassesSet.contains(key)) {
									
									selCmds = Arrays.asList(tableName, rowuuid);
									rollbackmqlcmds.put(selCmds,"delete flattablerow $1 $2");
								}
							} else {
								LOGGER.info("In Json object, value is empty for key : "+ key);
							}
						}

					}
				}

				// Rechecks the named service's classes with the same OR chain: TriggerAction is
				// "Active" if any of their rows remain, otherwise "InActive".
				JsonObjectBuilder triggerPayload = Json.createObjectBuilder();
				
				int after = 0;
					
					if (serviceURI != null) {
						String mqlResult2 = MqlUtil.mqlCommand(cont,
								"query flattablerow $1 where $2", tableName, spaceClassesWhere.toString());
						
						if (UIUtil.isNotNullAndNotEmpty(mqlResult2)) {
							after = 1;
							triggerPayload.add("TriggerAction", "Active");

						} else {
							triggerPayload.add("TriggerAction", "InActive");
							
						}

					}
				

				// The callback runs only when presence flips. For example, the first enabled class
				// gives before 0, after 1 and sends Active; clearing the last one gives before 1,
				// after 0 and sends InActive. Updates that keep some row make no call.
				if (after != before && serviceURI != null) {
					LOGGER.info("Making callback.");
					serviceSuccess = this.doServiceCallbacks(cont, triggerPayload.build(), request,	serviceURI, rollbackmqlcmds,isSuperContext);
					LOGGER.info("Callback returned :" + serviceSuccess);
					
				}
				
				
				// serviceSuccess stays true when no callback was needed; it becomes false only
				// when the callback failed and the undo commands were replayed.
				if (!serviceSuccess) {
					LOGGER.info("Failed message is not empty.");
					JsonObjectBuilder failedBuilder = Json.createObjectBuilder();
					failedBuilder.add("EVPErr#403", EnoviaResourceBundle.getProperty(cont, "emxEventPublishStringResource", request.getLocale(), "emxEventPublish.EventSettingsNotSaved"));
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failedBuilder.build().toString()).build();
				}else
					return Response.status(Response.Status.OK).entity("{\"success\" : \"Update successful\"}").build();
			} else {
				LOGGER.error("Events not updated : Input stream was null.");
				return Response.status(Response.Status.BAD_REQUEST).entity("{\"EVPErr#405\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.InputStreamNull") + "}").build();
			}
		} catch(UnSupportedEventException ex){
			JsonObjectBuilder failedBuilder = Json.createObjectBuilder();
			failedBuilder.add("EVPErr#403", EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.EventClassUpdateFailed") + ex.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failedBuilder.build().toString()).build();
		}
		catch (IOException ie) {
			LOGGER.error("IOException. Event settings not updated for the tenant. Trace : " + ie.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#405\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.TenantIssueServerSide") + "}").build();

		} catch (EVPMqlException we) {
			LOGGER.error("EVPMqlException. Event settings not updated for the tenant. Trace : " + we.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#405\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.TenantIssueServerSide") + "}").build();

		} catch (Exception e) {
			
			LOGGER.error("Event settings not updated for the tenant. Trace : " + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"EVPErr#405\" : " + EnoviaResourceBundle.getProperty(cont,"emxEventPublishStringResource", request.getLocale(), "emxEventPublish.TenantIssueServerSide") + "}").build();
		} finally {
			LOGGER.info("API for Event Settings persistence was completed in : " + (System.currentTimeMillis() - t1) + " ms ");
		}
	}

	/**
	 * Loop through the array of enabled events and append them to a comma
	 * separated string.
	 * 
	 * @param value
	 *            the array of enabled events
	 * @return the comma separated events
	 */
	public static String buildEnabledEvents(JsonArray value) throws Exception {
		// Joins the strings with commas, e.g. ["create","modify"] gives "create,modify". An empty
		// array makes substring(0, -1) throw, so callers pass only non-empty arrays. A non-string
		// element makes getString throw.
		int x = 0;
		StringBuffer str = new StringBuffer(100);
		while (x < value.size()) {
			str.append(value.getString(x) + ",");
			x++;
		}
		String selectedEvent = str.substring(0, str.length() - 1);
		return selectedEvent;
	}

	

	/**
	 * Triggers the 3DSpace callback service with the trigger action payload and
	 * rolls back the table changes if the callback fails.
	 * 
	 * @param cont
	 *            the matrix context
	 * @param tjson
	 *            the payload sent to the callback
	 * @param request
	 *            the http request for the REST service
	 * @param sURI
	 *            the resource URI of the callback
	 * @param rollbackmqlcmds
	 *            the commands that undo the table changes
	 * @return true if the triggers succeed. false otherwise.
	 */
	private boolean doServiceCallbacks(matrix.db.Context cont, JsonObject tjson,	HttpServletRequest request, String sURI,Map<List,String> rollbackmqlcmds,boolean isSuperContext) throws IOException {
		long t1 = System.currentTimeMillis();
		LOGGER.info("Inside doServiceCallbacks");
		int status = 0;
		boolean success = true;
		HttpURLConnection con = null;
		String callBackPath = null;
		try {
			String tenant = request.getParameter("tenant");

			// The callback base comes from the request's "3DSpace" parameter. For example, base
			// "B" with sURI "/cb" and tenant "t1" gives "B/cb?tenant=t1". The tenant is not
			// URL-encoded here, but it is on the ticketed retry.
			String sURL = request.getParameter("3DSpace");

			callBackPath = sURL + sURI + "?tenant=" + tenant;
			// The call is abandoned, and the undo commands replayed, unless MessagePublishUtil
			// accepts the callback URL's host.
			if (!MessagePublishUtil.isTrustedHost(new URL(callBackPath)))
				throw new Exception("The callback host is not trusted : " + callBackPath);
			String data = tjson.toString();

			// This is a static setting that applies to every HttpURLConnection in the JVM. With
			// it, 301, 302 and 303 replies reach the redirect handling below instead of being
			// followed.
			HttpURLConnection.setFollowRedirects(false);

			// getConnectionForCallback may return null; getOutputStream then throws, and the
			// generic catch rolls back.
			con = getConnectionForCallback(request, callBackPath);
			try (OutputStream os = con.getOutputStream()) {
				os.write(data.getBytes());
				os.flush();
			}
			status = con.getResponseCode();

			// if status is not OK, either redirection is happening or error occured

			LOGGER.info("In getPutJSONResponse method - initial status : " + status);

			if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
				String redirectUrl = con.getHeaderField("Location");
				LOGGER.info("In getPutJSONResponse method - redirectUrl  : " + redirectUrl);

				// Only redirects whose Location contains "/login" get the CAS retry. A redirect
				// elsewhere keeps its 3xx status and is rolled back below. A missing Location
				// header throws and is rolled back too.
				if (redirectUrl.contains("/login")) {
					String casUrl = "";
					String tenantParam = "";
					String serverId;

					// The CAS base is the part of Location before "/cas/login", else before
					// "//login", else before "/login". For example, "X/cas/login?service=Y" gives
					// "X".
					if (redirectUrl.contains("/cas/login")) {
						casUrl = redirectUrl.substring(0, redirectUrl.indexOf("/cas/login"));

					} // end if
					if (UIUtil.isNullOrEmpty(casUrl) && redirectUrl.contains("//login")) {
						casUrl = redirectUrl.substring(0, redirectUrl.indexOf("//login"));

					} // end if
					if (UIUtil.isNullOrEmpty(casUrl)) {
						casUrl = redirectUrl.substring(0, redirectUrl.indexOf("/login"));

					} // end if

					// serverId is read from the URL-decoded value after "?service=" in the
					// Location.
					serverId = UIUtil.getValueFromURL(
							URLDecoder.decode(redirectUrl.substring(redirectUrl.indexOf("?service=") + 9), "UTF-8"), "serverId");

					// The credentials are read from a local properties file. If reading fails,
					// both entries are null and are still passed to CASSession.
					String[] credentials = getUsernamePass();

					CASSession casSession = new CASSession(casUrl, credentials[0], credentials[1]);

					String serviceTicket = casSession.getServiceTicket(casUrl);

					StringBuffer newUrlSB = new StringBuffer();
					newUrlSB.append(sURL);
					newUrlSB.append(sURI);
					// An empty ticket leaves the retry URL as base plus sURI with no query string
					// at all, not even the tenant.
					if (!"".equalsIgnoreCase(serviceTicket)) {
						if (newUrlSB.indexOf("?") != -1) {
							newUrlSB.append("&");

						}
						else {
							newUrlSB.append("?");

						}

						newUrlSB.append("serverId=");
						newUrlSB.append(serverId);
						newUrlSB.append("&ticket=");
						newUrlSB.append(serviceTicket);
						tenantParam = String.format("tenant=%s", URLEncoder.encode(tenant, "UTF-8"));
						newUrlSB.append("&").append(tenantParam);

					} // end if

					// The service ticket is masked in the log.
					LOGGER.info("In POST callback - newURL updatedd : " + newUrlSB.toString().replaceAll("ticket=[^&]*", "ticket=***"));
					// The first connection is dropped and the same payload is POSTed again, this
					// time encoded as UTF-8 rather than with the platform default charset.
					con.disconnect();
					con = getConnectionForCallback(request, newUrlSB.toString());
					try (OutputStream os = con.getOutputStream()) {
						byte[] input = data.getBytes("utf-8");
						os.write(input, 0, input.length);
					}
					status = con.getResponseCode();

					LOGGER.info("In getPutJSONResponse method - responseCode  : " + status);

					// A retry that fails throws, so it is rolled back through the generic catch
					// rather than the status check below.
					if (status != HttpURLConnection.HTTP_OK) {
						throw new Exception("Failed : HTTP error code : " + status);
					} else {
						LOGGER.info("Received response : " + status);

					} // end else
				} // end if
			} // end if

			
			
			LOGGER.info("Status from callback response : " + status);

			// Undo commands run one after another inside a single try, so the first failing
			// command stops the rest; that error is only logged, and success is still false.
			if (status != HttpURLConnection.HTTP_OK) {
				success = false;
				LOGGER.error("Callback server "+callBackPath+" is down and returned response status : " + status);
				LOGGER.error("Rolling back changes for event settings in database ER table for service.");
				try {
					Set<Entry<List, String>> entryset = rollbackmqlcmds.entrySet();
					for (Entry<List, String> entry : entryset) {
						MqlUtil.mqlCommand(cont, entry.getValue(), entry.getKey());
					}
				} catch (Exception me) {
					LOGGER.error("Error : Could not find page object for the active tenant." + me.getMessage());
				}
			}
		} catch (UnknownHostException uhe) {
			// Same rollback as for a bad status, for a callback host that cannot be resolved.
			success = false;
			
			LOGGER.error("Error: UnknownHostException while making callback, so rolling back the changes. Exception is: "+uhe.getMessage());
			LOGGER.error("Rolling back changes for event settings in database ER table for service");
			try {
				Set<Entry<List, String>> entryset = rollbackmqlcmds.entrySet();
				for (Entry<List, String> entry : entryset) {
					MqlUtil.mqlCommand(cont, entry.getValue(), entry.getKey());
				}
			} catch (Exception me) {
				LOGGER.error("Error : Could not find page object for the active tenant." + me.getMessage());
			}
		}catch (Exception e) { 
			success = false;
			
			LOGGER.error("Error: Exception while making callback, Exception is: "+e.getMessage());
			LOGGER.error("Rolling back changes for event settings in database ER table for service");
			try {
				Set<Entry<List, String>> entryset = rollbackmqlcmds.entrySet();
				for (Entry<List, String> entry : entryset) {
					MqlUtil.mqlCommand(cont, entry.getValue(), entry.getKey());
				}
			} catch (Exception me) {
				LOGGER.error("Error : Could not find page object for the active tenant." + me.getMessage());
			}
		} finally {
			// Disconnects whichever connection is current, which is the retry connection after a
			// CAS redirect.
			if (con != null)
				con.disconnect();
			LOGGER.info("Callbacks for services processed in : " + (System.currentTimeMillis() - t1) + " ms ");
		}
		return success;
	}

	/**
	 * Every call except the two authorization checks gets its MessagePublishUtil here, so
	 * overriding this method changes the instance those calls use.
	 */
	public MessagePublishUtil createUtilObj() {
		return new MessagePublishUtil();
	}

/**
 * Opens a POST connection to the given URL, forwarding the headers of the
 * incoming request.
 * 
 * @param request
 *            the incoming http request
 * @param sURL
 *            the URL to connect to
 * @return the connection, or null if it could not be opened
 */
private HttpURLConnection getConnectionForCallback(@Context HttpServletRequest request, String sURL) {
	HttpURLConnection urlConn = null;
	try {
		urlConn = (HttpURLConnection) new URL(sURL).openConnection();
		urlConn.setDoOutput(true);
		urlConn.setRequestMethod("POST");
		// Copies every header of the incoming request onto the callback, so the callback sees the
		// caller's headers, such as cookies, unless they are overridden below.
		Enumeration<String> eNum = request.getHeaderNames();
		String header;

		while (eNum.hasMoreElements()) {
			header = eNum.nextElement();

			urlConn.setRequestProperty(header, request.getHeader(header));
		} // end while

		// force content type to application/json
		urlConn.setRequestProperty("Content-Type", "application/json");
		// These settings replace any Content-Type or Accept-Language copied from the incoming
		// request.
		urlConn.setRequestProperty("Accept-Language", "en-US");
		// Only a 15-second read timeout is set; no connect timeout is set.
		urlConn.setReadTimeout(15000);
		urlConn.connect();

	} // end try
		catch (IOException e) {
		LOGGER.error("An error occured while fetching data. Message : " + e.getMessage());
	} // end catch
	catch (Exception e) {
		LOGGER.error("An error occured while fetching data. Message : " + e.getMessage());
	} // end catch

	// Failures are only logged, so the result may be a connection that never connected, or null if
	// openConnection itself failed.
	return urlConn;
}

	/**
	 * Loop through the array of enabled events and append them to a set
	 * 
	 * @param value
	 *            the array of events
	 * @return the set of events
	 */
	public Set<String> buildEventsSet(JsonArray value) throws Exception {
		int x = 0;
		// Duplicate event names collapse, so ["create","create"] gives a one-element set; callers
		// use it for containsAll checks.
		Set<String> events = new HashSet<String>();
		while (x < value.size()) {
			events.add(value.getString(x));
			x++;
		}

		return events;
	}


	/**
	 * Reads the user name and the decrypted password used for the CAS login.
	 */
	private String[] getUsernamePass() {
		// The array has three slots, but only the first two (user and password) are filled; on any
		// failure all slots stay null.
		String[] credRet = new String[3];
		try {
			File file = new File("/usr/local/MatrixRMI/linux_a64/code/command/credInfo.txt");
			Properties props = new Properties();
			try (FileReader reader = new FileReader(file)) {
				props.load(reader);
			}
			
			// A missing "user" or "encryptedPass" property makes trim throw, which is caught, and
			// the method returns nulls.
			String userName = props.getProperty("user").trim();
			String pwd = props.getProperty("encryptedPass").trim();
			// The stored password is Mime64-decoded, then passed through Security.deCrypt, and the
			// resulting bytes are turned into a String with the platform charset.
			pwd = new String(Security.deCrypt(Mime64.decode(pwd)));

			credRet[0] = userName;
			credRet[1] = pwd;
			
		} catch (Exception ex) {
			LOGGER.error("An error occurred while fetching data. Message : " + ex.getMessage());
		} // end catch

		return credRet;
	}

}
