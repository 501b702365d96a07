/*
 * Asks the backend for a random opponent on a background thread and reports the outcome to a
 * listener on the UI thread. doInBackground checks connectivity and that exactly one argument was
 * passed. It then calls getRandomPlayer, which posts the user id, a security token and the current
 * opponents' ids over HTTPS and hands a successful body to GetRandomPlayerJSONParser. The error
 * flag and errorCode field are written during the background work and read afterwards by
 * onPostExecute to pick the callback.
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

public class AsyncGetRandomPlayer extends AsyncTask<String, Void, String>
{
	/**
	 * Holds the backend code only when the response reports something other than success;
	 * connection, HTTP-status and parse failures leave it empty.
	 */
	String errorCode = "";
	
	AsyncGetRandomPlayerListener listener;

	boolean error;
	
	Context appContext;

	public AsyncGetRandomPlayer( AsyncGetRandomPlayerListener mListener, Context mAppContext )
	{
		this.listener = mListener;

		this.error = false;
		
		this.appContext = mAppContext;
	}

	@Override
	protected String doInBackground( String... opponentsIds )
	{
		String result = null;
		error = false;

		try
		{
			// Exactly one argument is required, a single string holding all current opponent ids;
			// none or several arguments fall into the offline branch.
			if ( Reachability.isOnline( appContext ) && opponentsIds.length == 1 )
			{
				this.getRandomPlayer( opponentsIds[0] );
				if ( error )
				{
					result = errorCode;
				} else
				{
					result = "";
				}

			} else
			{
				this.error = true;
				result = "00_0008";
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

		// Null when an exception escaped getRandomPlayer, so the failure callback then receives
		// null instead of a code.
		return result;
	}

	@Override
	protected void onPostExecute( String errorMessage )
	{
		if ( listener != null )
		{
			if ( !error )
			{
				listener.onSuccessfulExecuteGetRandomPlayer();

			} else
			{
				listener.onFailureExecuteGetRandomPlayer( errorMessage,
						appContext );
			}
			
			// Released after the callback so the finished task no longer holds the context; a null
			// listener skips this.
			this.appContext = null;

		}

	}

	private void getRandomPlayer( String opponentsIds ) throws IOException, Exception
	{
		InputStream is = null;

		try
		{

			String url = "https://backend.example:8443/app/"
					+ "GetRandomPlayer";

			String userId = null;

			userId = UserDAO.getInstance( appContext ).getCurrentUserId( appContext );

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "userId", userId ) );

			// The token is the MD5 of the user id followed by a fixed string, the same scheme
			// every request in this package uses.
			String tokenId = SecurityUtils
					.getMD5( userId
							+ "YOUR_TOKEN_SALT" );
			nameValuePairs.add( new BasicNameValuePair( "securityTokenId",
					tokenId ) );
			nameValuePairs.add( new BasicNameValuePair( "currentOpponentsIds",
					opponentsIds ) );

			HttpsURLConnection connection = RequestHandler
					.getConnection( url, nameValuePairs );
			if ( connection == null )
			{
				error = true;
				return;
			}

			int responseCode = connection.getResponseCode();

			if ( responseCode == HttpsURLConnection.HTTP_OK )
			{
				error = false;
				is = new BufferedInputStream( connection.getInputStream() );
			} else
			{
				// A non-200 status fails without setting errorCode, so the listener gets an empty
				// string.
				error = true;
				return;
			}

			String sMessage = StringUtils.convertStreamToString( is );
			// This local shadows the field, which is why the failure branch assigns this.errorCode
			// explicitly.
			String errorCode = ErrorHandler.getErrorCode( sMessage );

			if ( errorCode.contains( "00_0000" ) )
			{
				GetRandomPlayerJSONParser parser = new GetRandomPlayerJSONParser();
				// The parser's result must be exactly zero for success; any other value sets the
				// error flag.
				error = parser.parse( sMessage, appContext ) != 0;
			} else
			{
				error = true;
				this.errorCode = errorCode;
			}

		} catch ( Exception e )
		{
			error = true;
			e.printStackTrace();
		} finally
		{
			if ( is != null )
			{
				// Runs even on early returns; an IOException from close propagates to
				// doInBackground, which marks the task failed.
				is.close();
			}
		}

	}

	public interface AsyncGetRandomPlayerListener
	{
		public void onSuccessfulExecuteGetRandomPlayer( );

		public void onFailureExecuteGetRandomPlayer( String errorCode,
				Context appContext );
	}

}
