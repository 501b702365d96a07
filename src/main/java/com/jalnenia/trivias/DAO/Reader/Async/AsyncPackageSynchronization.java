/*
 * Runs DatabaseSyncDAO's package-definition request off the UI thread, then drops the context. It
 * reports nothing to any caller, and its result is always an empty string.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Reader.Database.DatabaseSyncDAO;

public class AsyncPackageSynchronization extends AsyncTask<String, Void, String>
{

	Context appContext;
	
	public AsyncPackageSynchronization( Context mAppContext )
	{
		this.appContext = mAppContext;
	}

	@Override
	protected String doInBackground( String... string )
	{
		DatabaseSyncDAO dataSync = DatabaseSyncDAO.getInstance( appContext );

		dataSync.requestGetPackagesDBDefinition( appContext );

		return "";

	}

	@Override
	protected void onPostExecute( String errorMessage )
	{
		this.appContext = null;
	}

}
