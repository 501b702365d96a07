/*
 * Asks the backend to delete one game of the current user on a background thread, then tells a
 * listener on the UI thread whether the server accepted it. doInBackground checks connectivity and
 * that exactly one game id was given, and deleteGame sends the user id, a token and the game id
 * and reads the reply. The error flag and errorMessage field carry the outcome to onPostExecute,
 * which picks the callback from the flag alone. Each instance can be executed once, as with any
 * AsyncTask.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class asynchronously deletes a game of the user on the server.
 */
public class AsyncDeleteGame extends AsyncTask<String, Void, Integer>
{
	
	/**
	 * Set by every failure path; onPostExecute reads this flag, not the returned Integer.
	 */
	boolean error;
	AsyncDeleteGameListener listener;
	Context appContext;
	/**
	 * Null when the task fails before a reply is read, so the failure callback can receive null.
	 */
	String errorMessage;
	
	/**
	 * This class asynchronously deletes a game of the user on the server.
	 * 
	 * @param listener The listener for the class.
	 * @param ctx Needed to check connectivity and to read the current user id.
	 */
	public AsyncDeleteGame(AsyncDeleteGameListener listener, Context ctx)
	{
		this.listener = listener;
		error = false;
		appContext = ctx;
	}
	
	@Override
	protected Integer doInBackground(String... userData) 
	{
		// Cleared before any work; every later failure path sets it again.
		error = false;
		
		int operationSuccessful;
		try
		{
			// With no connection or any argument count other than one, the server is not contacted
			// and the result is 1.
			if (Reachability.isOnline(appContext) && (userData.length == 1))
			{
				operationSuccessful = deleteGame(userData[0]);
			}
			else
			{
				operationSuccessful = 1;
				error = true;
			}
		}
		catch(IOException e)
		{
			// deleteGame handles its own exceptions, so these handlers mainly see an IOException
			// from closing the stream in its finally block; the result is then null.
			e.printStackTrace();
			error = true;
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error = true;
			return null;
		}
		
		return operationSuccessful;
	}
	
	@Override
	protected void onPostExecute(Integer operationSuccessful) 
	{
		// The Integer argument is ignored, and appContext is released only when a listener exists.
		if (listener != null)
		{
			if (!error)
			{
				listener.onSuccessfulExecuteDeleteGame();
			}
			else
			{
				listener.onFailureExecuteDeleteGame(errorMessage, appContext);
			}
			
			appContext = null;
		}
	}

	/**
	 * Returns 0 when the server confirms the deletion and 1 on any handled failure.
	 */
	private int deleteGame(String gameId) throws IOException, Exception
	{
		InputStream in = null;
	    
	    try 
	    {
			String urlString = "https://backend.example:8443/TriviAS_Server/DeleteGame";
			
			// The same context is passed both to getInstance and to getCurrentUserId.
			String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);
			
			// The token is the MD5 of the user id followed by a fixed suffix.
			String securityTokenId = SecurityUtils.getMD5(userId + "SECURITY_TOKEN_SALT");
			
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
	        urlParams.add(new BasicNameValuePair("userId", userId));
	        urlParams.add(new BasicNameValuePair("securityTokenId", securityTokenId));
	        urlParams.add(new BasicNameValuePair("gameId", gameId));
			
			HttpsURLConnection urlConnection = RequestHandler.getConnection(urlString, urlParams);
			// A null connection fails without a server message, leaving errorMessage unset.
			if (urlConnection == null)
			{
				error = true;
				return 1;
			}
			
	    	// Any status other than 200 reads the error stream, and the flag set here chooses the
	    	// branch below.
	    	if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		error = false;
	    		in = new BufferedInputStream(urlConnection.getInputStream());
	    	}
	    	else
	    	{
	    		error = true;
	    		in = new BufferedInputStream(urlConnection.getErrorStream());
	    	}
			
			String server_response = StringUtils.convertStreamToString(in);
			
			// A non-200 reply stores the whole raw body as the message, whereas a 200 reply with a
			// failing code stores only the extracted code.
			if (error)
			{
				errorMessage = server_response;
				return 1;
			}
			
			// Only a 200 reply whose extracted code contains 00_0000 counts as deleted; any other
			// code returns 1.
			if (ErrorHandler.getErrorCode(server_response).contains("00_0000"))
	    	{	
				return 0;
	    	}
			else
			{
				error = true;
				errorMessage = ErrorHandler.getErrorCode(server_response);
				return 1;
			}
	    		
	    } 
	    catch (Exception e) 
	    {
	    	error = true;
	    	e.printStackTrace();
	    	return 1;
	    }
	    finally 
	    {
	        // The stream is closed on every path once opened; a close failure escapes to
	        // doInBackground.
	        if(in != null)
	        {
	            in.close();
	        }
	    }
	}
	
	public interface AsyncDeleteGameListener
	{
		public void onSuccessfulExecuteDeleteGame();
		
		public void onFailureExecuteDeleteGame(String error_code, Context ctx);
	}

}
