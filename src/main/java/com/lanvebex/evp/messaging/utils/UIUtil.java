/*
 * String helpers that treat the literal "null" as blank, pick the first entry of a comma-separated
 * language list, and read one query parameter from a URL.
 */
package com.lanvebex.evp.messaging.utils;

public final class UIUtil {
	public static boolean isNullOrEmpty(String str) {
		return (str == null) || (str.trim().length() == 0) || "null".equalsIgnoreCase(str);
	}

	public static boolean isNotNullAndNotEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	public static String getLanguage(String language) {
		String languageToReturn = "";
		String[] tokens = language.split(",");
		// Only the first comma-separated entry is kept, so "fr,en" gives "fr", while an empty
		// value or one starting with a comma gives "en".
		languageToReturn = tokens[0];
		if (isNullOrEmpty(languageToReturn)) {
			languageToReturn = "en";
		}
		return languageToReturn;
	}
	
	/**
	 * Returns the text after the first parameter named key up to the next "&", so "a?id=5&x=1" with
	 * "id" gives "5", and "a?myid=1&id=5" too.
	 */
	public static String getValueFromURL(String url, String key) throws Exception {
    	String result = null;

    	if (url.contains(key + "=")) {
    		String keyWithEqual = key + "=";
    		
    		int idx = url.indexOf(keyWithEqual);
    		// Skips matches not preceded by "?" or "&", so "myid=" is passed over; a match at
    		// index 0 is accepted as it stands.
    		while (idx > 0 && url.charAt(idx - 1) != '?' && url.charAt(idx - 1) != '&')
    			idx = url.indexOf(keyWithEqual, idx + 1);
    		if (idx < 0)
    			throw new Exception("Parameter not found in the URL");
    		result = url.substring(idx + key.length() + 1);
    		
    		if( result.contains("&")) {
    			String [] tokens = result.split("&");
    			result = tokens[0];
    		}
    		
    	} else {
    		throw new Exception("Parameter not found in the URL");
    	}

    	return result;
    }	
}
