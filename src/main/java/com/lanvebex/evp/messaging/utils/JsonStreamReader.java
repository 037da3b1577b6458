/*
 * Parses one JSON object from a string when constructed and reads its string members by key, with
 * null for absent keys.
 */
package com.lanvebex.evp.messaging.utils;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class JsonStreamReader {

	JsonObject json_;

	public JsonStreamReader(String jsonString)
	{
		JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
		
		// readObject fails with a JsonException when the text is not a single JSON object, such as
		// an empty body.
		json_ = jsonReader.readObject();
	}
	
	public String getString(String key)
	{
		String str = null;
		
		if (containsKey(key))
			str = json_.getString(key);
		
		return str;
	}
	
	public boolean containsKey(String key)
	{
		return json_.containsKey(key);
	}
}
