/*
 * A local HTTPS server is started with the key in stubs/server/localhost.p12, and trivias.server
 * is pointed at it. The test then checks what RequestHandler.getConnection sends and what it
 * returns when nothing is listening. The handler records the method and URI, the content type and
 * the body, which are compared once the server has stopped.
 */
package com.jalnenia.trivias.Utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;

public class RequestHandlerTest {

	@After
	public void clearServer() {
		// System properties are shared by the whole JVM, so this keeps the local address from
		// reaching other tests.
		System.clearProperty("trivias.server");
	}

	@Test
	public void postsTheFormToTheServerSetAndGivesNullWhenItCannotConnect() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only the server side needs a key; null trust managers and random source leave the
		// defaults.
		ssl.init(kmf.getKeyManagers(), null, null);

		final String[] seen = new String[3];
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
			seen[2] = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			// A length of -1 means no response body.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("trivias.server", "https://localhost:" + server.getAddress().getPort());
		List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("userId", "Ana López"),
				new BasicNameValuePair("deviceId", null), new BasicNameValuePair("q1", "¿a&b=c?"));
		try {
			// The request reaches the local server even though this URL names another host and
			// port. The assertions below show that only the path and query are kept.
			HttpsURLConnection connection = RequestHandler.getConnection("https://backend.example:8443/app/LoginUser?v=2", pairs);
			assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
		} finally {
			server.stop(0);
		}
		assertEquals("POST /app/LoginUser?v=2", seen[0]);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", seen[1]);
		// Worked example: "Ana López" becomes Ana+L%C3%B3pez (space to +, ó as UTF-8 bytes C3 B3).
		// The null deviceId becomes empty. "¿a&b=c?" becomes %C2%BFa%26b%3Dc%3F.
		assertEquals("userId=Ana+L%C3%B3pez&deviceId=&q1=%C2%BFa%26b%3Dc%3F", seen[2]);

		int closedPort;
		// This borrows a free port and closes it at once, so a connection to it is expected to be
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("trivias.server", "https://localhost:" + closedPort);
		assertNull(RequestHandler.getConnection("https://backend.example:8443/app/LoginUser", pairs));
	}
}
