/*
 * Reports a package bought by the current user to the backend on a background thread, then tells a
 * listener on the UI thread whether the server accepted it. Along with the user id and token it
 * sends the package id, its coin price and the coins still pending in GoodsDAO. doInBackground
 * checks only the argument count, addUserPurchasedPackage builds the request and reads the reply,
 * and the error flag and errorMessage field decide in onPostExecute which callback runs. Each
 * instance runs once, as with any AsyncTask.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.Utils.ErrorHandler;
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
 * This class asynchronously saves a package that has been bought by the user.
 */
public class AsyncAddUserPurchasedPackage extends AsyncTask<Package, Void, Integer>
{
	
	/**
	 * Set by every failure path; onPostExecute reads this flag instead of the returned Integer.
	 */
	boolean error;
	AsyncAddUserPurchasedPackageListener listener;
	Context appContext;
	/**
	 * Null when the task fails before any reply is read, so the failure callback can receive null.
	 */
	String errorMessage;
	
	/**
	 * This class asynchronously saves a package that has been bought by the user.
	 * 
	 * @param listener The listener for the class.
	 * @param ctx Needed to read the current user id and the pending coins.
	 */
	public AsyncAddUserPurchasedPackage(AsyncAddUserPurchasedPackageListener listener, Context ctx)
	{
		this.listener = listener;
		error = false;
		appContext = ctx;
	}
	
	@Override
	protected Integer doInBackground(Package... userData) 
	{
		error = false;
		
		int operationSuccessful;
		try
		{
			// Only a single Package is accepted, and no connectivity check is made before the
			// request is attempted.
			if (userData.length == 1)
			{
				operationSuccessful = addUserPurchasedPackage(userData[0]);
			}
			else
			{
				operationSuccessful = 1;
				error = true;
			}
		}
		catch(IOException e)
		{
			// Exceptions inside addUserPurchasedPackage are caught there, so these handlers mainly
			// see a failure to close the stream in its finally block; the result is then null.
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
				listener.onSuccessfulAddUserPurchasedPackage();
			}
			else
			{
				listener.onFailureAddUserPurchasedPackage(errorMessage, appContext);
			}
			
			appContext = null;
		}
	}

	/**
	 * Returns 0 when the server accepts the purchase and 1 on any handled failure, setting error
	 * and errorMessage to match.
	 */
	private int addUserPurchasedPackage(Package packageFile) throws IOException, Exception
	{
		InputStream in = null;
	    
	    try 
	    {
			String urlString = "https://backend.example:8443/TriviAS_Server/AddUserPurchasedPackage";
			
			String userId = UserDAO.getInstance(null).getCurrentUserId(appContext);
			
			// The token is the MD5 of the user id followed by a fixed suffix.
			String securityTokenId = SecurityUtils.getMD5(userId + "SECURITY_TOKEN_SALT");
			
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
	        urlParams.add(new BasicNameValuePair("userId", userId));
	        urlParams.add(new BasicNameValuePair("securityTokenId", securityTokenId));
	        urlParams.add(new BasicNameValuePair("packageId", packageFile.getPackageId()));
	        // The coin price is sent as its String.valueOf text.
	        urlParams.add(new BasicNameValuePair("priceInCoins", String.valueOf(packageFile.getPriceInCoins())));
	        // Pending coins are read from GoodsDAO at request time and sent with the purchase;
	        // this needs appContext, which is still set because onPostExecute has not run yet.
	        int pendingToAddCoins = GoodsDAO.getInstance(appContext).getPendingToAddCoins();
	        urlParams.add(new BasicNameValuePair("pendingToAddCoins", String.valueOf(pendingToAddCoins)));
			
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
			
			// A non-200 reply stores the whole raw body as the message, while a 200 reply with a
			// failing code stores only the extracted code.
			if (error)
			{
				errorMessage = server_response;
				return 1;
			}
			
			// Success needs status 200 and an extracted code containing 00_0000; any other code
			// returns 1 even with status 200.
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
	
	public interface AsyncAddUserPurchasedPackageListener
	{
		public void onSuccessfulAddUserPurchasedPackage();
		
		public void onFailureAddUserPurchasedPackage(String error_code, Context ctx);
	}

}
