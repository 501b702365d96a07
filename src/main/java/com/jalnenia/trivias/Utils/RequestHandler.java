package com.jalnenia.trivias.Utils;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

/**
 * Peticiones al servidor: a url-encoded form POST over HTTPS. When the Java system property
 * "trivias.server" is set (e.g. "https://localhost:8443"), the request goes to that base with the
 * URL's own path and query; otherwise to the URL as written.
 */
public class RequestHandler {

	/**
	 * Sends the pairs (a null value is sent empty) and returns the connection for the caller to
	 * read the response code and body; null when it cannot connect.
	 */
	public static HttpsURLConnection getConnection(String url, List<NameValuePair> params) {
		try {
			URL target = new URL(url);
			String server = System.getProperty("trivias.server");
			if (server != null && server.length() != 0) {
				target = new URL(server + target.getFile());
			}

			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() != 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				if (pair.getValue() != null) {
					body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}

			HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			return connection;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
