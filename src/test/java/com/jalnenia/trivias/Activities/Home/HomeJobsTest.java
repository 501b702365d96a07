/*
 * Runs the home screen end to end under Robolectric against the GameServer reached through the
 * "trivias.server" system property. Each test seeds users and turns with the register and turn
 * helpers from AppTest, signs in through LoginActivity by e-mail, Facebook or training, and builds
 * HomeActivity from the intent the login started. Assertions then read views, the
 * "UserPreferences" preferences and the DAO singletons, which the app and the test share. The home
 * helper must be used for every home, since it waits until loading ends or a dialog stops it.
 */
package com.jalnenia.trivias.Activities.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.Activities.Settings.SettingsActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.GameResumeDetail;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Packages.PackageDAO;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.GameServer;

/** The home screen's jobs, run from LoginActivity against the game server stand-in. */
public class HomeJobsTest extends AppTest {

	/**
	 * Runs after every test and clears the two properties that signInByFacebook sets, so the next
	 * test starts with no Facebook identity.
	 */
	@After
	public void signOutFacebook() {
		System.clearProperty("facebook.userId");
		System.clearProperty("facebook.userName");
	}

	/**
	 * The same preferences file the app writes; the tests read the keys userId, SETTINGS_SOUND,
	 * pendingToAddCoins, pendingToAddCoins-ana and hideAwardsView-ana from it.
	 */
	SharedPreferences prefs() {
		return ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
	}


	/** The home the activity started last, once it has loaded (or stopped at a prompt). */
	ActivityController<HomeActivity> home(Activity from) throws Exception {
		// Blocks until the given screen has started another activity, which is the home.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes that intent, and building from it gives the home the
		// login's extras; setup runs create, start and resume.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		// Loading can halt at a prompt such as the coin transfer question while the loading
		// container is still shown, so waiting for ready alone would time out there.
		waitFor(() -> ready(c.get()) || dialogShowing());
		return c;
	}

	/**
	 * The home counts as loaded once its loading container is GONE.
	 */
	static boolean ready(HomeActivity home) {
		return home.findViewById(R.id.fragmentContainerLoading).getVisibility() == View.GONE;
	}

	/**
	 * The latest dialog stays reachable after it is dismissed, so isShowing is checked as well.
	 */
	static boolean dialogShowing() {
		return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}

	HomeActivity signInByEmail(String id, String password) throws Exception {
		// A fresh LoginActivity is built on each call, so a sign-in does not depend on screens
		// left by earlier steps.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.mailButton).performClick();
		Activity form = next(login);
		((EditText) form.findViewById(R.id.userEditText)).setText(id);
		((EditText) form.findViewById(R.id.passwordEditText)).setText(password);
		form.findViewById(R.id.loginUserButton).performClick();
		return home(form).get();
	}

	HomeActivity signInByFacebook(String id, String name) throws Exception {
		// The identity is set before the button is clicked; signInByFacebookOpensHome shows the
		// name becoming the home's user name and the id its stored userId.
		System.setProperty("facebook.userId", id);
		System.setProperty("facebook.userName", name);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.facebookButton).performClick();
		return home(login).get();
	}

	static ListView games(Activity home) {
		// Position 0 of this list's adapter is the pull header, so a user with two games gives a
		// count of 3, and the first game is item 1.
		return ((PullToRefreshListView) home.findViewById(R.id.pull_to_refresh_games_list)).getRefreshableView();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void answer(int button) {
		// Idling the main looper lets the effects posted by the click run before the test reads
		// the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drags the games list down by the given distance (px) and lets go. */
	static void pull(Activity home, int distance) {
		// A down at (50, 5), a move 10 ms later to (50, 5 + distance) and an up 20 ms after the
		// down at that same point; the tests find a 10 px pull too short to refresh and a 400 px
		// pull long enough.
		View list = home.findViewById(R.id.pull_to_refresh_games_list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 5 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 5 + distance, 0));
	}

	/** ana has played a round against maria this week (50 points) and is waiting for luis. */
	void anaWithGames() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("maria", "clave2", "maria@example.com");
		register("luis", "clave3", "luis@example.com");
		turn("ana", "maria", "", 10);
		turn("luis", "ana", "", 10);
	}

	@Test
	public void signInByEmailOpensRefreshedHome() throws Exception {
		anaWithGames();
		HomeActivity home = signInByEmail("ana", "clave1");
		assertTrue(ready(home));
		assertEquals("50", text(home, R.id.pointsTextField)); // week points from the server
		assertEquals("ana", text(home, R.id.userNameTextField));
		assertEquals(3, PackageDAO.getInstance(ctx).getPackages().size());
		assertEquals(View.VISIBLE, home.findViewById(R.id.pull_to_refresh_games_list).getVisibility());
		// Two games are ana's against maria and luis, plus the pull header.
		assertEquals(3, games(home).getAdapter().getCount()); // the pull header and two games
		// Seconds left until the next Monday at 00:00 UTC; TemporalAdjusters.next never returns
		// today, so on a Monday it looks a week ahead. At Wednesday 12:00 UTC that is 388800 s,
		// 388800 / 86400 = 4 days, and % 10 keeps the last digit, 4, which days_second shows.
		long left = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC)
				.toEpochSecond() - Instant.now().getEpochSecond();
		assertEquals(String.valueOf(left / 86400 % 10), text(home, R.id.days_second));
	}

	@Test
	public void signInByFacebookOpensHome() throws Exception {
		register("ana", "clave1", "ana@example.com");
		// The Facebook user is registered under the Facebook id itself, "777", which becomes the
		// stored userId.
		register("777", "x", "pepa@example.com");
		turn("ana", "777", "", 10);
		HomeActivity home = signInByFacebook("777", "Pepa Gil");
		assertEquals("Pepa Gil", text(home, R.id.userNameTextField));
		assertEquals("777", prefs().getString("userId", null));
		assertEquals("ana", ((Game) games(home).getAdapter().getItem(1)).getHomeUserName());
		assertEquals(View.GONE, home.findViewById(R.id.no_rivals_layout).getVisibility());
	}

	@Test
	public void trainingHomeLeadsBackToLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The coins are added before anyone signs in, and the training home shows them.
		GoodsDAO.getInstance(ctx).addCoins(40, true, ctx); // earned in an earlier training
		login.findViewById(R.id.noRegisterButton).performClick();
		login.findViewById(R.id.no_register_alert_layout).performClick();
		HomeActivity home = home(login).get();
		assertEquals("40", text(home, R.id.coinsTextValue));
		assertEquals(5, GoodsDAO.getInstance(ctx).getAvailableWildcards());
		assertEquals(View.VISIBLE, home.findViewById(R.id.training_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.pull_to_refresh_games_list).getVisibility());
		home.findViewById(R.id.trainingImageButton).performClick();
		assertTrue(home.isFinishing());
		// Code 4 is the result the home finishes with here, and the user is no longer logged in.
		assertEquals(4, shadowOf(home).getResultCode());
		assertFalse(UserDAO.getInstance(ctx).isUserLogged());
		// Handing code 4 back to the login leaves the login open for a new sign-in.
		shadowOf(login).receiveResult(new Intent(login, HomeActivity.class), 4, null);
		assertFalse(login.isFinishing());
	}

	@Test
	public void gamesListRefreshesOnPullAndOnReturnFromAGame() throws Exception {
		anaWithGames();
		HomeActivity home = signInByEmail("ana", "clave1");
		register("rosa", "clave4", "rosa@example.com");
		turn("rosa", "ana", "", 10);
		// rosa's game already exists on the server, but the short pull leaves the count at 3 until
		// the long pull brings it in.
		pull(home, 10); // too short to refresh
		ShadowLooper.idleMainLooper();
		assertEquals(3, games(home).getAdapter().getCount());
		pull(home, 400);
		waitFor(() -> games(home).getAdapter().getCount() == 4);
		turn("maria", "ana", "1", 0); // maria answers: that game is finished
		// Laying the list out at 480 by 800 creates its child rows, so getChildAt(3) can reach
		// rosa's row.
		games(home).layout(0, 0, 480, 800);
		games(home).getChildAt(3).findViewById(R.id.actionButton).performClick(); // rosa's game
		Intent game = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("rosa", ((Game) game.getSerializableExtra("game")).getHomeUserId());
		// Returning result 1 from the game makes the home reload its list, and maria's game,
		// answered meanwhile, shows as finished.
		shadowOf(home).receiveResult(game, 1, null);
		waitFor(() -> ((Game) games(home).getAdapter().getItem(1)).isFinished());
	}

	@Test
	public void deleteGameFromItsMenu() throws Exception {
		anaWithGames();
		HomeActivity home = signInByEmail("ana", "clave1");
		// Child 1 is maria's game, the first row after the header.
		assertTrue(games(home).getChildAt(1).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the menu deletes nothing, as the unchanged count shows.
		menu.cancel(); // changed her mind
		assertEquals(3, games(home).getAdapter().getCount());
		assertTrue(games(home).getChildAt(1).performLongClick());
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.delete_game), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// After the delete only luis's game remains behind the header.
		assertEquals(2, games(home).getAdapter().getCount());
		assertEquals("luis", ((Game) games(home).getAdapter().getItem(1)).getHomeUserId());
		pull(home, 400);
		// A refresh from the server also yields a single game, so the delete was not only local.
		waitFor(() -> GameDAO.getInstance(ctx).getUserGames().size() == 1);
		turn("maria", "ana", "", 10); // a new game with maria is possible again
	}

	@Test
	public void lastWeekRecapAndContinue() throws Exception {
		anaWithGames();
		register("777", "clave4", "pepa@example.com"); // a Facebook rival
		turn("maria", "ana", "1", 0);
		turn("ana", "luis", "2", 0);
		turn("ana", "777", "", 10);
		turn("777", "ana", "3", 10);
		GameServer.endWeek();
		HomeActivity home = signInByEmail("ana", "clave1");
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragmentWeekRecap).getVisibility());
		ListView recap = home.findViewById(R.id.game_resumes_list);
		// Each tab sets resumeText and fills the recap list; the label and the first row's rival
		// name are joined with a space.
		String[] tabs = { "Ganadas: 1 maria", "Perdidas: 1 luis", "Empatadas: 1 777" };
		int[] buttons = { R.id.winsButton, R.id.losesButton, R.id.tiesButton };
		for (int i = 0; i < 3; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(tabs[i], text(home, R.id.resumeText) + " " + ((GameResumeDetail) recap.getAdapter().getItem(0)).getRivalName());
		}
		// A null convertView makes the adapter inflate a new row, which is then given a bitmap as
		// if 777's picture had loaded.
		View row = recap.getAdapter().getView(0, null, recap);
		ImageView photo = row.findViewById(R.id.playerPhoto);
		photo.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); // 777's picture has come
		home.findViewById(R.id.winsButton).performClick();
		// Passing the same row as convertView makes the adapter reuse it, and the photo must fall
		// back to the default picture instead of keeping 777's.
		recap.getAdapter().getView(0, row, recap); // the row is reused for maria
		assertEquals(R.drawable.jugadordesconocido02, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals("100", ((TextView) home.findViewById(R.id.fragmentWeekRecap).findViewById(R.id.pointsTextField)).getText());
		home.findViewById(R.id.continueButton).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.fragmentWeekRecap).getVisibility());
		pull(home, 400);
		// After continue and a refresh the home is loaded and no week summary remains available.
		waitFor(() -> !GameDAO.getInstance(ctx).isWeekSummaryAvailable() && ready(home));
	}

	@Test
	public void awardsPageOpensByItselfAndFromTheStar() throws Exception {
		anaWithGames();
		HomeActivity home = signInByEmail("ana", "clave1");
		WebView page = home.findViewById(R.id.webView_awards);
		assertEquals(View.VISIBLE, home.findViewById(R.id.awardsLayout).getVisibility());
		// The awards page is loaded from the server's /awards path.
		assertEquals(System.getProperty("trivias.server") + "/awards", page.getUrl());
		home.findViewById(R.id.backFromAwards).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.awardsLayout).getVisibility());
		// Closing the page records the choice for this user, yet the star still reopens it.
		assertTrue(prefs().getBoolean("hideAwardsView-ana", false));
		home.findViewById(R.id.star_layout).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.awardsLayout).getVisibility());
		home.findViewById(R.id.backFromAwards).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.awardsLayout).getVisibility());
	}

	@Test
	public void trainingCoinsMoveToTheAccountWhenAsked() throws Exception {
		register("ana", "clave1", "ana@example.com");
		// A login screen is set up before the coins are added; its instance is not used.
		Robolectric.buildActivity(LoginActivity.class).setup();
		GoodsDAO.getInstance(ctx).addCoins(30, true, ctx); // earned in training
		HomeActivity home = signInByEmail("ana", "clave1");
		assertEquals(ctx.getString(R.string.transfer_coins), alert());
		// Declining keeps the coins on the device: the account shows 0 and the 30 stay under
		// pendingToAddCoins.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> ready(home));
		assertEquals("0", text(home, R.id.coinsTextValue));
		assertEquals(30, prefs().getInt("pendingToAddCoins", 0));
		// The stored session takes the new login straight to the home, which asks again.
		HomeActivity again = home(Robolectric.buildActivity(LoginActivity.class).setup().get()).get(); // next start of the app
		assertEquals(ctx.getString(R.string.transfer_coins), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ready(again));
		assertEquals("30", text(again, R.id.coinsTextValue));
		assertEquals(0, prefs().getInt("pendingToAddCoins", -1));
		// Accepting zeroes both the device's key and ana's own key.
		assertEquals(0, prefs().getInt("pendingToAddCoins-ana", -1)); // the server has them
	}

	@Test
	public void clockArrowOpensAndClosesPersonalInfo() throws Exception {
		anaWithGames();
		HomeActivity home = signInByEmail("ana", "clave1");
		View panel = home.findViewById(R.id.personal_info_layout);
		home.findViewById(R.id.button_arrow).performClick();
		// Two seconds of looper time let the panel's animation end before visibility is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, panel.getVisibility());
		home.findViewById(R.id.button_arrow).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void settingsSoundAndLogOut() throws Exception {
		register("777", "x", "pepa@example.com");
		HomeActivity home = signInByFacebook("777", "Pepa Gil");
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.soundButton).performClick();
		// Each click toggles SETTINGS_SOUND; the defaults are set opposite to the expected value,
		// so a missing key fails the check.
		assertFalse(prefs().getBoolean("SETTINGS_SOUND", true));
		settings.findViewById(R.id.soundButton).performClick();
		assertTrue(prefs().getBoolean("SETTINGS_SOUND", false));
		settings.findViewById(R.id.logoutButton).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE); // not yet
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.logoutButton).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Settings finishes with 4, and the home, on receiving it, finishes with 4 too, passing
		// the logout on; the Facebook session is closed as well.
		assertEquals(4, shadowOf(settings).getResultCode());
		shadowOf(home).receiveResult(new Intent(home, SettingsActivity.class), 4, null);
		assertTrue(home.isFinishing());
		assertEquals(4, shadowOf(home).getResultCode());
		assertFalse(Session.getActiveSession().isOpened());
		assertFalse(UserDAO.getInstance(ctx).isUserLogged());
	}

	/** A server that answers every request as a success with an empty response. */
	static HttpsServer emptyReplyServer() throws Exception {
		// One password opens both the PKCS12 keystore and the key inside it.
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The path is relative to the working directory of the test run.
		try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the JDK defaults.
		ssl.init(factory.getKeyManagers(), null, null);
		// Port 0 makes the system choose a free port, read back later through
		// getAddress().getPort().
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			// Every request gets the success code 00_0000 with an empty response object, whatever
			// its path.
			byte[] body = "{\"errorCode\":\"00_0000\",\"response\":{}}".getBytes();
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void offlineAndServerFailureMessages() throws Exception {
		anaWithGames();
		Robolectric.buildActivity(LoginActivity.class).setup();
		// A stored userId plus the e-mail login mark make the next login open the home directly,
		// without the form.
		prefs().edit().putString("userId", "ana").commit(); // signed in on an earlier run
		UserDAO.getInstance(ctx).markUserAsEmailLogged(ctx);
		ActivityController<HomeActivity> c = home(Robolectric.buildActivity(LoginActivity.class).setup().get());
		HomeActivity home = c.get();
		String server = System.getProperty("trivias.server");
		HttpsServer broken = emptyReplyServer();
		// The app is pointed at the empty-reply server until the property is restored a few lines
		// below.
		System.setProperty("trivias.server", "https://localhost:" + broken.getAddress().getPort());
		pull(home, 400);
		waitFor(HomeJobsTest::dialogShowing);
		assertEquals(ctx.getString(R.string.server_no_response), alert());
		assertEquals(View.VISIBLE, home.findViewById(R.id.training_layout).getVisibility());
		View header = ((ViewGroup) games(home).getAdapter().getView(0, null, games(home))).getChildAt(0);
		// After the failed refresh the header's first child, the refreshing label, is hidden
		// again.
		assertEquals(View.GONE, header.getVisibility()); // the pull's refreshing label is gone
		// Stops the empty-reply server at once, with no delay.
		broken.stop(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		System.setProperty("trivias.server", server);
		GameServer.stop();
		// Going through pause, stop, restart, start and resume makes the home refresh again, now
		// with GameServer stopped.
		c.pause().stop().restart().start().resume(); // back from the background, server down
		waitFor(HomeJobsTest::dialogShowing);
		assertEquals(ctx.getString(R.string.error_refreshing_user), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		// With no active network the next return shows its message at once, with no wait.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		c.pause().stop().restart().start().resume(); // back again, offline
		assertEquals(ctx.getString(R.string.no_internet_home_page), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Offline, the coins button asks for a connection, and the training layout stays visible.
		home.findViewById(R.id.coinsButton).performClick();
		assertEquals(ctx.getString(R.string.internet_conection_needed), alert());
		assertEquals(View.VISIBLE, home.findViewById(R.id.training_layout).getVisibility());
	}
}
