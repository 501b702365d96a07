/*
 * Stand-in for the game's server (outside code that cannot be had), written from the app's Async* tasks and
 * their parsers: it answers every endpoint by the last segment of its path, with {"errorCode", "response"},
 * plus the package pictures and the awards page it links to. HTTPS on localhost, with the self-signed
 * certificate stubs/server/localhost.p12 (password changeit). State lives in memory and comes from requests.
 * Start: GameServer.start(port), or `java server.GameServer PORT`; the app reaches it with
 * -Dtrivias.server=https://localhost:PORT. The week ends each Monday 00:00 UTC or when endWeek() is called.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	static final String[] PACKAGE_IDS = { "101", "102", "103" };
	static final String[] PACKAGE_NAMES = { "Sumas", "Restas", "Multiplicaciones" };
	static final int[] PACKAGE_PRICES = { 0, 0, 20 };
	static final int[] PACKAGE_COLOURS = { 0x2E7D32, 0x1565C0, 0xC62828 };
	static final int PICTURE_COLOUR = 0x9E9E9E;

	static class User {
		String id, name, email = "", password = "", deviceId = "", purchased = "";
		int coins, wildcards = 5, weekPoints, totalPoints;
		float expenses;
		JSONObject recap; // last week's recap until the user has seen it
	}

	/** A refused request: its code goes back as errorCode. */
	static class Refused extends Exception {
		Refused(String code) { super(code); }
	}

	static HttpsServer server;
	static String base;
	static Map<String, User> users;
	// Each game is kept as the JSON GetAllGames sends, plus "weekRounds" (rounds finished this week).
	static Map<String, JSONObject> games;
	static int nextGameId;
	static long weekEnd;
	static String lastWeekWinner;

	public static synchronized HttpsServer start(int port) throws Exception {
		users = new LinkedHashMap<String, User>();
		games = new LinkedHashMap<String, JSONObject>();
		nextGameId = 1;
		weekEnd = nextMonday();
		lastWeekWinner = "";
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// A package download opens 101 picture connections at once: a backlog above the default 50 takes them.
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 256);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GameServer::handle);
		server.start();
		base = "https://localhost:" + server.getAddress().getPort();
		return server;
	}

	/** Stops outside the class lock: stop waits for the dispatcher, which may be waiting for that lock in handle. */
	public static void stop() {
		HttpsServer running = server;
		server = null;
		if (running != null)
			running.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	static void handle(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		int status = HttpURLConnection.HTTP_OK;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			synchronized (GameServer.class) {
				if (path.startsWith("/images/")) {
					// Not "image/png": the JDK's URL.getContent() would then give an image producer, not the stream.
					type = "application/octet-stream";
					body = png(path);
				} else if (path.startsWith("/awards")) {
					type = "text/html; charset=utf-8";
					body = awardsPage(path.endsWith("/winner")).getBytes(StandardCharsets.UTF_8);
				} else {
					JSONObject reply = reply(path.substring(path.lastIndexOf('/') + 1), form(exchange));
					if (reply == null)
						status = HttpURLConnection.HTTP_NOT_FOUND;
					body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			out.write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The query and the url-encoded form body of a request. */
	static Map<String, String> form(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + text).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The envelope for one endpoint, or null for an unknown one. */
	static JSONObject reply(String endpoint, Map<String, String> p) throws Exception {
		if (System.currentTimeMillis() >= weekEnd)
			endWeek();
		JSONObject response = new JSONObject();
		try {
			if (value(p, "securityTokenId").isEmpty())
				throw new Refused("01_0006");
			if (endpoint.endsWith("Ranking"))
				ranking(endpoint, user(p), p, response);
			else if (!answer(endpoint, p, response))
				return null;
		} catch (Refused r) {
			return new JSONObject().put("errorCode", r.getMessage()).put("response", new JSONObject());
		}
		return new JSONObject().put("errorCode", "00_0000").put("response", response);
	}

	static boolean answer(String endpoint, Map<String, String> p, JSONObject r) throws Exception {
		switch (endpoint) {
		case "RegisterUser": {
			String id = need(p, "userId"), password = need(p, "password"), email = need(p, "email");
			if (users.containsKey(id))
				throw new Refused("01_0001");
			for (User other : users.values())
				if (other.email.equalsIgnoreCase(email))
					throw new Refused("01_0002");
			User u = add(id, value(p, "name").isEmpty() ? id : value(p, "name"));
			u.password = password;
			u.email = email;
			u.deviceId = value(p, "deviceId");
			return true;
		}
		case "LoginUser": {
			User u = user(p);
			if (!u.password.equals(value(p, "password")))
				throw new Refused("01_0004");
			r.put("userId", u.id).put("name", u.name).put("email", u.email).put("deviceId", u.deviceId);
			return true;
		}
		case "RecoverPassword": {
			String email = need(p, "email");
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(email))
					return true;
			throw new Refused("16_0003");
		}
		case "RefreshUserData": {
			String id = need(p, "userId");
			// A Facebook user's first call creates the account.
			User u = users.containsKey(id) ? users.get(id) : add(id, id);
			if (!value(p, "name").isEmpty())
				u.name = value(p, "name");
			if (!value(p, "deviceId").isEmpty())
				u.deviceId = value(p, "deviceId");
			u.coins += number(p, "pendingToAddCoins");
			u.wildcards += number(p, "pendingToAddWildcards");
			r.put("coinsAmount", u.coins).put("wildcardsAmount", u.wildcards).put("weekPoints", u.weekPoints)
					.put("purchasedPackages", u.purchased).put("awardUrl", base + "/awards")
					.put("awardWinnerUrl", u.id.equals(lastWeekWinner) ? base + "/awards/winner" : "");
			return true;
		}
		case "AddUserPurchasedPackage": {
			User u = user(p);
			int k = Arrays.asList(PACKAGE_IDS).indexOf(value(p, "packageId"));
			if (k < 0)
				throw new Refused("17_0005");
			if (Arrays.asList(u.purchased.split(",")).contains(PACKAGE_IDS[k]))
				throw new Refused("17_0002");
			int coins = u.coins + number(p, "pendingToAddCoins");
			if (coins < PACKAGE_PRICES[k])
				throw new Refused("17_0001");
			u.coins = coins - PACKAGE_PRICES[k];
			u.purchased += (u.purchased.isEmpty() ? "" : ",") + PACKAGE_IDS[k];
			return true;
		}
		case "AddUserInAppExpense": {
			User u = user(p);
			try {
				u.expenses += Float.parseFloat(value(p, "expense"));
			} catch (NumberFormatException e) {
				throw new Refused("01_0005");
			}
			return true;
		}
		case "GetAllGames": {
			User u = user(p);
			JSONArray list = new JSONArray();
			for (JSONObject g : games.values())
				if (plays(g, u.id))
					list.put(g);
			r.put("timeRemaining", (weekEnd - System.currentTimeMillis()) / 1000).put("userWeekPoints", u.weekPoints)
					.put("gamesArray", list);
			if (u.recap != null)
				r.put("tournamentResume", u.recap);
			return true;
		}
		case "UpdateGame":
			updateGame(user(p), p);
			return true;
		case "DeleteGame":
			games.remove(game(p, user(p)).getString("gameId"));
			return true;
		case "UpdateGameResumeViewed": {
			User u = user(p);
			JSONObject g = game(p, u);
			if (g.getString("playerToReadSummary").equals(u.id))
				g.put("playerToReadSummary", "");
			return true;
		}
		case "UpdateTournamentResumeViewed":
			user(p).recap = null;
			return true;
		case "GetRandomPlayer": {
			User u = user(p);
			Set<String> left = ids(value(p, "currentOpponentsIds"));
			left.add(u.id);
			List<User> candidates = new ArrayList<User>();
			for (User other : users.values())
				if (!left.contains(other.id))
					candidates.add(other);
			if (candidates.isEmpty())
				throw new Refused("14_0006");
			User chosen = candidates.get(new Random().nextInt(candidates.size()));
			r.put("randomPlayerUserId", chosen.id).put("randomPlayerName", chosen.name);
			return true;
		}
		case "SearchUsers": {
			User u = user(p);
			String text = need(p, "searchId").toLowerCase();
			Set<String> left = ids(value(p, "currentOpponentsIds"));
			left.add(u.id);
			JSONArray found = new JSONArray();
			for (User other : users.values())
				if (!left.contains(other.id)
						&& (other.name.toLowerCase().contains(text) || other.id.toLowerCase().contains(text)))
					found.put(opponent(other));
			r.put("opponents", found);
			return true;
		}
		case "GetFacebookContacts": {
			user(p);
			JSONArray found = new JSONArray();
			for (String id : ids(value(p, "facebookIds")))
				if (users.containsKey(id))
					found.put(opponent(users.get(id)));
			r.put("opponents", found);
			return true;
		}
		case "GetPackagesDBDefinition": {
			JSONArray info = new JSONArray();
			for (int k = 0; k < PACKAGE_IDS.length; k++) {
				String id = PACKAGE_IDS[k];
				info.put(new JSONObject().put("packageId", id).put("version", "1.0").put("priceInCoins", PACKAGE_PRICES[k])
						.put("defaultPackage", k == 0).put("iconId", "icon" + id)
						.put("iconURL", base + "/images/" + id + "/icon" + id + ".png").put("name", PACKAGE_NAMES[k]));
			}
			r.put("version", "1").put("date", "20250101")
					.put("packagesByLanguage", new JSONObject().put("es", new JSONObject().put("packageInfo", info)));
			return true;
		}
		case "GetPackageContent": {
			int k = Arrays.asList(PACKAGE_IDS).indexOf(value(p, "packageId"));
			if (k < 0)
				throw new Refused("14_0007");
			r.put("packageId", PACKAGE_IDS[k]).put("questions", questions(k));
			return true;
		}
		}
		return false;
	}

	/** A turn: a new round (with its questions) or the answer to the rival's round, which finishes it. */
	static void updateGame(User u, Map<String, String> p) throws Exception {
		int[] answer = new int[6], points = new int[6];
		double[] seconds = new double[6];
		try {
			for (int i = 1; i <= 5; i++) {
				answer[i] = Integer.parseInt(value(p, "answer" + i));
				points[i] = Integer.parseInt(value(p, "answer" + i + "Points"));
				seconds[i] = Double.parseDouble(value(p, "answer" + i + "seconds"));
				if (answer[i] < -1 || answer[i] > 3)
					throw new Refused("14_0004");
			}
		} catch (NumberFormatException e) {
			throw new Refused("14_0004");
		}
		boolean newRound = p.containsKey("homeUserId");
		JSONObject g;
		if (newRound) {
			for (int i = 1; i <= 5; i++)
				if (value(p, "q" + i).isEmpty() || value(p, "q" + i + "ansCorrect").isEmpty())
					throw new Refused("14_0004");
			if (value(p, "gameId").isEmpty()) {
				String home = value(p, "homeUserId"), away = value(p, "awayUserId");
				if (!u.id.equals(home) && !u.id.equals(away))
					throw new Refused("14_0004");
				if (!users.containsKey(u.id.equals(home) ? away : home))
					throw new Refused("14_0002");
				for (JSONObject other : games.values())
					if (plays(other, home) && plays(other, away))
						throw new Refused("14_0005");
				g = new JSONObject().put("gameId", String.valueOf(nextGameId++)).put("homeUserId", home)
						.put("awayUserId", away).put("homeUserName", value(p, "homeUserName"))
						.put("awayUserName", value(p, "awayUserName")).put("homePWS", 0).put("awayPWS", 0)
						.put("gameWinnerId", "").put("playerToReadSummary", "").put("weekRounds", 0);
				games.put(g.getString("gameId"), g);
			} else {
				g = game(p, u);
				if (!g.getBoolean("isFinished"))
					throw new Refused("04_0006");
			}
			g.put("packageId", value(p, "packageId")).put("packageName", value(p, "packageName"));
			for (int i = 1; i <= 5; i++)
				for (String key : new String[] { "", "ImgName", "ansCorrect", "ans1", "ans2", "ans3" })
					g.put("q" + i + key, value(p, "q" + i + key));
			for (int i = 1; i <= 5; i++)
				for (String side : new String[] { "hP", "aP" })
					for (String key : new String[] { "", "Points", "seconds" })
						g.remove(side + "Answer" + i + key);
		} else {
			if (value(p, "gameId").isEmpty())
				throw new Refused("14_0004");
			g = game(p, u);
			if (g.getBoolean("isFinished"))
				throw new Refused("14_0003");
			if (!g.getString("nextPlayerToPlay").equals(u.id))
				throw new Refused("04_0006");
		}
		String side = u.id.equals(g.getString("homeUserId")) ? "hP" : "aP";
		for (int i = 1; i <= 5; i++) {
			g.put(side + "Answer" + i, answer[i]).put(side + "Answer" + i + "Points", points[i])
					.put(side + "Answer" + i + "seconds", seconds[i]);
			u.weekPoints += points[i];
			u.totalPoints += points[i];
		}
		String rival = rival(g, u.id);
		if (newRound) {
			g.put("isFinished", false).put("nextPlayerToPlay", rival);
			return;
		}
		// Both have played the round: it becomes the previous round, whose result the starter has to read.
		int home = 0, away = 0;
		for (int i = 1; i <= 5; i++) {
			home += g.getInt("hPAnswer" + i + "Points");
			away += g.getInt("aPAnswer" + i + "Points");
			g.put("pGq" + i, g.getString("q" + i));
			for (String s : new String[] { "hP", "aP" }) {
				int chosen = g.getInt(s + "Answer" + i);
				g.put("pG" + s + "Answer" + i, chosen < 0 ? "Sin responder"
						: g.getString("q" + i + (chosen == 0 ? "ansCorrect" : "ans" + chosen)));
				g.put("pG" + s + "Answer" + i + "Points", g.getInt(s + "Answer" + i + "Points"));
				g.put("pG" + s + "Answer" + i + "time", g.getDouble(s + "Answer" + i + "seconds"));
			}
		}
		if (home > away)
			g.put("homePWS", g.getInt("homePWS") + 1);
		if (away > home)
			g.put("awayPWS", g.getInt("awayPWS") + 1);
		g.put("gameWinnerId", home > away ? g.getString("homeUserId") : away > home ? g.getString("awayUserId") : "")
				.put("isFinished", true).put("nextPlayerToPlay", "").put("playerToReadSummary", rival)
				.put("weekRounds", g.getInt("weekRounds") + 1);
	}

	/**
	 * Ends the week: each player with games this week gets its recap (games won, lost and tied by rounds won
	 * this week), the week's best player gets the winner's award, and week points and scores start again.
	 * Requests call it when the week is over; tests may call it to make a recap.
	 */
	public static synchronized void endWeek() throws JSONException {
		int best = 0;
		lastWeekWinner = "";
		for (User u : users.values()) {
			JSONArray won = new JSONArray(), lost = new JSONArray(), tied = new JSONArray();
			for (JSONObject g : games.values()) {
				if (!plays(g, u.id) || g.getInt("weekRounds") == 0)
					continue;
				boolean home = u.id.equals(g.getString("homeUserId"));
				int mine = g.getInt(home ? "homePWS" : "awayPWS"), theirs = g.getInt(home ? "awayPWS" : "homePWS");
				(mine > theirs ? won : mine < theirs ? lost : tied).put(new JSONObject().put("gameId", g.getString("gameId"))
						.put("rivalUserId", rival(g, u.id)).put("rivalName", g.getString(home ? "awayUserName" : "homeUserName"))
						.put("playerWS", mine).put("rivalWS", theirs));
			}
			if (won.length() + lost.length() + tied.length() > 0)
				u.recap = new JSONObject().put("totalGamesWon", won.length()).put("gamesWonDetail", won)
						.put("totalGamesLost", lost.length()).put("gamesLostDetail", lost)
						.put("totalGamesTied", tied.length()).put("gamesTiedDetail", tied)
						.put("previousWeekPoints", u.weekPoints);
			if (u.weekPoints > best) {
				best = u.weekPoints;
				lastWeekWinner = u.id;
			}
			u.weekPoints = 0;
		}
		for (JSONObject g : games.values())
			g.put("homePWS", 0).put("awayPWS", 0).put("weekRounds", 0);
		weekEnd = nextMonday();
	}

	/** Players by all-time or week points, among all players or the given friends and the user. */
	static void ranking(String endpoint, User u, Map<String, String> p, JSONObject r) throws Exception {
		boolean week = endpoint.contains("Week"), friends = endpoint.startsWith("GetFriends");
		List<User> players = new ArrayList<User>();
		if (friends) {
			Set<String> ids = ids(value(p, "friendIds"));
			ids.add(u.id);
			for (String id : ids)
				if (users.containsKey(id))
					players.add(users.get(id));
		} else
			players.addAll(users.values());
		players.sort((a, b) -> week ? b.weekPoints - a.weekPoints : b.totalPoints - a.totalPoints);
		JSONArray list = new JSONArray();
		for (User player : players)
			list.put(new JSONObject().put("name", player.name).put("userId", player.id)
					.put(week ? "weekPoints" : "totalPoints", week ? player.weekPoints : player.totalPoints));
		String prefix = (friends ? "friends" : "allPlayers") + (week ? "Week" : "AllTime");
		r.put(prefix + "UserRanking", players.indexOf(u) + 1).put(prefix + "Ranking", list)
				.put(week ? "weekUserPoints" : "allTimeUserPoints", week ? u.weekPoints : u.totalPoints);
	}

	/** The 100 questions of package k, made from sums, differences or products of n. */
	static JSONArray questions(int k) throws JSONException {
		JSONArray list = new JSONArray();
		for (int n = 1; n <= 100; n++) {
			int a = n % 12 + 2, b = n / 12 + 3;
			String title = k == 0 ? a + " + " + b : k == 1 ? (a + b) + " - " + b : a + " x " + b;
			int right = k == 0 ? a + b : k == 1 ? a : a * b;
			list.put(new JSONObject().put("questionId", (k + 1) * 1000 + n).put("difficulty", String.valueOf(n % 3 + 1))
					.put("pictureURL", base + "/images/" + PACKAGE_IDS[k] + "/q" + n + ".png")
					.put("title", "¿Cuánto es " + title + "?").put("rightAnswer", String.valueOf(right))
					.put("wrongAnswer1", String.valueOf(right + 1)).put("wrongAnswer2", String.valueOf(right - 1))
					.put("wrongAnswer3", String.valueOf(right + 10)));
		}
		return list;
	}

	/** A solid square: a package's colour for its icon, grey for a question picture. */
	static byte[] png(String path) throws Exception {
		String[] parts = path.split("/");
		int k = Arrays.asList(PACKAGE_IDS).indexOf(parts.length > 2 ? parts[2] : "");
		int colour = path.contains("/icon") && k >= 0 ? PACKAGE_COLOURS[k] : PICTURE_COLOUR;
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String awardsPage(boolean winner) {
		User best = users.get(lastWeekWinner);
		return "<html><body style=\"color:#ffffff\"><h1>" + (winner ? "¡Has ganado la semana!" : "Premios") + "</h1><p>"
				+ (best == null ? "Aún no hay ganador." : "Ganador de la semana pasada: " + best.name) + "</p></body></html>";
	}

	static User add(String id, String name) {
		User u = new User();
		u.id = id;
		u.name = name;
		users.put(id, u);
		return u;
	}

	/** The user named by userId; 01_0005 without one, 01_0003 when unknown. */
	static User user(Map<String, String> p) throws Refused {
		User u = users.get(need(p, "userId"));
		if (u == null)
			throw new Refused("01_0003");
		return u;
	}

	/** The game named by gameId that the user plays; 14_0001 otherwise. */
	static JSONObject game(Map<String, String> p, User u) throws Exception {
		JSONObject g = games.get(value(p, "gameId"));
		if (g == null || !plays(g, u.id))
			throw new Refused("14_0001");
		return g;
	}

	static boolean plays(JSONObject g, String id) throws JSONException {
		return g.getString("homeUserId").equals(id) || g.getString("awayUserId").equals(id);
	}

	static String rival(JSONObject g, String id) throws JSONException {
		return g.getString(g.getString("homeUserId").equals(id) ? "awayUserId" : "homeUserId");
	}

	static JSONObject opponent(User u) throws JSONException {
		return new JSONObject().put("userId", u.id).put("name", u.name).put("deviceId", u.deviceId);
	}

	/** Ids as the app lists them: "a","b","c" ("" for none); a list in any other form is refused (01_0005). */
	static Set<String> ids(String list) throws Refused {
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : list.isEmpty() ? new String[0] : list.split(",", -1)) {
			if (!id.matches("\"[^\"]+\""))
				throw new Refused("01_0005");
			ids.add(id.substring(1, id.length() - 1));
		}
		return ids;
	}

	static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String need(Map<String, String> p, String key) throws Refused {
		if (value(p, key).isEmpty())
			throw new Refused("01_0005");
		return value(p, key);
	}

	static int number(Map<String, String> p, String key) throws Refused {
		try {
			return value(p, key).isEmpty() ? 0 : Integer.parseInt(value(p, key));
		} catch (NumberFormatException e) {
			throw new Refused("01_0005");
		}
	}

	static long nextMonday() {
		return LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC)
				.toInstant().toEpochMilli();
	}
}
