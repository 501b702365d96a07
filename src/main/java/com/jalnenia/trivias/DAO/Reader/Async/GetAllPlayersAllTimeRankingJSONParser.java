/*
 * Loads the all-time ranking of all players from a JSON reply into RankingDAO and returns 0 on
 * success or 1 on failure. readFeed stores the user's all-time position and points when present.
 * It then empties the all-time ranking list held by RankingDAO and refills it with one
 * RankingPlayerInfo per array element, in the order the server sent them. parse maps any exception
 * to 1.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.RankingPlayerInfo;
import com.jalnenia.trivias.DAO.Reader.Backend.RankingDAO;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetAllPlayersAllTimeRankingJSONParser {	  
	
	public int parse(String jsonString, Context mContext) throws XmlPullParserException, IOException {
		// Starts at 1 so that an exception from readFeed, such as a missing "response" object,
		// reports failure.
		int result = 1;
		
        try {  		
			result = readFeed(jsonString, mContext);
        } catch (Exception e) {
        	// Any parsing failure keeps the error result
        }  
        
        return result;
	}
	
	private int readFeed(String jsonString, Context mContext) throws JSONException {
	    int result = 0;
	    JSONObject rankingInfoJSON;
	    JSONTokener json = new JSONTokener(jsonString);
		JSONObject mainJSON = new JSONObject(json);				
		JSONObject responseJSON = mainJSON.getJSONObject("response");
		
		if(responseJSON.has("allPlayersAllTimeUserRanking")) {
        	int rankingPosition = responseJSON.getInt("allPlayersAllTimeUserRanking");
        	RankingDAO.getInstance(null).setAllPlayersAllTimeUserPosition(rankingPosition);
	    }
		
		// Writes the same all-time points field that the friends all-time parser also sets.
		if(responseJSON.has("allTimeUserPoints")) {
        	int userPoints = responseJSON.getInt("allTimeUserPoints");
        	RankingDAO.getInstance(null).setAllTimeUserPoints(userPoints);
	    }
		
	    try{
		    JSONArray rankingInfoJSONArray = responseJSON.getJSONArray("allPlayersAllTimeRanking");
		    ArrayList<RankingPlayerInfo> rankingInfo = RankingDAO.getInstance(null).getAllPlayersAllTimeRanking();
		    // The list is cleared in place, so anyone holding it sees the new contents. If an
		    // element throws partway through, the list is left holding only the entries read
		    // before it.
		    rankingInfo.clear();
		    
		    for(int i=0;i<rankingInfoJSONArray.length();i++){
		    	rankingInfoJSON = rankingInfoJSONArray.getJSONObject(i);				    		
				
				if(rankingInfoJSON != null) {
					// Missing or JSON-null fields fall back to an empty name, a score of 0 and an
					// empty user id. For example, {"name":"X","totalPoints":null} gives ("X", 0,
					// "").
					String playerName = "";
					int playerScore = 0;
					String userId = "";
					
					if(rankingInfoJSON.has("name") && !rankingInfoJSON.isNull("name")) {
						playerName = rankingInfoJSON.getString("name");
					}
					
					if(rankingInfoJSON.has("totalPoints") && !rankingInfoJSON.isNull("totalPoints")) {
						playerScore = rankingInfoJSON.getInt("totalPoints");
					}
					
					if(rankingInfoJSON.has("userId") && !rankingInfoJSON.isNull("userId")) {
						userId = rankingInfoJSON.getString("userId");
					}

					RankingPlayerInfo rankingPlayerInfo = new RankingPlayerInfo(playerName, playerScore, userId);
					rankingInfo.add(rankingPlayerInfo);
				}
	        }
		    
		    result = 0;
	    }
		catch(JSONException e){
			e.printStackTrace();  
			// A missing "allPlayersAllTimeRanking" array or a malformed element ends here with 1.
			// The position and points stored above remain.
			result = 1;
		}
		return result;
	}
}
