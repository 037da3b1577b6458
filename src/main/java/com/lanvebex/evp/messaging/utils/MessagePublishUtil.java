package com.lanvebex.evp.messaging.utils;

import com.matrixone.util.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.Mime64;
import matrix.util.UUID;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility methods for validating, staging and publishing event messages */
public class MessagePublishUtil {
	/*
	 * All logging for information, debugging, warning or error happens through SLF4J.
	 */
    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublishUtil.class);

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json";

	/** Mql util object used for querying the event mapping table */
	public MqlUtil mqlUtil;

	/**
	 * Adds the given headers to the HTTP request
	 * @param base request to add the headers to
	 * @param headers header names and values, may be null
	 */
	private void setRequestHeaders(HttpRequestBase base, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				base.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Update IndexInfo table with the last-index time for the this partition destination and its corresponding tenant
	 * @param context context object
	 * @param eventtime
	 * @param destination
	 * @param tenant
	 */
	public void updateIndexTable(Context context,String eventtime,String destination,String tenant) {
		
		String rowUUID = "";
		
		StringBuffer indexTableQuery = new StringBuffer(100);
		indexTableQuery.append("column[ServiceTenant] == ");
		indexTableQuery.append("'"+destination+"'");
		
		try{
			String sRowUUID = MqlUtil.mqlCommand(context,"query flattablerow $1 where $2 dump","IndexInfoTable",indexTableQuery.toString());//ignoring the vlue of timestamp and just fetching the rowuuid
			if(UIUtil.isNotNullAndNotEmpty(sRowUUID.trim()))
			{
				context.start(true);
				MqlUtil.mqlCommand(context,"mod flattablerow $1 $2 $3 $4","IndexInfoTable",sRowUUID,"IndexedTime", eventtime);
	        	context.commit();
			}
			else
			{
				LOGGER.info("Adding the last indexed timestamp for service : " + destination + " and tenant : " + tenant);
				try
				{
					rowUUID=UUID.getNewUUIDHEXString();
					//start tranx
					context.start(true);
					 String[] args = {"IndexInfoTable",rowUUID,"ServiceTenant",destination,"IndexedTime", eventtime};
					 MqlUtil.mqlCommand(context, "add flattablerow $1 rowuuid $2 $3 $4 $5 $6", args);
					 //commit and end it.
					 context.commit();
				}
				catch(Exception e)
				{
					LOGGER.error("Service : " + destination + ". An exception occurred while adding Index Info. Error : "+e.getMessage());
					try
					{
							//aborting active transaction
					 	  context.abort();
					 	 LOGGER.error("Service : " + destination + ". Transaction aborted. Could not add to Index info table.");
					}
					catch(MatrixException abort) {
						//print error
						 LOGGER.error("Matrix exception occured while aborting transaction.Exception Message : "+abort.getMessage());
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error("An exception occurred while modifying Index Info. Error : "+e.getMessage());
			try
			{
					//aborting active transaction
			 	  context.abort();
			 	 LOGGER.error("Transaction aborted. Could not save Index info table.");
			}
			catch(MatrixException abort) {
				//print error
				 LOGGER.error("Matrix exception occured while aborting transaction.Exception Message : "+abort.getMessage());
			}
			LOGGER.error("Index info table could not be updated. Exception Message : "+e.getMessage());
		}	
	}

	/**
	 * Obtains the last indexed timestamp for this destination from Index Info table and validates the latest event message's time with it.
	 * @param context
	 * @param destination
	 * @param timestamp
	 * @return Boolean (validation of the timestamp sent)
	 */
	public boolean checkTimestamp(Context context, String destination, String timestamp)
	{
	    boolean returnValue = false;
		try {
			    destination = destination.trim();
				String sLastIndexingTimeStamp = "";
				// fetches the last indexed time from the Index info table
	        	StringBuffer indexTableQuery = new StringBuffer(100);
				indexTableQuery.append("column[ServiceTenant] == ");
				indexTableQuery.append("'"+destination+"'");
	        	String sIndexRow = MqlUtil.mqlCommand(context,"query flattablerow $1 where $2 select $3 dump","IndexInfoTable",indexTableQuery.toString(),"column[IndexedTime]");
	            int indx = sIndexRow.indexOf(',');
	            sLastIndexingTimeStamp = sIndexRow.substring(indx+1).trim();

				LOGGER.info(
						"INFO: checkTimestamp - lastIndexedTimestamp :  " + sLastIndexingTimeStamp);
				LOGGER.info(
						"INFO: checkTimestamp - sObjTimeStamp :  " + timestamp);
				
				if (UIUtil.isNotNullAndNotEmpty(sLastIndexingTimeStamp)) {
					if(Long.parseLong(timestamp)/1000L > Long.parseLong(sLastIndexingTimeStamp))
					{
						returnValue = true;
					}
				}
				else
				{
					returnValue = true;
					LOGGER.info("INFO: Indexing of this tenant & index source combination was not ever done/stored in index info page object. Storing payload in staging before publishing.");
				}
		}
		catch(Exception e)
		{
			LOGGER.error("Error: An error occured while validating the event time. Message : " + e.getMessage()+". Staging message due to error.");
			returnValue = true;
		}	
		LOGGER.info("INFO: checkTimestamp - returnValue :  " + returnValue);
		
		return returnValue;
	}
	
	/**
	 * Check if the event type is enabled for the tenant. 
	 * If event time is in the past then carry out remaining operations.
	 * @return Boolean (enablement of the message particular event class and event type)
	 */
	private boolean checkIfEnabledAndValid(Context context,String tableName, String sPayloadEventClass, String sPayloadEventType, String sPayloadEventTime,String tenantID,String serviceID, String geoID)
	    throws EVPMqlException
	{
		long startTime = System.currentTimeMillis();
		LOGGER.info("Checking for message metadata in event payload.");
		boolean blnReturnValue = false;
		
		if(isCloud(context))
		{
			if(UIUtil.isNullOrEmpty(serviceID) || UIUtil.isNullOrEmpty(geoID) || UIUtil.isNullOrEmpty(tenantID))
			{
				LOGGER.error("Invalid request : Mandatory key(s) are missing from \"metadata\": serviceId / geoId / tenantId. Please send the correct request.");
				LOGGER.info("Querying of tenant configuration for event enablement and payload validation was completed in : "+(System.currentTimeMillis() - startTime)+ " ms ");
				return false;
			}
		}
				
		LOGGER.info("Checking if event type : "+sPayloadEventType+" is enabled for the event class : "+sPayloadEventClass+" as per tenant's configuration");
			String sFlatTableColumnResult = MqlUtil.mqlCommand(context,"query flattablerow $1 select $2 $3 dump $4",tableName,"column[ClassType]","column[EnabledEvent]","||");
			boolean isClassFound = false;
			boolean isTypeEnabled = false;
			for(String sRow : sFlatTableColumnResult.split("\n"))
			{
				String[] sColumns = sRow.split("\\|\\|",-1);
				if(sColumns.length > 2 && sPayloadEventClass.equals(sColumns[1]))
				{
					isClassFound = true;
					isTypeEnabled = isTypeEnabled || Arrays.asList(sColumns[2].split(",")).contains(sPayloadEventType);
				}
			}
			if(!isTypeEnabled)
			{
				if(!"exchangejobs".equals(sPayloadEventClass)){
					LOGGER.error("Invalid request : Event type is currently disabled for the Event Class sent in the request payload. Please send the correct request.");
					LOGGER.info("Querying of tenant configuration for event enablement and payload validation was completed in : "+(System.currentTimeMillis() - startTime)+ " ms ");
					return false;
				}
				else if(!isClassFound) {
					MqlUtil.mqlCommand(context, "add flattablerow $1 $2 $3 $4 $5", "EventMappingTable", "ClassType", "exchangejobs", "EnabledEvent", "computed");
					LOGGER.info("Added Exchange event. ");
				}

			}
	
			if(UIUtil.isNullOrEmpty(sPayloadEventTime))
			{
				LOGGER.error("Invalid request : Mandatory key missing from \"payload\": eventTime. Please send the correct request.");
				LOGGER.info("Querying of tenant configuration for event enablement and payload validation was completed in : "+(System.currentTimeMillis() - startTime)+ " ms ");
				return blnReturnValue;
			}
			
			try 
			{
				//Events up to one minute ahead of the server clock are still accepted
				long lpayLoadEventTime = Long.parseLong(sPayloadEventTime.trim());

				if(lpayLoadEventTime > System.currentTimeMillis() + 60000L)
				{
					LOGGER.error("Cannot process an event message with a future timestamp, so ignoring the event message.");
					LOGGER.info("Querying of tenant configuration for event enablement and payload validation was completed in : "+(System.currentTimeMillis() - startTime)+ " ms ");
					return blnReturnValue;
				}
			} catch(NumberFormatException e) {

				LOGGER.error("Cannot process an event message with an incorrect eventTime format (accepted : long type). So, ignoring the event message.");
				return blnReturnValue;
			}
		blnReturnValue = true;
		long endTime = System.currentTimeMillis();
		long executionTime = endTime - startTime;
		LOGGER.info("Querying of tenant configuration for event enablement and payload validation was completed in : "+executionTime+ " ms ");
		return blnReturnValue;
	}
	
		/**
		 * Method to validate if the incoming message contains all the mandatory fields and if its event is enabled and valid.
		 * @param context
		 * @param sEventTime
		 * @param destination
		 * @param serviceId
		 * @param geoId
		 * @param sPayloadEventClass
		 * @param sPayloadEventType
		 * @param topic
		 * @return boolean (requested is valid or not)
		 */
		private boolean validateAndCheckPayload(Context context,String sEventTime,String destination,
				String serviceId,String geoId,String sPayloadEventClass,String sPayloadEventType,String topic)
		{
			long startTime = System.currentTimeMillis();
			boolean blnReturnValue = false;
			
			if(!UIUtil.isNullOrEmpty(topic) && !topic.equalsIgnoreCase(destination)){
				LOGGER.error("Invalid request : Tenant ID's do not match in payload and destination name. Please send the correct request.");
				return blnReturnValue;
			}
			if(UIUtil.isNullOrEmpty(sPayloadEventClass) || UIUtil.isNullOrEmpty(sPayloadEventType) || UIUtil.isNullOrEmpty(destination)) {
				LOGGER.error("Invalid request : Mandatory key(s) are missing from message payload : eventClass / eventType / tenant. Please send the correct request.");
				return blnReturnValue;
			}
			else{
				try {
			    	String tableName = "EventMappingTable";
			    	LOGGER.info("Reading Event Mapping configurations");
			    	blnReturnValue = checkIfEnabledAndValid(context,tableName, sPayloadEventClass, sPayloadEventType, sEventTime, destination, serviceId, geoId);
			    } catch(EVPMqlException e1) {
					LOGGER.error("Exception occurred while fetching tenant's event configuration.");
			    } catch(Exception e) {
					LOGGER.error("An exception occurred while fetching tenant's configuration for events.");
			    }
			}

			LOGGER.info("Is Payload received valid : "+blnReturnValue);
			long endTime = System.currentTimeMillis();
			long executionTime = endTime - startTime;
			LOGGER.info("Validation of event payload was completed in : "+executionTime+ " ms ");
			return blnReturnValue;
		}


	/**
	 * This method checks the contents of the message payload - Event class and type are valid . Also, checks the validity of the event timestamp (no future message).
	 * @return boolean
	 */
	public boolean validatePayload(String topic,JsonObject jsonObject, boolean cloudEnv)
	{
		boolean isValid = false;
		Context context = null;
		
		try
		{
			String destination="";

			if(jsonObject.containsKey("metadata") && jsonObject.containsKey("data")) {
				JsonObject jsonMetadataObject = jsonObject.getJsonObject("metadata");
				JsonObject jsonDataObject = jsonObject.getJsonObject("data");
				String serviceId = "";
				String geoId = "";
				String tenantId = "";
				String sEventTime = null;
				
				if(jsonMetadataObject != null && jsonDataObject!=null)
				{
					if(cloudEnv) {
						if(jsonMetadataObject.containsKey("serviceId") &&
								jsonMetadataObject.containsKey("geoId") &&
								jsonMetadataObject.containsKey("tenantId")) {
							serviceId = jsonMetadataObject.getString("serviceId");
							geoId = jsonMetadataObject.getString("geoId");
							tenantId = jsonMetadataObject.getString("tenantId");
							if(UIUtil.isNullOrEmpty(tenantId)){
								LOGGER.error("Invalid request payload : Missing value for tenant ID");
							}

							destination = tenantId;
							context =getSuperContext(tenantId);
							if(!context.isContextSet())
								return false;
						} else {
							LOGGER.error("Invalid request payload : Missing value(s) for serviceId / geoId / tenant ID");
						}
					}
					else {
						context = getGlobalUser();
						destination = "OnPremise";
					}
					String sPayloadEventClass = jsonDataObject.containsKey("eventClass") ? jsonDataObject.getString("eventClass"):null;
					String sPayloadEventType = jsonDataObject.containsKey("eventType") ? jsonDataObject.getString("eventType"):null;
					sEventTime = jsonDataObject.containsKey("eventTime") ? jsonDataObject.get("eventTime").toString(): null;
					isValid = validateAndCheckPayload(context,sEventTime,destination,serviceId,geoId,sPayloadEventClass,sPayloadEventType,topic);
				}
				else{
					LOGGER.error("Invalid request payload : Missing value(s) for metadata / data ");
					return isValid;
				}
			}
			else{
				LOGGER.error("Invalid request payload : Missing value(s) for metadata / data");
				return isValid;
			}

		}
		catch(Exception e)
		{
			LOGGER.error("There was an error while consuming messages. Message : " + e.getMessage());
		}
		finally
		{
			try {
				if(context != null)
					context.disconnect();
			} catch(MatrixException me) {
				LOGGER.error("Could not disconnect the context. Message : " + me.getMessage());
			}
		}
		
		return isValid;
	}
	

	/**
	 * Removes the indexSource Key & Value from the incoming JSON payload.
	 * @param messagePayloadJson Payload received to be processed
	 * @return JsonObject
	 */
	public JsonObject removeIndexSource(JsonObject messagePayloadJson)
	{
		JsonObject cleanPayloadJson = null;

		try {
			JsonObject metadataJson =  messagePayloadJson.getJsonObject("metadata");
			cleanPayloadJson = messagePayloadJson;
			JsonObjectBuilder cleanMessageJsonBuilder = Json.createObjectBuilder();
			//Checking for indexSource key
			if(metadataJson.containsKey("indexSource")){
				//Create a new builder for Metadatablock
				JsonObjectBuilder metadataJsonBuilder = Json.createObjectBuilder();
				Set<Map.Entry<String,JsonValue>> metadataEntrySet= metadataJson.entrySet();
				for(Map.Entry<String,JsonValue> entry:metadataEntrySet)
				{
					//Filter out the indexSource Key
					if("indexSource".equalsIgnoreCase(entry.getKey())){
						continue;
					}
					metadataJsonBuilder.add(entry.getKey(),entry.getValue());
				}
				//Create the cleaned messag JSON
				Set<Map.Entry<String,JsonValue>> cleanPayloadEntrySet= messagePayloadJson.entrySet();
				for(Map.Entry<String,JsonValue> entry:cleanPayloadEntrySet)
				{
					if("metadata".equalsIgnoreCase(entry.getKey())){
						//Add the newly built metadata JSON to the payload
						cleanMessageJsonBuilder.add("metadata",metadataJsonBuilder.build());
						continue;
					}
					cleanMessageJsonBuilder.add(entry.getKey(),entry.getValue());

				}
				cleanPayloadJson = cleanMessageJsonBuilder.build();
			}
		}
		catch (Exception ex)
		{
			LOGGER.error("Exception while removing indexSource key from payload. Message : " + ex.getMessage());
		}
		return cleanPayloadJson;
	}

	/**
	 * Stores an event payload in the staging table
	 * @param context
	 * @param payloadOBJ
	 * @param sPayloadEventTime
	 * @param sIndexAndDataTenantGrouping
	 */
	public void performStaging(Context context,JsonObject payloadOBJ,String sPayloadEventTime,String sIndexAndDataTenantGrouping) {

		String sPayload = payloadOBJ.toString();
		String sEventTimetoStore = "";
		String sPayloadToStore = Base64.getEncoder()
				.encodeToString(sPayload.getBytes());
		try
		{
			sEventTimetoStore = String.valueOf(Long.parseLong(sPayloadEventTime)/1000L);

			StringBuffer addingQuery = new StringBuffer("add flattablerow $1 $2 $3 $4 $5 $6 $7");//Query to add a message to the staging table
			List<String> queryArguments = Arrays.asList("PublishInfoTable", "EventPayload", sPayloadToStore,"EventTime", sEventTimetoStore, "IndexSource", sIndexAndDataTenantGrouping);

			context.start(true);
			MqlUtil.mqlCommand(context, addingQuery.toString(), queryArguments.toArray(new String[0]));
			context.commit();

		} catch(Exception e) {
			LOGGER.error("The event could not be staged because of an issue on the server side. Message : " + e.getMessage());

			//Aborting active transaction
			try {
				context.abort();
				LOGGER.error("Transaction aborted. Could not stage message.");
			} catch(MatrixException abort) {
				LOGGER.error("MatrixException occurred while aborting transaction. Message : " + abort.getMessage());
			}
		}
	}
	
	/**
	 * Obtain a global user context to get access on all available tenants
	 * @return
	 */
	public Context getGlobalUser()
    {
		Context context = null;
		try
		{
			context= new Context("");
			context.setUser("creator");
			context.setPassword("");
			context.connect();
			LOGGER.info("Global context set");
		}
		catch (MatrixException me) {
			LOGGER.error("Error creating Global creator context. MatrixException : "+me.getMessage());
		}
		catch (Exception e) {
			LOGGER.error("Error creating Global creator context. Exception : "+e.getMessage());
		}

		if(context == null || !context.isContextSet())
		{
			try
			{
				LOGGER.info("Error creating creator context. Creating context with EP admin user");
				context= new Context("");
				context.setUser("evpadmin");
				context.setPassword("");
				context.connect();
				LOGGER.info("Global EP context set");
			}
			catch (MatrixException me) {
				LOGGER.error("Error creating EP Admin context. MatrixException : "+me.getMessage());
			}
			catch (Exception e) {
				LOGGER.error("Error creating EP Admin context. Exception : "+e.getMessage());
			}
		}
		return context;
    }

	/**
	 * Obtain a global user context to set connector's context in APP server
	 * @return
	 */
	public Context getSuperContext()
    {
		Context context = null;
		try
		{
			String strFileLocation = "/usr/local/MatrixRMI/linux_a64/code/command/credInfo.txt";
			File file = new File(strFileLocation);
			Properties credProp = new Properties();
			try (FileReader reader = new FileReader(file)) {
				credProp.load(reader);
			}
			String credUser = credProp.getProperty("user").trim();
			String strPass = credProp.getProperty("encryptedPass").trim();
			byte[] decryptedPass = Security.deCrypt(Mime64.decode(strPass));
			strPass = new String(decryptedPass);
			context= new Context("");
			context.setUser(credUser);
			
			context.setPassword(strPass);
			context.connect();
			LOGGER.info("Global context set.");
		}
		catch (MatrixException me) {
			LOGGER.error("An error occured while fetching data. Message : "+me.getMessage());
		}
		catch (IOException ioe) {
			LOGGER.error("An error occured while fetching data. Message : "+ioe.getMessage());
		}
		
		return context;
    }
	
	/**
	 * Obtain a global user context to set connector's context in APP server 
	 * @param strTenantID
	 * @return
	 */
	public Context getSuperContext(String strTenantID)
    {
		Context context = null;
		try
		{
			LOGGER.info("Get super context for tenant.");
			String strFileLocation = "/usr/local/MatrixRMI/linux_a64/code/command/credInfo.txt";
			File file = new File(strFileLocation);
			Properties credProp = new Properties();
			try (FileReader reader = new FileReader(file)) {
				credProp.load(reader);
			}
			String credUser = credProp.getProperty("user").trim();
			String strPass = credProp.getProperty("encryptedPass").trim();
			byte[] decryptedPass = Security.deCrypt(Mime64.decode(strPass));
			strPass = new String(decryptedPass);
			context= new Context("");
			context.setUser(credUser+"@@"+strTenantID);
			
			context.setPassword(strPass);
			context.connect();
			LOGGER.info("Tenant context set.");
		}
		catch (MatrixException me) {
			LOGGER.error("MatrixException ; An error occured while fetching data. Message : "+me.getMessage());
		}
		catch (IOException ioe) {
			LOGGER.error("IOException ; An error occured while fetching data. Message : "+ioe.getMessage());
		}
		
		return context;
    }

	/**
	 * Fetches the staged messages without an index source from the staging table
	 * 
	 * @param context
	 * @return list of maps with the row uuid, payload and payload details of each staged message
	 */
	public ArrayList<HashMap<String, String>> fetchFailoverMessages(Context context)
	{
		String strCurrentRowUUID = "";
		StringBuffer stagingTableQuery = new StringBuffer(200);
		ArrayList<HashMap<String, String>> list = new ArrayList<>();// rowuuid will be mapped for respective payload 

			stagingTableQuery.append("column[IndexSource] == ' '");

			String sRowUUIDColumns = "";
			try {
				sRowUUIDColumns = MqlUtil.mqlCommand(context,"query flattablerow $1 where $2 orderby $3 select $4 dump $5","PublishInfoTable",stagingTableQuery.toString(),"column[EventTime]","column[EventPayload]","||");
			} catch (EVPMqlException e) {
				LOGGER.error("Error while fetching rows from the staging table. Could not send message. Message : " + e.getMessage());
			}
			if(UIUtil.isNotNullAndNotEmpty(sRowUUIDColumns))
			{
				LOGGER.info("Some rows found with NO INDEX condition. Publishing and unstaging...");
				
				String sEventPayload = "";
				String[] arrRowUUIDandPayload = null;
				//break the result to an array seperated by rowseperator and iterate
				String listofRows[] = sRowUUIDColumns.split("\n");
				JsonObject jsonObject=null;
				String serviceID = "";
				for (String nextRow : listofRows) {
					HashMap<String,String> failoverPayloadMap = new HashMap<>();
					arrRowUUIDandPayload =  nextRow.split("\\|\\|",-1);
					strCurrentRowUUID = arrRowUUIDandPayload[0];
					//the payload is stored Base64 encoded
					sEventPayload = arrRowUUIDandPayload[1];
					Base64.Decoder decoder = Base64.getDecoder();
					sEventPayload = new String(decoder.decode(sEventPayload));

					JsonReader jsonReader = Json.createReader(new StringReader(sEventPayload));
					jsonObject =  jsonReader.readObject();
					failoverPayloadMap.put("rowuuid", strCurrentRowUUID);
					failoverPayloadMap.put("EventPayload",sEventPayload);
					
					//Nested Block processing
					//Fetch the metadata block
					JsonObject jsonMetadata = jsonObject.getJsonObject("metadata");

					//Add payload structure information (geoId, serviceId and tenantId)
					failoverPayloadMap.put("geoId", jsonMetadata.getString("geoId"));
					failoverPayloadMap.put("serviceId", jsonMetadata.getString("serviceId"));
					failoverPayloadMap.put("tenantId", jsonMetadata.getString("tenantId"));

					JsonObject jsonData = jsonObject.getJsonObject("data");
					failoverPayloadMap.put("sEventClass", jsonData.getString("eventClass"));
					serviceID = jsonData.getString("serviceName", "");
					if(UIUtil.isNullOrEmpty(serviceID))
					{
						serviceID = "3DSpace";
					}
					failoverPayloadMap.put("sServiceName",serviceID);

					String decodedIdentifier = "";
					JsonObject extractIdentOBJ = (jsonData.containsKey("subject")) ? jsonData.getJsonObject("subject") : null;
					if(extractIdentOBJ != null)
					{
						decodedIdentifier = (extractIdentOBJ.containsKey("identifier")) ? extractIdentOBJ.getString("identifier") : "empty";
					}
					if(UIUtil.isNullOrEmpty(decodedIdentifier))
					{
						decodedIdentifier = "empty";
					}

					failoverPayloadMap.put("decodedIdentifier",decodedIdentifier);
					//added an entry to each list
					jsonReader.close();
					list.add(failoverPayloadMap);
				}
			}
		return list;
	}
	
	/**
	 * Deletion of the successfully published UUIDS
	 * 
	 * @param context
	 * @param rowUUIDStoDelete
	 */
	public void deletePublishedUUIDS(Context context, HashSet<String> rowUUIDStoDelete) {
		if((rowUUIDStoDelete.size()) > 0)
		{
			//delete the successful rows
			StringBuffer sMQLCommand = new StringBuffer("delete flattablerow $1 $2");
			for(String sRowID : rowUUIDStoDelete)
			{
				List<String> queryArguments = Arrays.asList("PublishInfoTable",sRowID);
				try {
					//start transaction
					context.start(true);
					MqlUtil.mqlCommand(context, sMQLCommand.toString(), queryArguments);
					context.commit();
				} catch (EVPMqlException | MatrixException e) {
					LOGGER.error("Exception while deleting row uuid : " + sRowID + "...Error is..." + e.getMessage());

					try {
						//abort transaction if error
						context.abort();
						LOGGER.error("Transaction aborted. Could not delete message from table.");
					} catch (MatrixException e1) {
						LOGGER.error("Exception while aborting transaction. Error message : " + e1.getMessage());
					}
				}
			}
			LOGGER.info("All published messages deleted at : "+System.currentTimeMillis());
		}
		else
		{
			LOGGER.info("No messages to delete.");
		}
	}

	public JsonObjectBuilder getEventMappingInfo(Context ctx, String tableName) throws Exception
	{	
		long startTime = System.currentTimeMillis();
		 String colMapperData = "";
		 
		//create Json object to generate the structure of data, to be used to show the structure of json building	
		JsonObjectBuilder jobMapperObj = Json.createObjectBuilder();//javax.json.JsonObjectBuilder
		try {
		mqlUtil = createMQLUtilObj();
		String sMQLCommand = "query flattablerow $1 select $2 $3 dump $4";
		colMapperData= mqlUtil.mqlCommandForMessage(ctx,sMQLCommand,false,false,false,tableName,"column[ClassType]","column[EnabledEvent]","||");
		
		if(isCloud(ctx) && (UIUtil.isNullOrEmpty(colMapperData) || colMapperData.indexOf("exchangejobs")<0)){
			MqlUtil.mqlCommand(ctx, "add flattablerow $1 $2 $3 $4 $5", "EventMappingTable", "ClassType", "exchangejobs", "EnabledEvent", "computed");
			LOGGER.info("Added Exchange event. ");
			 colMapperData= mqlUtil.mqlCommandForMessage(ctx,sMQLCommand,false,false,false,tableName,"column[ClassType]","column[EnabledEvent]","||");
		}
		
		if(colMapperData != null && !("").equals(colMapperData)){
			String colMapperDataSplit[] = colMapperData.split("\n");
	    		
    			for(String colVals : colMapperDataSplit)
    			{
				String colMapperCustomData[] = colVals.split("\\|\\|",-1);
	    			String sTypeColName = colMapperCustomData[1];
	    			String sEventNameColVal = colMapperCustomData[2];
	
	    			
	    			jobMapperObj =updateServiceJsonBuilder(jobMapperObj,sTypeColName,sEventNameColVal);
    			}
	    	
		}
	    	
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		LOGGER.info("Getting Event Mapping Info took = " + diffTime + " ms");

		}catch(Exception ex) {
			 LOGGER.error("An excpetion occured while getting Event mapping info from table. Error : "+ex.getMessage());
			 throw ex;
		}
    	
		return jobMapperObj;
	}
	
	private JsonObjectBuilder updateServiceJsonBuilder(JsonObjectBuilder jobMapperObj,String typeCol, String eventCol) throws Exception
	{
		JsonArrayBuilder arrBuilder = Json.createArrayBuilder();
		String colMapperDataSplit[] = eventCol.split(",",-1);
		
		for(String colArr : colMapperDataSplit)
		{		
				 arrBuilder = arrBuilder.add(colArr);	
			
		}
		
		jobMapperObj = jobMapperObj.add(typeCol,arrBuilder);
		return jobMapperObj;
	}
	
	
	/**
	 * Checks whether the user has the PFI role on the target tenant to read data
	 * @param request
	 * @param tenant
	 * @return String
	 */
	public String isAuthForRead(HttpServletRequest request, String tenant) throws Exception
	{
		LOGGER.info("Inside isAuthForRead() API -- tenant : "+tenant);
		String authFrRead = "false";
		long startTime = System.currentTimeMillis();
		String sMyAppsURL = request.getParameter("_myapps");
		String sTicket =    request.getParameter("proxy");
		String itemSelfGETURL = sMyAppsURL + "/resources/AppsMngt/api/pull/self?roles=true&ticket="+sTicket;
		MessagePublishUtil msgPubObj = null;
		JsonObject postResponseJson = null;
		msgPubObj = createMessagePublishUtil();
		postResponseJson = msgPubObj.HttpMethodsConnection(itemSelfGETURL);
		JsonArray jsonPlatformRoles = null;
		boolean isMatchingTenantFound = false;
		String roleID = "";
		String platformID = "";

			JsonArray platformsJsonArray = postResponseJson.getJsonArray("platforms");
			for (JsonValue platformItem : platformsJsonArray) {
				platformID = ((JsonObject) platformItem).getString("id");
				if("OnPremise".equalsIgnoreCase(platformID))
				{
					jsonPlatformRoles = ((JsonObject) platformItem).getJsonArray("roles");
				}
				else
				{
					if(tenant.trim().equalsIgnoreCase(platformID.trim())){
						jsonPlatformRoles = ((JsonObject) platformItem).getJsonArray("roles");
					}
					isMatchingTenantFound = true;
				}
			}
	
		if (jsonPlatformRoles != null) {
			for (JsonValue roleVal : jsonPlatformRoles) {
				roleID = ((JsonObject) roleVal).getString("id");
				if("PFI".equalsIgnoreCase(roleID))
				{	
					LOGGER.info("User is part of the target tenant and has PFI role. Authorized to retreive data.");
					long endTime = System.currentTimeMillis();
					long executionTime = endTime - startTime;
					LOGGER.info("isAuthForRead() took : "+executionTime+ " ms ");
					authFrRead = "true";
					break;
				}
			}
		}
	
		if(isMatchingTenantFound) {
			authFrRead = authFrRead + "||true";
		} else {
			authFrRead = authFrRead + "||false";
		}
		
		return authFrRead;
	}
	
	
	/**
	 * Checks whether the user is an admin with the PFI role on the target tenant to save data
	 * @param request
	 * @param tenant
	 * @return String
	 */
	public String isAuthForSave(HttpServletRequest request, String tenant) throws Exception
	{
		LOGGER.info("Inside isAuthForSave() API");
		String authFrSave = "false";
		boolean isMatchingTenantFound = false;
		long startTime = System.currentTimeMillis();
		String sMyAppsURL = request.getParameter("_myapps");
		String sTicket =    request.getParameter("proxy");
		String itemSelfGETURL = sMyAppsURL + "/resources/AppsMngt/api/pull/self?roles=true&ticket="+sTicket;
		LOGGER.info("Inside isAuthForSave() --tenant : "+tenant);
		MessagePublishUtil msgPubObj = null;
		JsonObject postResponseJson = null;
		msgPubObj = createMessagePublishUtil();
		postResponseJson = msgPubObj.HttpMethodsConnection(itemSelfGETURL);
		JsonArray jsonPlatformRoles = null;
		String platformID = "";
		String roleID = "";
		String platformRole = "";
		
		// Check if the user has admin role for the tenant. Only admins are allowed to save this configuration.
		JsonArray platformsJsonArray = postResponseJson.getJsonArray("platforms");
		for (JsonValue platformItem : platformsJsonArray) {
			platformID = ((JsonObject) platformItem).getString("id");
			platformRole = ((JsonObject) platformItem).getString("role");
			if("OnPremise".equalsIgnoreCase(platformID)){
				if ("admin".equals(platformRole.trim())) {
					jsonPlatformRoles = ((JsonObject) platformItem).getJsonArray("roles");
				}
			}
			else
			{
				if(tenant.trim().equalsIgnoreCase(platformID.trim())){
					if ("admin".equals(platformRole.trim())) {
						jsonPlatformRoles = ((JsonObject) platformItem).getJsonArray("roles");
					}
				}
				isMatchingTenantFound = true;
			}
		}

		if (jsonPlatformRoles != null) {
			// the admin must also hold the PFI role
			for (JsonValue roleVal : jsonPlatformRoles) {
				roleID = ((JsonObject) roleVal).getString("id");
				if ("PFI".equalsIgnoreCase(roleID)) {
					LOGGER.info("User is authorized for this action.");
					long endTime = System.currentTimeMillis();
					long executionTime = endTime - startTime;
					LOGGER.info("isAuthForSave() took : " + executionTime + " ms ");
					authFrSave = "true";
					break;
				}
			}
		}

		if(isMatchingTenantFound) {
			authFrSave = authFrSave + "||true";
		} else {
			authFrSave = authFrSave + "||false";
		}
		
		return authFrSave;
	}
	
	
	
    /**
	 * return a Json response from the passed connection URL
	 * (Used for roles REST call)
	 * @param connectionURL
	 * @return JsonObject
	 */
	public JsonObject HttpMethodsConnection(String connectionURL) throws Exception
	{	
		InputStream is = null;
		HttpURLConnection connection = null;
		BufferedReader br = null;
		JsonObject postResponseJson = null;
		
		
		URL serviceUrl = new URL(connectionURL);
		if (!isTrustedHost(serviceUrl))
			throw new Exception("The roles service host is not trusted : " + serviceUrl.getHost());
	    CookieManager manager = new CookieManager();  
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);  
		CookieHandler.setDefault(manager);
		HttpURLConnection.setFollowRedirects(false);
		connection = (HttpURLConnection) serviceUrl.openConnection();
		LOGGER.info("MyApps role fetch service URL : connection established.");

	    connection.setRequestMethod("GET"); 
	    connection.setReadTimeout(15000);
		
		int responseCode = connection.getResponseCode();
		LOGGER.info("Received status : "+responseCode);
		try {
			is = connection.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			JsonReaderFactory jsonReaderFactory = Json.createReaderFactory(null);
			JsonReader jsonReader = jsonReaderFactory.createReader(br);
			postResponseJson = jsonReader.readObject();
			LOGGER.info("Received status JSON : "+postResponseJson);
		} catch (Exception ex) {
			throw new Exception("Error reading response from roles web service." + ex.getMessage(), ex);
		}
		finally
		{
			if (br != null)
				br.close();
			if (connection != null) {
				connection.disconnect();
				LOGGER.info("MyApps role fetch service URL : connection closed.");
			}
		}
		return postResponseJson;
	}

	/**
	 * Checks that the URL names one of the hosts of the system property evp.trustedHosts (comma
	 * separated): the roles and callback services that may be called with the user's tickets.
	 * @param url
	 * @return boolean
	 */
	public static boolean isTrustedHost(URL url) {
		for (String trusted : System.getProperty("evp.trustedHosts", "").split(",")) {
			if (!trusted.trim().isEmpty() && trusted.trim().equalsIgnoreCase(url.getHost()))
				return true;
		}
		return false;
	}
	
	/**
     * Loads properties from a file.
     *
     * @return Properties loaded from the file
     */
    public Properties loadPropertiesFromFile(String filePath) {
    	Properties props = new Properties();
    	
    	try {
				File file = new File(filePath);
				try (FileReader reader = new FileReader(file)) {
					props.load(reader);
				}
				LOGGER.info("Properties loaded from file.");
			} catch (Exception e) {
				LOGGER.error("An exception occured while loading properties from file : "+e.getMessage());
			}
    	
    	return props;
	}
    
    /**
     * Loads properties from a page.
     *
     * @param pageName to load
     * @return Properties loaded from the page
     */
    public Properties loadPropertiesFromPage(Context context,String pageName) {
    	System.out.println("Loading properties from: " + pageName);

        Properties props = new Properties();
        try {
            String configContent = MqlUtil.mqlCommand(context, "print page $1 select content", pageName);
            try (BufferedReader reader = new BufferedReader(new StringReader(configContent))) {
                props.load(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return props;
    }
    
    /**
     * It initiates instance of mql method util class. NOT A SINGLETON. 
     * Nobody should directly creates new instances of mql util class
     * everyone should use this method to achieve that
     * @return returns new instance of MqlUtil class.
     */
    public MqlUtil  createMQLUtilObj(){
    	return new MqlUtil();
    }
    
    /**
     * It initiates instance of Message pBulish method util class. NOT A SINGLETON. 
     * Nobody should directly creates new instances of MessagePublishUtil class
     * everyone should use this method to achieve that
     * @return returns new instance of MessagePublishUtil class.
     */
    public MessagePublishUtil createMessagePublishUtil() {
 	   return new MessagePublishUtil();
    }
    
    private static String isCloudEnv = null;
    /**
     * Checks if the EP is hosted on cloud
     * 
     * @param context
     * @return boolean
     */
	public static boolean isCloud(Context context){
		boolean retVal = false;
		if(isCloudEnv ==null) {
			try {
				String isCloud = context.getCustomData("isCloud");
				LOGGER.info("Inside isCloud() --isCloud : " + isCloud);
				if ("true".equalsIgnoreCase(isCloud)) {
					retVal = true;
				} else {
					LOGGER.info("Inside isCloud() ELSE--retVal : " + retVal);
					String tenant = MqlUtil.mqlCommand(context, "print context select $1 dump", "tenant");
					tenant = tenant.trim();
					File credFile = new File("/usr/local/MatrixRMI/linux_a64/code/command/credInfo.txt");
					if (credFile.exists() && tenant != null && !"".equalsIgnoreCase(tenant.trim())) {
						retVal = true;
					}
					LOGGER.info("Inside isCloud() ELSE--file exists : " + credFile.exists() + "----retVal--->" + retVal);
					context.setCustomData("isCloud", String.valueOf(retVal));
				}
			} catch (Exception exe) {
				LOGGER.error("Could not check whether the EP is hosted on cloud. Message : " + exe.getMessage());
				return retVal;
			}
			isCloudEnv = String.valueOf(retVal);
		} else {
			retVal = Boolean.parseBoolean(isCloudEnv);
		}
		LOGGER.info("Inside isCloud() --FINAL RETURN : "+retVal);
		return retVal;
	}
}
