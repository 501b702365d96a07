/*
 * Downloads one image from a URL on a background thread, decodes it into a Bitmap and stores it at
 * a given position in the list held by ImagesDAO, then tells a listener on the UI thread whether
 * it worked. Failures inside downloadImage only set the error flag, and doInBackground turns that
 * flag into a response code that onPostExecute passes to the failure callback.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.Utils.Reachability;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class asynchronously downloads an image.
 */
public class AsyncDownloadImage extends AsyncTask<String, Void, String>
{
	
	boolean error;
	AsyncDownloadImageListener listener;
	/**
	 * Never reassigned, so a failed download reports this empty code.
	 */
	String errorCode = "";
	Context appContext;
	
	/**
	 * This class asynchronously downloads an image.
	 * 
	 * @param listener The listener for the class.
	 * @param ctx Needed to check connectivity.
	 */
	public AsyncDownloadImage(AsyncDownloadImageListener listener, Context ctx)
	{
		this.listener = listener;
		error = false;
		appContext = ctx;
	}
	
	@Override
	protected String doInBackground(String... userData) 
	{
		error = false;
		
		String responseCode = "";
		try
		{
			// userData holds the image URL and the index where the bitmap is stored
			if (Reachability.isOnline(appContext) && (userData.length == 2))
			{
				downloadImage(userData[0], userData[1]);
				
				if (error)
				{
					responseCode = errorCode;
				}
			}
			else
			{
				error = true;
				// 00_0008 is reported when offline or when the arguments are not exactly a URL and
				// an index.
				responseCode = "00_0008";
			}
		}
		catch(IOException e)
		{
			// Exceptions that downloadImage does not handle, such as a non-numeric index or one
			// outside the list, end here and make the result null.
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
		
		return responseCode;
	}
	
	@Override
	protected void onPostExecute(String responseCode) 
	{
		// A failure passes the code from doInBackground, which is null when an exception reached
		// it.
		if (listener != null)
		{
			if (!error)
			{
				listener.onSuccessfulExecuteDownloadImage();
			}
			else
			{	
				listener.onFailureExecuteDownloadImage(responseCode);
			}
			
			appContext = null;
		}
	}

	private void downloadImage(String imageURL, String index) throws IOException, Exception
	{
		URL url;
		try 
		{
			url = new URL(imageURL);
			InputStream content = (InputStream)url.getContent();
			// decodeStream returns null for data it cannot decode; that null is stored and the
			// error flag stays false.
			Bitmap bitmap = BitmapFactory.decodeStream(content);
			content.close();
			// set replaces an existing entry, so the list must already hold at least index+1
			// items; for example, index "3" needs four entries.
			ImagesDAO.getInstance(null).getImagesReceived().set(Integer.valueOf(index), bitmap);
		} 
		catch (MalformedURLException e)
		{
			error = true;
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			error = true;
			e.printStackTrace();
		}
	}
	
	public interface AsyncDownloadImageListener
	{
		public void onSuccessfulExecuteDownloadImage();
		
		public void onFailureExecuteDownloadImage(String errorCode);
	}

}
