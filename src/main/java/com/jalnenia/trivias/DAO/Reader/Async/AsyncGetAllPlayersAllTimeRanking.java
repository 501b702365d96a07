/*
 * Asks the game server for the all-time player ranking in the background, passes the response to a
 * JSON parser and tells a listener whether it worked. The user id comes from UserDAO for the
 * stored context, and the execute arguments are ignored. getAllPlayersAllTimeRanking records
 * failure in the error flag and the errorCode field. doInBackground turns these into its string
 * result, which onPostExecute gives to the failure callback. The success callback carries no data.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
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

public class AsyncGetAllPlayersAllTimeRanking extends AsyncTask<String, Void, String>{

	public interface AsyncGetAllPlayersAllTimeRankingListener{
		public void onSuccessfulExecuteGetAllPlayersAllTimeRanking();
		public void onFailureExecuteGetAllPlayersAllTimeRanking(String errorMessage, Context context);
	}
	
	AsyncGetAllPlayersAllTimeRankingListener listener;
	boolean error;
	String errorCode = "";
	Context appContext;

	public AsyncGetAllPlayersAllTimeRanking(AsyncGetAllPlayersAllTimeRankingListener listener, Context appContext) {
		this.listener = listener;
		this.error = false;
		this.appContext = appContext;
	}
	
	@Override
	protected String doInBackground(String... params) {
		error = false;
		String errorMessage = "";
		// When the device is offline this code is returned in place of one from the server.
		final String NO_INTERNET_ERROR = "00_0008";
		try {
			if(Reachability.isOnline(appContext)){
				getAllPlayersAllTimeRanking();
				// errorCode is still "" when the failure came from a non-200 status or a null
				// connection, so the listener then gets an empty string.
				if(error)
					errorMessage = errorCode;
			}else{
				error = true;
				errorMessage = NO_INTERNET_ERROR;
			}
		}catch (IOException e) {
			e.printStackTrace();
			error = true;
			// Reached only if closing the input stream throws, because the helper swallows its own
			// exceptions; the listener then receives null.
			errorMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			errorMessage = null;
		}
		return errorMessage;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread; the context is released only when a listener was set.
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteGetAllPlayersAllTimeRanking();
			else
				listener.onFailureExecuteGetAllPlayersAllTimeRanking(result, appContext);
			appContext = null;
		}
	}
	
	private void getAllPlayersAllTimeRanking() throws IOException, Exception {
		InputStream input = null;
		try {
			HttpsURLConnection httpsCon = null;
			String result = "";
			
			//1. Set url
			String getAllPlayersAllTimeRankingURL = "https://game-server.example:8443/TriviAS_Server/GetAllPlayersAllTimeRanking";
			
			UserDAO userDAO = UserDAO.getInstance(appContext);
			String userId = userDAO.getCurrentUserId(appContext);
			
			//2. Build parameters
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userId", userId));
			// The token is the MD5 hash of the current user id with a fixed suffix appended.
			pairs.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId + "YOUR_SERVER_SECRET")));
			
			//3. Get response
			httpsCon = RequestHandler.getConnection(getAllPlayersAllTimeRankingURL, pairs);
			
			if(httpsCon != null){
				
				// On a non-200 status input stays null, so the block that reads and parses the
				// body below is skipped.
				if (httpsCon.getResponseCode() == HttpsURLConnection.HTTP_OK) { // OK
					error = false;
	                input = new BufferedInputStream(
	                        httpsCon.getInputStream());
	            } else { 
	            	error = true;
	            }
				
				if(input != null){
					result = StringUtils.convertStreamToString(input);
					
					//4. Check if error(s) ocurred
					String errorCode = ErrorHandler.getErrorCode(result);
					// A substring match, so any returned code that contains the success code is
					// treated as success.
					if(errorCode.contains("00_0000")){ //Successful read result
						
						//5. Get all players all time ranking in JSON format
						GetAllPlayersAllTimeRankingJSONParser parser = new GetAllPlayersAllTimeRankingJSONParser();
						// The parser's return value is not checked; only an exception from it,
						// caught below, marks the call as failed.
						parser.parse(result, appContext);
					}else{
						error = true;
						// Written through this because the local errorCode above shadows the field
						// that doInBackground reads.
						this.errorCode = errorCode;
					}
				}
			}else{ 
				error = true;
			}
		}catch (Exception e) {
			error = true;
			e.printStackTrace();
		}finally{
			if(input != null)
				input.close();
		}
		return;
	}

}
