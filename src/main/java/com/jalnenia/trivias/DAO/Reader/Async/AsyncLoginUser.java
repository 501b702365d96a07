/*
 * Logs a user in against the backend on a background thread and hands the parsed user back to a
 * listener on the UI thread. loginUser sends the user id, the password passed through
 * SecurityUtils.encrypt and an MD5 token over HTTPS. A success response is turned into a
 * UserASTrivial by UserLoginJSONParser. The error flag and errorCode field, set during the
 * background work, decide in onPostExecute whether the success or failure callback runs.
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

public class AsyncLoginUser extends
		AsyncTask<UserASTrivial, Void, UserASTrivial>
{

	/**
	 * Set only when the backend answers with a non-success code; offline, connection and
	 * HTTP-status failures report an empty string.
	 */
	String errorCode = "";

	AsyncLoginUserListener listener;

	boolean error;
	
	Context appContext;

	public AsyncLoginUser( AsyncLoginUserListener mListener, Context mAppContext )
	{
		this.listener = mListener;

		this.error = false;
		
		this.appContext = mAppContext;
	}

	@Override
	protected UserASTrivial doInBackground( UserASTrivial... user )
	{
		UserASTrivial result = null;
		error = false;

		try
		{
			// Only the first of exactly one user is used; any other count is treated like being
			// offline.
			if ( Reachability.isOnline( this.appContext ) && user.length == 1 )
			{
				result = this.loginUser( user[0] );

			} else
			{
				this.error = true;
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
	protected void onPostExecute( UserASTrivial user )
	{
		if ( listener != null )
		{
			if ( !error )
			{
				// user is the parser's result; success requires it to be non-null.
				listener.onSuccessfulExecuteUserLogin( user, this.appContext );
			} else
			{
				listener.onFailureExecuteUserLogin( errorCode, this.appContext );
			}
			
			this.appContext = null;
		}

	}

	private UserASTrivial loginUser( UserASTrivial user ) throws IOException, Exception
	{
		UserASTrivial result = null;
		InputStream is = null;

		try
		{

			String url = "https://backend.example:8443/app/"
					+ "LoginUser";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( "userId", user
					.getIdUser() ) );
			// The plain password from the model is never put into the request; only its encrypted
			// form is.
			String password
					= SecurityUtils.encrypt( user.getPassword() );

			nameValuePairs.add( new BasicNameValuePair( "password", password ) );
			String tokenId = SecurityUtils
					.getMD5( user.getIdUser()
							+ "YOUR_TOKEN_SALT" );
			nameValuePairs.add( new BasicNameValuePair( "securityTokenId",
					tokenId ) );
			HttpsURLConnection connection = RequestHandler
					.getConnection( url, nameValuePairs );

			// A null connection ends early with a null result and no error code.
			if ( connection == null )
			{
				error = true;
				return result;
			}

			int responseCode = connection.getResponseCode();

			if ( responseCode == HttpsURLConnection.HTTP_OK )
			{
				error = false;
				is = new BufferedInputStream( connection.getInputStream() );
			} else
			{
				error = true;
				return result;
			}

			String sMessage = StringUtils.convertStreamToString( is );
			// Shadows the errorCode field, so the failure branch writes this.errorCode.
			String errorCode = ErrorHandler.getErrorCode( sMessage );

			// Containing "00_0000" counts as success, so a code string that merely includes it
			// also passes.
			if ( errorCode.contains( "00_0000" ) )
			{
				UserLoginJSONParser parser = new UserLoginJSONParser();
				result = parser.parse( sMessage );
				// A null parse result is treated as failure even though the backend reported
				// success.
				error = result == null;
			} else
			{
				this.errorCode = errorCode;
				error = true;
			}

		} catch ( Exception e )
		{
			error = true;
			e.printStackTrace();
		} finally
		{
			if ( is != null )
			{
				// An IOException thrown while closing reaches doInBackground and marks the login
				// failed.
				is.close();
			}
		}

		return result;
	}

	public interface AsyncLoginUserListener
	{
		public void onSuccessfulExecuteUserLogin( UserASTrivial user, Context appContext );

		public void onFailureExecuteUserLogin( String errorCode, Context appContext );
	}

}
