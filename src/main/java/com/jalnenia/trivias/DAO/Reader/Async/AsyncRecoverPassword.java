/*
 * Asks the backend to start password recovery for one email address on a background thread and
 * notifies a listener on the UI thread. recoverPassword sends the email with a fixed user id of
 * "ADMIN" and a token derived from it, because no user has to be signed in. The int result is 1
 * for failure and 0 for success, but onPostExecute looks only at the error flag. errorMessage
 * carries either the body of a non-200 response or the backend's error code.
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

public class AsyncRecoverPassword extends AsyncTask<String, Void, Integer>
{

	/**
	 * Stays null when the connection could not be made or an exception was thrown, so the failure
	 * callback may receive null.
	 */
	String errorMessage;

	AsyncRecoverPasswordListener listener;

	boolean error;
	
	Context appContext;

	public AsyncRecoverPassword( AsyncRecoverPasswordListener mListener, Context mAppContext )
	{
		this.listener = mListener;

		this.error = false;
		
		this.appContext = mAppContext;
	}

	@Override
	protected Integer doInBackground( String... email )
	{
		Integer result = null;

		error = false;

		try
		{
			// Offline or a wrong argument count yields failure code 1 with no message.
			if ( Reachability.isOnline( this.appContext ) && email.length == 1 )
			{
				result = this.recoverPassword( email[0] );
			} else
			{
				this.error = true;
				result = 1;
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
			error = true;
		} catch ( Exception e )
		{

			e.printStackTrace();
			error = true;
		}

		return result;
	}

	@Override
	protected void onPostExecute( Integer id )
	{
		if ( listener != null )
		{
			if ( !error )
			{
				listener.onSuccessfulExecuteRecoverPassword();
			} else
			{
				listener.onFailureExecuteRecoverPassword( errorMessage,
						this.appContext );
			}
			
			this.appContext = null;
		}

	}

	private int recoverPassword( String email ) throws IOException, Exception
	{
		int result = 1;
		InputStream is = null;
		try
		{

			String url = "https://backend.example:8443/app/" + "RecoverPassword";

			UserDAO.getInstance( null ).getCurrentUserId( this.appContext );

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request is authenticated as the fixed "ADMIN" id, not the current user, so its
			// token is the MD5 of "ADMIN" followed by the fixed string.
			nameValuePairs.add( new BasicNameValuePair( "userId", "ADMIN" ) );

			String tokenId = SecurityUtils
					.getMD5( "ADMIN"
							+ "YOUR_TOKEN_SALT" );
			nameValuePairs.add( new BasicNameValuePair( "securityTokenId",
					tokenId ) );
			nameValuePairs.add( new BasicNameValuePair( "email", email ) );

			HttpsURLConnection connection = RequestHandler
					.getConnection( url, nameValuePairs );
			if ( connection == null )
			{
				error = true;
				return result;
			}

			int responseCode = connection.getResponseCode();

			// On a non-200 status the error stream's body becomes the message passed to the
			// listener, and the method returns 1.
			if ( responseCode == HttpsURLConnection.HTTP_OK )
			{
				error = false;
				is = new BufferedInputStream( connection.getInputStream() );
			} else
			{
				error = true;
				is = new BufferedInputStream( connection.getErrorStream() );

				this.errorMessage = StringUtils.convertStreamToString( is );
				return result;

			}

			String sMessage = StringUtils.convertStreamToString( is );
			String errorCode = ErrorHandler.getErrorCode( sMessage );

			// Recovery is reported as done only when the returned code contains "00_0000"; the
			// body is not parsed any further.
			if ( errorCode.contains( "00_0000" ) )
			{
				result = 0;
			} else
			{
				error = true;
				this.errorMessage = errorCode;
			}

		} catch ( Exception e )
		{
			error = true;
			e.printStackTrace();
		} finally
		{
			if ( is != null )
			{
				// Closes the stream of either branch; a failing close propagates and marks the
				// task failed.
				is.close();
			}
		}

		return result;
	}

	public interface AsyncRecoverPasswordListener
	{

		public void onSuccessfulExecuteRecoverPassword();

		public void onFailureExecuteRecoverPassword( String errorCode, Context appContext  );
	}

}
