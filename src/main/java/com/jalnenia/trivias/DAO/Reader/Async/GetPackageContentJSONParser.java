/*
 * Parses a JSON string and returns its top-level "response" object, or null when the text is not
 * valid JSON or lacks that object. Nothing is stored elsewhere.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetPackageContentJSONParser {	  
	
	public JSONObject parse(String jsonString) throws XmlPullParserException, IOException {
		JSONObject result = null;
		
        try {
        	result = readFeed(jsonString);
        } catch (Exception e) {
        	// Any parsing failure yields null
        }  
        
        return result;
	}
	
	private JSONObject readFeed(String jsonString) throws JSONException {
	    JSONTokener json = new JSONTokener(jsonString);
		JSONObject mainJSON = new JSONObject(json);				
		// getJSONObject throws when the key is missing or is not an object, and parse turns that
		// into null.
		JSONObject responseJSON = mainJSON.getJSONObject("response");
	    
	    return responseJSON;
	}
}
