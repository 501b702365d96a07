/*
 * Replaces the searched-opponents list kept by UserDAO with the opponents found in a JSON reply,
 * and returns 0 on success or 1 on failure. readFeed clears that shared list and adds one Opponent
 * built from each element of the "opponents" array. parse maps any exception, including a missing
 * "response" object, to 1.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetFacebookContactsJSONParser {	  
	
	public int parse(String jsonString, Context mContext) throws XmlPullParserException, IOException {
		int ret = 1;
		
        try {  		
        	ret = readFeed(jsonString, mContext);
        } catch (Exception e) {
        	// Any parsing failure keeps the error result
        }
        
        return ret;      
	}
	
	private int readFeed(String jsonString, Context mContext) throws JSONException {
	    int ret = 0;
	    JSONObject friendInfoJSON;
	    
	    JSONTokener json = new JSONTokener(jsonString);
		JSONObject mainJSON = new JSONObject(json);				
		JSONObject jsonObject = mainJSON.getJSONObject("response");
	    
	    try{
		    JSONArray friendsInfoJSONArray = jsonObject.getJSONArray("opponents");
		    ArrayList<Opponent> searchedOpponents = UserDAO.getInstance(null).getSearchedOpponents();
		    // Emptied before parsing, so a failure partway through leaves only the opponents read
		    // so far.
		    searchedOpponents.clear();
		    
		    for(int i=0;i<friendsInfoJSONArray.length();i++){
		    	friendInfoJSON = friendsInfoJSONArray.getJSONObject(i);				    		
				
				if(friendInfoJSON != null) {
					// Each Opponent reads its own fields from the element; an exception thrown
					// there escapes this loop and makes parse return 1.
					Opponent opponent = new Opponent(friendInfoJSON);
					searchedOpponents.add(opponent);							
				}
	        }  	
		    
		    ret = 0;
	    }catch(JSONException e){
			e.printStackTrace();  
			// A missing "opponents" array lands here and leaves the list empty.
			ret = 1;
		}
		return ret;
	}
}
