/*
 * Fetches the games for a user id from the game server on a background thread and hands either the
 * parsed list or an error to a listener on the UI thread. doInBackground checks connectivity and
 * the argument count, then getAllGames posts the request, reads the body and parses it. Both
 * methods report failure through the shared error flag and errorMessage field, which onPostExecute
 * reads afterwards to pick the callback.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.Utils.ErrorHandler;
import com.jalnenia.trivias.Utils.Reachability;
import com.jalnenia.trivias.Utils.RequestHandler;
import com.jalnenia.trivias.Utils.SecurityUtils;
import com.jalnenia.trivias.Utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncGetAllGames extends AsyncTask<String, Void, ArrayList<Game>>{
	
	/**
	 * Called from onPostExecute, one method per run, and only when a listener was supplied.
	 */
	public interface AsyncGetAllGamesListener{
		public void onSuccessfulExecuteGetAllGames(ArrayList<Game> games);
		public void onFailureExecuteGetAllGames(String errorMessage, Context context);
	}
	
	AsyncGetAllGamesListener listener;
	boolean error;
	String errorMessage;
	Context appContext;

	public AsyncGetAllGames(AsyncGetAllGamesListener listener, Context appContext) {
		this.listener = listener;
		this.error = false;
		this.appContext = appContext;
	}
	
	@Override
	protected ArrayList<Game> doInBackground(String... params) {
		ArrayList<Game> games = null;
		// Being offline or passing other than one argument also fails, but leaves errorMessage
		// unset, so the failure callback then receives null.
		error = false;
		try {
			if(Reachability.isOnline(appContext) && params.length == 1)
				games = getAllGames(params[0]);
			else
				error = true;
		}catch (IOException e) {
			e.printStackTrace();
			error = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}
		return games;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Game> result) {
		// Runs on the UI thread after doInBackground; the context reference is cleared only when a
		// listener exists.
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteGetAllGames(result);
			else
				listener.onFailureExecuteGetAllGames(errorMessage, appContext);
			appContext = null;
		}
	}
	
	private ArrayList<Game> getAllGames(String userId) throws IOException, Exception {
		InputStream input = null;
		ArrayList<Game> games = null;
		try {
			HttpsURLConnection httpsCon = null;
			String result = "";
			
			//1. Set url
			String getAllGamesURL = "https://game-server.example:8443/TriviAS_Server/GetAllGames";
			
			//2. Build parameters
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userId", userId));
			// The token is the MD5 hash of the user id followed by a fixed suffix string.
			pairs.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId + "YOUR_SERVER_SECRET")));
			
			//3. Get response
			httpsCon = RequestHandler.getConnection(getAllGamesURL, pairs);
			
			if(httpsCon != null){
				
				if (httpsCon.getResponseCode() == HttpsURLConnection.HTTP_OK) { // OK
					error = false;
	                input = new BufferedInputStream(
	                        httpsCon.getInputStream());
					result = StringUtils.convertStreamToString(input);
				
					//4. Check if error(s) ocurred
					String errorCode = ErrorHandler.getErrorCode(result);
					// This is a substring test, so any returned code that includes the success
					// code is accepted.
					if(errorCode.contains("00_0000")){ //Successful read result
						
						//5. Get all games available in JSON format
						GetAllGamesJSONParser parser = new GetAllGamesJSONParser();
						games = parser.parse(result, appContext);
						// A parser that returns null counts as a failure, and errorMessage keeps
						// its previous value.
						error = games == null;
					}else{
						error = true;
						errorMessage = errorCode;
					}
	            } else { 
	            	// For a non-200 status the error stream is read and its raw body is passed to
	            	// the listener as the message.
	            	error = true;
	                input = new BufferedInputStream(
	                        httpsCon.getErrorStream());
					result = StringUtils.convertStreamToString(input);
					errorMessage = result;
	            }
			}else{ 
				// A missing connection fails without setting a message.
				error = true;
			}
			
		}catch (Exception e) {
			// Exceptions are absorbed here, so the caller's catch blocks only see an IOException
			// thrown when the stream is closed in finally.
			error = true;
			e.printStackTrace();
		}finally{
			if(input != null)
				input.close();
		}
		return games;
	}

}
