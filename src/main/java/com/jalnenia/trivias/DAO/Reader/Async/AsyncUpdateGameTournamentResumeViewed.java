/*
 * Tells the backend, off the UI thread, that the current user has viewed the tournament resume,
 * then reports the outcome to a listener on the UI thread. doInBackground checks connectivity and
 * then calls updateGameTournamentResumeViewed, which posts the user id and an MD5-derived token
 * and reads the reply body. The error flag and errorMessage fields carry the outcome from the
 * background step to onPostExecute. The Integer result is not read there, so the flag alone picks
 * which listener callback runs.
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

public class AsyncUpdateGameTournamentResumeViewed extends AsyncTask<String, Void, Integer> {
	AsyncUpdateGameTournamentResumeViewedListener listener;
	Context appContext;
	/**
	 * Written by doInBackground and the request method and read by onPostExecute, so every failure
	 * path must set it to true before returning.
	 */
	boolean error;
	String errorMessage;
	
	public AsyncUpdateGameTournamentResumeViewed(AsyncUpdateGameTournamentResumeViewedListener listener, Context ctx) {
		this.listener = listener;
		this.error = false;
		this.appContext = ctx;
	}
	
	@Override
	protected Integer doInBackground(String... userData) {
		// Cleared first so that only a failure from this run can select the failure callback.
		error = false;
		try {
			if(Reachability.isOnline(appContext)) {
				return updateGameTournamentResumeViewed();
			} else {
				// With no connection the request is skipped and failure is reported.
				error = true;
				return 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}
		
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground. On failure the listener gets errorMessage, which
	 * holds the server's error code or its raw error body, together with the context.
	 */
	protected void onPostExecute(Integer ret) {
		if(listener!=null) {
			if(!error) {
				listener.onSuccessfulExecuteUpdateGameTournamentResumeViewed();
			} else {
				listener.onFailureExecuteUpdateGameTournamentResumeViewed(errorMessage, appContext);
			}
			
			// Drops the context reference once the listener has been told, so the finished task
			// does not keep it reachable.
			appContext = null;
		}
	}
	
	private int updateGameTournamentResumeViewed() throws IOException, Exception {
		InputStream contentInputStream=null;	
        
        try {
    		String myurl = "https://trivia-backend.example:8443/TriviAS_Server/UpdateTournamentResumeViewed";
    		final String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("userId", userId));
    		// Security token: MD5 of the user id followed by a shared suffix
    		params.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId + "SECURITY_TOKEN_SUFFIX")));	
        
            // RequestHandler builds the connection from the URL and the parameters, and a null
            // connection counts as failure.
            HttpsURLConnection connection = RequestHandler.getConnection(myurl, params);
            if (connection == null) {
                error = true;
                return 1;
            }
            // Only HTTP 200 reads the normal body. Any other status reads the error stream, and
            // that whole text becomes errorMessage.
            if(connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            	error = false;
            	contentInputStream = new BufferedInputStream(connection.getInputStream());			
            } else {
            	error = true;
            	contentInputStream = new BufferedInputStream(connection.getErrorStream());
            }

            String contentStr = StringUtils.convertStreamToString(contentInputStream);
            
            if(!error) {
            	// A 200 reply still fails unless the error code parsed from the body contains
            	// "00_0000". When it fails, that code is stored as errorMessage.
            	if(((ErrorHandler.getErrorCode(contentStr)).contains("00_0000"))) {
            		return 0;
            	} else {
            		error = true;
            		errorMessage = ErrorHandler.getErrorCode(contentStr);
            		return 1;
            	}
			} else {
				errorMessage = contentStr;
			} 
			
        } catch (Exception e) {
        	error = true;
			e.printStackTrace();
			return 1;
        } finally{
        	// The finally block closes the stream on every exit, including the early returns
        	// inside the try.
        	if(contentInputStream!=null)
        		contentInputStream.close();
        }      
        
        return 1;
	}
	
	public interface AsyncUpdateGameTournamentResumeViewedListener 
	{
	    public void onSuccessfulExecuteUpdateGameTournamentResumeViewed();
	    public void onFailureExecuteUpdateGameTournamentResumeViewed(String errorMessage, Context ctx);
	}
	
}
