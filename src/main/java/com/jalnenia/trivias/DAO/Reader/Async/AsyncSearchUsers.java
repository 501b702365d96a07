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
 *	Asynchronous task whose aim is to search for users in the backend.
 *	It is executed with two parameters: the search id and the ids of the current opponents.
 *	In order to create an instance of this task it is necessary to provide two parameters:
 *	an instance of a AsyncSearchUsersListener and a Context.
 */
public class AsyncSearchUsers extends AsyncTask<String, Void, String> {

	public interface AsyncSearchUsersListener{
		public void onSuccessfulExecuteSearchUsers();
		public void onFailureExecuteSearchUsers(String errorMessage, Context context);
	}
	boolean error;
	String errorCode = "";
	AsyncSearchUsersListener listener;
	Context appContext;
	
	public AsyncSearchUsers(AsyncSearchUsersListener listener, Context ctx) {
		this.listener = listener;
		this.error = false;
		this.appContext = ctx;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String errorCodeToSend = "";
		error = false;
		try {
			if(!Reachability.isOnline(appContext) || params.length!=2){
				error = true;
				errorCodeToSend = "00_0008";
			}else{
				searchUsers(params[0], params[1]);
				if(error){
					errorCodeToSend = errorCode;
				}
			}
			return errorCodeToSend;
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
	protected void onPostExecute(String errorMessage) {
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteSearchUsers();
			else
				listener.onFailureExecuteSearchUsers(errorMessage, appContext);
			
			appContext = null;
			}
	}
	
	private void searchUsers(String idToSearch, String currentOpponentsIds) throws IOException, Exception{
		
		/*
		 * 	Requests the matching users from the backend.
		 */
		InputStream in = null;
		String METHOD_URL= "https://backend.example:8443/TriviAS_Server/SearchUsers";

		try{
			/*
			 * 	First, the current user ID is obtained.
			 */
			String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);
			/*
			 * 	Initializes the list used for the attributes and performs the request.
			 */
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("userId", userId));
			parameters.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId+"TOKEN_SALT_PLACEHOLDER")));
			parameters.add(new BasicNameValuePair("searchId", idToSearch));
			parameters.add(new BasicNameValuePair("currentOpponentsIds", currentOpponentsIds));
			HttpsURLConnection conn = RequestHandler.getConnection(METHOD_URL, parameters);
			if(conn == null){
				error = true;
				return;
			}
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
				error = false;
				in = new BufferedInputStream(conn.getInputStream());
				
				String response = StringUtils.convertStreamToString(in);
				String errorCode = ErrorHandler.getErrorCode(response);
				if(errorCode.contains("00_0000")){
					/*
					 * 	The users received from the backend are parsed.
					 */
					SearchUsersJSONParser jsonParser = new SearchUsersJSONParser();
					jsonParser.parse(response, appContext);
				}else{
					this.error = true;
					this.errorCode = errorCode;
				}
			}else{
				this.error = true;
			}
		} catch (Exception e) {
			this.error = true;
			e.printStackTrace();
		}finally{
			if(in != null)
				in.close();
		}
	}
}
