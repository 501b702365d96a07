/*
 * Turns the games response into a list of Game objects and stores side data in singletons along
 * the way. readFeed unwraps the top-level "response" object. It saves the remaining week time into
 * GameDAO and the week points into GoodsDAO when those keys are present. It then builds one Game
 * per element of "gamesArray" and records in GameDAO whether a tournament resume came with the
 * reply. parse turns any exception into null, so callers get either a list or null.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.GameTournamentResume;
import com.jalnenia.trivias.DAO.Model.Backend.WeekTime;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetAllGamesJSONParser {	  
	
	public ArrayList<Game> parse(String jsonString, Context mContext) throws XmlPullParserException, IOException {
		// Stays null when readFeed throws, for example when the text is not JSON or lacks a
		// "response" object.
		ArrayList<Game> result = null;
		
        try {
        	result = readFeed(jsonString, mContext);
        } catch (Exception e) {
        	// Any parsing failure yields null
        }
        
        return result;
	}
	
	private ArrayList<Game> readFeed(String jsonString, Context mContext) throws JSONException {
	    ArrayList<Game> entries = new ArrayList<Game>();  
	    JSONObject gameJSON;
	    Game currentGame = null;
	    
	    JSONTokener json = new JSONTokener(jsonString);
		JSONObject mainJSON = new JSONObject(json);				
		JSONObject responseJSON = mainJSON.getJSONObject("response");
	    
	    // Both keys are optional; when one is absent, the stored week time or points keep their
	    // previous values.
	    if(responseJSON.has("timeRemaining")) {
        	long timeRemaining = responseJSON.getLong("timeRemaining");
        	WeekTime currentWeekTime = new WeekTime();
        	// The server sends the remaining time in seconds, and WeekTime takes it as a count of
        	// seconds.
        	currentWeekTime.updateWithSeconds(timeRemaining);
        	GameDAO.getInstance(mContext).setWeekTime(currentWeekTime);
	    }
	    
	    if(responseJSON.has("userWeekPoints")) {
        	int userPoints = responseJSON.getInt("userWeekPoints");
        	GoodsDAO.getInstance(mContext).setUserPoints(userPoints);
	    }
	    
	    try{
		    JSONArray gamesJSON = responseJSON.getJSONArray("gamesArray");  
		
		    // Elements keep the server's order; an empty array gives an empty list, not null.
		    for(int i=0;i<gamesJSON.length();i++){
		    	gameJSON = gamesJSON.getJSONObject(i);				    		
				
				if(gameJSON!=null) {
					currentGame = new Game(gameJSON, mContext);
					entries.add(currentGame);
				}
	        }
	    	
		    // Check if week summary is available
		    if(responseJSON.has("tournamentResume") && !responseJSON.isNull("tournamentResume")) {
				JSONObject tournamentResumeJSON = responseJSON.getJSONObject("tournamentResume");
				GameDAO.getInstance(null).setWeekSummaryAvailable(true);
				GameTournamentResume gameTournamentResume = new GameTournamentResume(tournamentResumeJSON);
				GameDAO.getInstance(null).setGameTournamentResume(gameTournamentResume);
		    } else {
		    	// The flag is set to false when the key is absent or JSON null, so a resume from
		    	// an earlier reply is not reported as available.
		    	GameDAO.getInstance(null).setWeekSummaryAvailable(false);
		    }
		   
	    }
		catch(JSONException e){
			e.printStackTrace();  
			// A missing "gamesArray" or a bad element discards the whole list, and the caller gets
			// null. The week time and points stored above are not rolled back.
			entries = null;
		}
	    
	    return entries;
	}
}
