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

/**
 * 
 *	Asynchronous task whose aim is to update a game resume in the backend, by marking it as viewed.
 *	In order to create an instance of this task it is necessary to provide two parameters:
 *	an instance of a AsyncUpdateGameResumeViewedListener and a Context.
 */
public class AsyncUpdateGameResumeViewed extends AsyncTask<String, Void, Integer> {

	public interface AsyncUpdateGameResumeViewedListener{
		public void onSuccessfulExecuteUpdateGameResumeViewed();
		public void onFailureExecuteUpdateGameResumeViewed(String errorMessage, Context context);
	}
	boolean error;
	String errorMessage;
	AsyncUpdateGameResumeViewedListener listener;
	Context appContext;
	
	public AsyncUpdateGameResumeViewed(AsyncUpdateGameResumeViewedListener listener, Context ctx) {
		this.listener = listener;
		this.error = false;
		this.appContext = ctx;
	}
	
	@Override
	protected Integer doInBackground(String... gameId) {
		error = false;
		try {
			int response = 1;
			if(!Reachability.isOnline(appContext) || gameId.length!=1){
				error = true;
			}else{
				response = updateGameResumeViewed(gameId[0]);
			}
			return response;
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}
		return null;
	}


	@Override
	protected void onPostExecute(Integer response) {
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteUpdateGameResumeViewed();
			else
				listener.onFailureExecuteUpdateGameResumeViewed(errorMessage, appContext);
			
			appContext = null;
			}
	}
	
	private int updateGameResumeViewed(String gameId) throws IOException, Exception{
		
		/*
		 * 	Transfers the game resume to the backend.
		 */
		InputStream in = null;
		String METHOD_URL= "https://backend.example:8443/TriviAS_Server/UpdateGameResumeViewed";

		try{
			/*
			 * First, the current user ID is obtained.
			 */
			String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);

			/*
			 * 	Initializes the list used for the attributes and performs the request.
			 * 	The game resume will be updated to be marked as viewed.
			 */
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("userId", userId));
			parameters.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId+"TOKEN_SALT_PLACEHOLDER")));
			parameters.add(new BasicNameValuePair("gameId", gameId));
			HttpsURLConnection conn = RequestHandler.getConnection(METHOD_URL, parameters);
			if(conn == null){
				error = true;
				return 1;
			}
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
				error = false;
				in = new BufferedInputStream(conn.getInputStream());
				
				String response = StringUtils.convertStreamToString(in);
				String errorCode = ErrorHandler.getErrorCode(response);
				if(errorCode.contains("00_0000")){
					this.error = false;
					return 0;	
				}else{
					this.error = true;
					this.errorMessage = errorCode;
				}
			}else{
				this.error = true;
				in = new BufferedInputStream(conn.getErrorStream());
				this.errorMessage = StringUtils.convertStreamToString(in);
			}
		} catch (Exception e) {
			this.error = true;
			e.printStackTrace();
		}finally{
			if(in != null)
				in.close();
		}
		return 1;
	}
}
