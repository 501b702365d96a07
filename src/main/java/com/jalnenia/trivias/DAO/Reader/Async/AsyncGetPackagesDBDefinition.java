/*
 * Fetches the package database definition from the questions-management server on a background
 * thread and passes the parsed JSONObject to a listener on the main thread. No input arguments are
 * read, so the task needs only a connection. getPackagesDBDefinition posts a token-only request,
 * parses a successful body with GetPackagesDBDefinitionJSONParser and records failures in the
 * error flag and errorMessage field. onPostExecute reads both fields to call either the success or
 * the failure callback.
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

public class AsyncGetPackagesDBDefinition extends AsyncTask<String, Void, JSONObject> {

    AsyncGetPackagesDBDefinitionListener listener;
    boolean error;
    /**
     * Null unless the server answered: it holds the error code from a 200 body that reports a
     * failure, or the error-stream text for a non-200 status.
     */
    String errorMessage;
    Context appContext;

    public interface AsyncGetPackagesDBDefinitionListener {
        void onSuccessfulExecuteGetPackagesDBDefinition(JSONObject packagesDBDefinition, Context appContext);
        void onFailureExecuteGetPackagesDBDefinition(String errorCode, Context appContext);
    }

    public AsyncGetPackagesDBDefinition(AsyncGetPackagesDBDefinitionListener listener, Context appContext) {
        this.listener = listener;
        this.error = false;
        this.appContext = appContext;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Remains null on any failure; only a parsed success fills it.
        JSONObject packagesDBDefinition = null;
        error = false;
        try {
            if (Reachability.isOnline(appContext)) {
                    // The execute arguments are never inspected, so any passed are ignored.
                    packagesDBDefinition = getPackagesDBDefinition();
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
        return packagesDBDefinition;
    }

    @Override
    protected void onPostExecute(JSONObject packagesDBDefinition) {
        if (listener != null) {
            if (!error) {
                listener.onSuccessfulExecuteGetPackagesDBDefinition(packagesDBDefinition, appContext);
            } else {
                listener.onFailureExecuteGetPackagesDBDefinition(errorMessage, appContext);
            }
            // Only cleared when a listener was present.
            this.appContext = null;
        }
    }

    private JSONObject getPackagesDBDefinition() throws IOException, Exception {
        JSONObject packagesDBDefinition = null;
        InputStream in = null;
        try {
            String BASE_URL = "https://api.example:8443/TriviAS_Questions_Management/GetPackagesDBDefinition";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The only parameter is an MD5 token of the fixed string; nothing identifies the user.
            params.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5("SECURITY_SALT_PLACEHOLDER")));
            HttpsURLConnection con = RequestHandler.getConnection(BASE_URL, params);
            if (con != null) {
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    error = false;
                    in = new BufferedInputStream(con.getInputStream());
                    String response = StringUtils.convertStreamToString(in);
                    String errorCode = ErrorHandler.getErrorCode(response);
                    // A contains test, so any code string including the success marker is treated
                    // as success.
                    if (errorCode.contains("00_0000")) {
                        GetPackagesDBDefinitionJSONParser getPackagesDBDefinitionJSONParser = new GetPackagesDBDefinitionJSONParser();
                        packagesDBDefinition = getPackagesDBDefinitionJSONParser.parse(response);
                    } else {
                        error = true;
                        errorMessage = errorCode;
                    }
                } else {
                    error = true;
                    in = new BufferedInputStream(con.getErrorStream());
                    // The error body becomes the failure message, and because in now points at
                    // this stream, the finally block closes it.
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
        return packagesDBDefinition;
    }

}
