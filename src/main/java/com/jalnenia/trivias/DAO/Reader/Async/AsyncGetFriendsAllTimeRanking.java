/*
 * Fetches the all-time ranking for a set of friends from the server on a background thread, then
 * reports the outcome to a listener on the main thread. doInBackground checks connectivity and the
 * argument count before calling getFriendsAllTimeRanking. That method posts the request and passes
 * a successful body to GetFriendsAllTimeRankingJSONParser together with the context, so no ranking
 * data comes back through the task. The error flag and errorCode field are set during the request,
 * and doInBackground and onPostExecute read them to choose the failure code and the callback.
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

public class AsyncGetFriendsAllTimeRanking extends AsyncTask<String, Void, String> {
	
	AsyncGetFriendsAllTimeRankingListener listener;
	/**
	 * Written on the worker thread and read in onPostExecute to choose between the two callbacks;
	 * doInBackground resets it first, so each run starts from false.
	 */
	boolean error;
	/**
	 * Set only when a 200 response carries a non-success error code. A bad HTTP status, a null
	 * connection or a caught exception leave it empty, so the failure callback then receives an
	 * empty string.
	 */
	String errorCode = "";
	Context appContext;
	
	public interface AsyncGetFriendsAllTimeRankingListener {
        void onSuccessfulExecuteGetFriendsAllTimeRanking();
        void onFailureExecuteGetFriendsAllTimeRanking(String errorCode, Context appContext);
    }
	
	public AsyncGetFriendsAllTimeRanking(AsyncGetFriendsAllTimeRankingListener listener, Context appContext) {
		this.listener = listener;
		this.error = false;
		this.appContext = appContext;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Stays null if an exception escapes getFriendsAllTimeRanking, and null is then the code
		// given to the failure callback.
		String errorCode = null;
		error = false;
		try {
			if (Reachability.isOnline(appContext)) {
                // Exactly one argument, the friend ids, is accepted; zero or several fail with the
                // same code as being offline.
                if (params.length == 1) {
                    getFriendsAllTimeRanking(params[0]);
                    if (error) {
                        errorCode = this.errorCode;
                    } else {
                        errorCode = "";
                    }
                } else {
                    error = true;
                    errorCode = "00_0008";
                }
            } else {
                error = true;
                errorCode = "00_0008";
            }
		} catch (IOException e) {
			e.printStackTrace();
            error = true;
		} catch (Exception e) {
			e.printStackTrace();
            error = true;
		}
		return errorCode;
	}
	
	@Override
	protected void onPostExecute(String errorCode) {
        if (listener != null) {
            if (!error) {
                listener.onSuccessfulExecuteGetFriendsAllTimeRanking();
            } else {
                listener.onFailureExecuteGetFriendsAllTimeRanking(errorCode, appContext);
            }
            // The context is dropped only when a listener exists; with no listener the task keeps
            // its reference.
            this.appContext = null;
        }
    }
	
	/**
	 * Sends the current user's id, an MD5 token built from that id plus a fixed suffix, and the
	 * friend ids. Exceptions inside are caught here and set error, so only a failure while closing
	 * the stream reaches doInBackground.
	 */
	private void getFriendsAllTimeRanking(String friendIds) throws IOException, Exception {
		InputStream in = null;
		try {
			String BASE_URL = "https://api.example:8443/TriviAS_Server/GetFriendsAllTimeRanking";
			String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("userId", userId));
            params.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId + "SECURITY_SALT_PLACEHOLDER")));
            params.add(new BasicNameValuePair("friendIds", friendIds));
			HttpsURLConnection con = RequestHandler.getConnection(BASE_URL, params);
            if (con != null) {
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    error = false;
                    in = new BufferedInputStream(con.getInputStream());
                    String response = StringUtils.convertStreamToString(in);
                    String errorCode = ErrorHandler.getErrorCode(response);
                    // A contains test, so any returned code string that includes the success
                    // marker counts as success.
                    if (errorCode.contains("00_0000")) {
                        GetFriendsAllTimeRankingJSONParser getFriendsAllTimeRankingJSONParser = new GetFriendsAllTimeRankingJSONParser();
                        getFriendsAllTimeRankingJSONParser.parse(response, appContext);
                    } else {
                        error = true;
                        this.errorCode = errorCode;
                    }
                } else {
                    error = true;
                }
            } else {
                error = true;
            }
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
}
