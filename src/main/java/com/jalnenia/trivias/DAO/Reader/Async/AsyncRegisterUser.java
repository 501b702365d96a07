/*
 * Registers a user with a backend over HTTPS on a background thread, then reports the outcome to a
 * listener on the UI thread. doInBackground checks connectivity and that exactly one user was
 * passed. It then calls registerUser, which builds form parameters, opens the connection through
 * RequestHandler and reads the error code from the response. The error flag and errorCode fields
 * carry the outcome from the worker thread to onPostExecute, which picks the success or failure
 * callback.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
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
 *	Asynchronous task whose aim is to transfer the Trivial user to the backend of the application.
 *	It must receive two parameters: an instance of a AsyncRegisterUserListener and a Context.
 */
public class AsyncRegisterUser extends AsyncTask<UserASTrivial, Void, String> {
	
	/**
	 * Called from onPostExecute; the failure callback receives the value returned by
	 * doInBackground, which can be empty or null.
	 */
	public interface AsyncRegisterUserListener{
		public void onSuccessfulExecuteUserRegister();
		public void onFailureExecuteUserRegister(String errorMessage, Context context);
	}
	/**
	 * Written by doInBackground and registerUser and read only in onPostExecute, where it alone
	 * decides which callback runs.
	 */
	boolean error;
	/**
	 * Set only when the reply is HTTP 200 but lacks "00_0000"; it stays empty for network or HTTP
	 * failures.
	 */
	String errorCode = "";
	AsyncRegisterUserListener listener;
	Context appContext;
	
	public AsyncRegisterUser(AsyncRegisterUserListener listener, Context ctx) {
		this.listener = listener;
		this.error = false;
		this.appContext = ctx;
	}
	
	@Override
	protected String doInBackground(UserASTrivial... user) {
		String errorCodeToSend = "";
		error = false;
		try {
			// Being offline and a wrong argument count (for example zero or two users) both give
			// "00_0008" without sending any request.
			if(!Reachability.isOnline(appContext) || user.length!=1){
				error = true;
				errorCodeToSend = "00_0008";
			}else{
				registerUser(user[0]);
				// registerUser catches its own exceptions and reports failure only through the
				// flag, so errorCodeToSend stays empty when no backend code was read.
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
		// Reached only after an exception, so the failure callback gets null.
		return null;
	}


	@Override
	protected void onPostExecute(String errorMessage) {
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteUserRegister();
			else
				listener.onFailureExecuteUserRegister(errorMessage, appContext);
			
			// Clears the context reference once the callback has run; the listener reference is
			// kept.
			appContext = null;
			}
	}
	
	private void registerUser(UserASTrivial user) throws IOException, Exception{
		
		/*
		 * 	Transfers the user to the backend.
		 */
		InputStream in = null;
		String METHOD_URL= "https://backend.example:8443/TriviAS_Server/RegisterUser";
		try{
			/*
			 * 	Initializes the list used for the attributes and performs the request.
			 * 	This request transfers the Trivial user to the backend database.
			 */
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("userId", user.getIdUser()));
			parameters.add(new BasicNameValuePair("name", user.getIdUser()));
			parameters.add(new BasicNameValuePair("userLang", user.getUserLang()));
			parameters.add(new BasicNameValuePair("timeZone", user.getTimeZone()));
			parameters.add(new BasicNameValuePair("deviceId", user.getDeviceId()));
			String encryptedUserPass = SecurityUtils.encrypt(user.getPassword());
			parameters.add(new BasicNameValuePair("password", encryptedUserPass));
			parameters.add(new BasicNameValuePair("email", user.getEmail()));
			parameters.add(new BasicNameValuePair("country", user.getCountry()));
			parameters.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(user.getIdUser()+"TOKEN_SALT_PLACEHOLDER")));
			parameters.add(new BasicNameValuePair("isAndroidUser", String.valueOf(true))); 
			HttpsURLConnection conn = RequestHandler.getConnection(METHOD_URL, parameters);
			// A null connection counts as a failure with no error code.
			if(conn == null){
				error = true;
				return;
			}
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
				error = false;
				in = new BufferedInputStream(conn.getInputStream());
				
				String response = StringUtils.convertStreamToString(in);
				String errorCode = ErrorHandler.getErrorCode(response);
				// The check uses contains, so any returned code that includes "00_0000" counts as
				// success.
				if(!errorCode.contains("00_0000")){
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
			// The stream is opened only on the HTTP 200 path, so it is closed only there.
			if(in != null)
				in.close();
		}
	}
}
