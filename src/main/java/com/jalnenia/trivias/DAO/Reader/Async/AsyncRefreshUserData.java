/*
 * Sends the user's profile and locally pending goods to the backend on a background thread and
 * reports back to a listener on the UI thread. refreshUserData builds the form from the
 * UserASTrivial fields, GoodsDAO's pending coins and wildcards and the push-registration id. On a
 * success code it lets RefreshUserDataJSONParser, built with the app context, apply the response.
 * Like the other tasks here, a shared error flag set during the background work decides which
 * callback onPostExecute calls. errorMessage holds either a non-200 body or the backend code.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.Utils.ErrorHandler;
import com.jalnenia.trivias.Utils.Reachability;
import com.jalnenia.trivias.Utils.RequestHandler;
import com.jalnenia.trivias.Utils.SecurityUtils;
import com.jalnenia.trivias.Utils.StringUtils;
import com.urbanairship.push.PushManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncRefreshUserData extends AsyncTask<UserASTrivial, Void, Integer>
{

	/**
	 * Null for connection, parse and exception failures, so the failure callback can receive null.
	 */
	String errorMessage;

	AsyncRefreshUserDataListener listener;

	boolean error;
	
	Context appContext;

	public AsyncRefreshUserData( AsyncRefreshUserDataListener mListener, Context mAppContext )
	{
		this.listener = mListener;

		this.error = false;
		
		this.appContext = mAppContext;
	}

	@Override
	protected Integer doInBackground( UserASTrivial... user )
	{
		Integer result = null;

		error = false;
		
		try
		{
			// Offline or any argument count other than one returns failure code 1 without a
			// message.
			if ( Reachability.isOnline( this.appContext ) && user.length == 1 )
			{
				result = this.refreshUserData( user[0] );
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
				listener.onSuccessfulExecuteRefreshUserData( this.appContext );
			} else
			{
				listener.onFailureExecuteRefreshUserData( errorMessage,
						this.appContext );
			}
			
			this.appContext = null;
		}

	}

	private int refreshUserData( UserASTrivial user ) throws IOException, Exception
	{
		int result = 1;
		InputStream is = null;
		try
		{

			String url = "https://backend.example:8443/app/"
					+ "RefreshUserData";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "userId", user
					.getIdUser() ) );
			String tokenId = SecurityUtils.getMD5( user.getIdUser()
					+ "YOUR_TOKEN_SALT" );
			nameValuePairs.add( new BasicNameValuePair( "securityTokenId",
					tokenId ) );

			nameValuePairs.add( new BasicNameValuePair( "name", user
					.getNameUser() ) );

			nameValuePairs.add( new BasicNameValuePair( "userLang", user
					.getUserLang() ) );

			nameValuePairs.add( new BasicNameValuePair( "timeZone", user
					.getTimeZone() ) );

			// deviceId is optional and left out of the request entirely when null, rather than
			// sent empty.
			if ( user.getDeviceId() != null )
			{
				nameValuePairs.add( new BasicNameValuePair( "deviceId", user
						.getDeviceId() ) );
			}

			// Read before the request and sent as decimal text, so 5 pending coins become "5";
			// this code does not clear them on success.
			int pendingToAddCoins = GoodsDAO.getInstance( appContext ).getPendingToAddCoins();
			int pendingToAddWildcards = GoodsDAO.getInstance( appContext ).getPendingToAddWildcards();

			nameValuePairs.add( new BasicNameValuePair( "pendingToAddCoins",
					String.valueOf( pendingToAddCoins ) ) );
			nameValuePairs
					.add( new BasicNameValuePair( "pendingToAddWildcards",
							String.valueOf( pendingToAddWildcards ) ) );
			// Always sends the literal "true".
			nameValuePairs
					.add( new BasicNameValuePair( "isAndroidUser",
							String.valueOf( true ) ) );

			// The push id is sent under malcomId only when it is non-null and non-empty.
			String malcomId = PushManager.shared().getAPID();

			if ( malcomId != null
					&& !malcomId.equalsIgnoreCase( "" ) )
			{
				nameValuePairs.add( new BasicNameValuePair( "malcomId",
						malcomId ) );
			}

			HttpsURLConnection connection = RequestHandler
					.getConnection( url, nameValuePairs );
			if ( connection == null )
			{
				error = true;
				return result;
			}

			int responseCode = connection.getResponseCode();

			// A non-200 status stores the error stream's body as errorMessage and returns 1.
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

			if ( errorCode.contains( "00_0000" ) )
			{
				RefreshUserDataJSONParser parser = new RefreshUserDataJSONParser(
						appContext );
				// Success requires both a "00_0000" code and a parser result of 0; any other parse
				// result keeps result at 1 and sets the error flag without a message.
				int parseResult = parser.parse( sMessage );
				if ( parseResult == 0 )
				{
					result = 0;
				} else
				{
					error = true;
				}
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
				// Runs on every path that opened a stream; an IOException from close reaches
				// doInBackground, which marks the refresh failed.
				is.close();
			}
		}

		return result;
	}

	public interface AsyncRefreshUserDataListener
	{
		public void onSuccessfulExecuteRefreshUserData( Context appContext );

		public void onFailureExecuteRefreshUserData( String errorCode, Context appContext  );
	}

}
