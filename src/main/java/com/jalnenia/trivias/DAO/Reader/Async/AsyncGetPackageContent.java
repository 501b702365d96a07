/*
 * Downloads the content of one question package by id on a background thread and hands the parsed
 * JSONObject to a listener on the main thread. doInBackground checks connectivity and that exactly
 * one id was given. getPackageContent then posts the request and runs GetPackageContentJSONParser
 * on a successful body. onPostExecute chooses the callback from the shared error flag, and failure
 * details travel in the errorMessage field rather than in the return value.
 */
package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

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
import org.json.JSONObject;

public class AsyncGetPackageContent extends AsyncTask<String, Void, JSONObject> {

    AsyncGetPackageContentListener listener;
    boolean error;
    /**
     * Stays null when offline, with a wrong argument count or after a caught exception. It holds
     * the server's error code for a 200 response that reports a failure, and the error-stream text
     * for a non-200 status.
     */
    String errorMessage;
    Context appContext;

    public interface AsyncGetPackageContentListener {
        void onSuccessfulExecuteGetPackageContent(JSONObject packageContent, Context appContext);
        void onFailureExecuteGetPackageContent(String errorCode, Context appContext);
    }

    public AsyncGetPackageContent(AsyncGetPackageContentListener listener, Context appContext) {
        this.listener = listener;
        this.error = false;
        this.appContext = appContext;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Null on every failure path; on success it is whatever the parser returned, passed on to
        // the success callback.
        JSONObject packageContent = null;
        error = false;
        try {
            if (Reachability.isOnline(appContext)) {
                // The single argument is the package id; any other count fails without a message.
                if (params.length == 1) {
                    packageContent = getPackageContent(params[0]);
                } else {
                    error = true;
                }
            } else {
                error = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        return packageContent;
    }

    @Override
    protected void onPostExecute(JSONObject packageContent) {
        if (listener != null) {
            if (!error) {
                listener.onSuccessfulExecuteGetPackageContent(packageContent, appContext);
            } else {
                listener.onFailureExecuteGetPackageContent(errorMessage, appContext);
            }
            // The context is released only when a listener exists, after the callback has received
            // it.
            this.appContext = null;
        }
    }

    private JSONObject getPackageContent(String packageId) throws IOException, Exception {
        JSONObject packageContent = null;
        InputStream in = null;
        try {
            String BASE_URL = "https://api.example:8443/TriviAS_Questions_Management/GetPackageContent";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("packageId", packageId));
            // Unlike the ranking requests, the token is an MD5 of the fixed string alone, with no
            // user id mixed in.
            params.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5("SECURITY_SALT_PLACEHOLDER")));
            HttpsURLConnection con = RequestHandler.getConnection(BASE_URL, params);
            if (con != null) {
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    error = false;
                    in = new BufferedInputStream(con.getInputStream());
                    String response = StringUtils.convertStreamToString(in);
                    String errorCode = ErrorHandler.getErrorCode(response);
                    // Success is a substring test on the returned code; anything else keeps the
                    // code as the failure message.
                    if (errorCode.contains("00_0000")) {
                        GetPackageContentJSONParser getPackageContentJSONParser = new GetPackageContentJSONParser();
                        packageContent = getPackageContentJSONParser.parse(response);
                    } else {
                        error = true;
                        errorMessage = errorCode;
                    }
                } else {
                    error = true;
                    in = new BufferedInputStream(con.getErrorStream());
                    // Assigning the error stream to in lets the finally block close it. Any
                    // exception while reading it is caught below and only sets the error flag.
                    errorMessage = StringUtils.convertStreamToString(in);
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
        // Returns null whenever the parser was not reached.
        return packageContent;
    }

}
