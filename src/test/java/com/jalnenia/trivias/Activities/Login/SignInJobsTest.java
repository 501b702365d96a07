/*
 * Robolectric tests of starting the app and signing in: launching with and without a saved
 * session, signing in with user and password, field checks, signing in with the Facebook button
 * driven by system properties, and playing in training mode. Static helpers build LoginActivity,
 * read the next started activity's class name and the error label, fill and submit the sign-in
 * form, and read private static fields of GameServer by reflection; AccountJobsTest imports
 * several of them. Success is judged by which activity is queued to start, since Robolectric
 * records the intent rather than launching it.
 */
package com.jalnenia.trivias.Activities.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.GameServer;

/** Start, sign in with user and password, sign in with Facebook, play without an account. */
public class SignInJobsTest extends AppTest {

	static Activity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * peekNextStartedActivity leaves the intent queued, so repeated polls inside waitFor keep
	 * seeing it. Returns null when nothing has been started.
	 */
	static String started(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static String error(Activity screen) {
		return ((TextView) screen.findViewById(R.id.errorLabel)).getText().toString();
	}

	static void signIn(Activity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.userEditText)).setText(user);
		((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
		screen.findViewById(R.id.loginUserButton).performClick();
	}

	/**
	 * Opens the user-and-password screen by pressing the mail button and building the activity it
	 * starts.
	 */
	static Activity userScreen() throws Exception {
		Activity login = login();
		login.findViewById(R.id.mailButton).performClick();
		return next(login);
	}

	/**
	 * f.get(null) works only for a static field, so this reads GameServer's class-level state.
	 */
	static Object server(String field) throws Exception {
		Field f = GameServer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	@After
	public void signOutOfFacebook() {
		// Cleared after every test so the next test starts without a Facebook identity set.
		System.clearProperty("facebook.userId");
		System.clearProperty("facebook.userName");
	}

	@Test
	public void startShowsTheLoginScreenOrTheSavedSession() throws Exception {
		// With no saved session, launching starts nothing and firstRun is true.
		assertNull(started(login()));
		assertTrue(ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getBoolean("firstRun", false));
		// A saved user id plus the email-logged mark count as a saved session: launching goes
		// straight to Home, loads that user and sets firstRun to false.
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("userId", "ana").commit();
		UserDAO.getInstance(ctx).markUserAsEmailLogged(ctx);
		assertEquals(HomeActivity.class.getName(), started(login()));
		assertEquals("ana", UserDAO.getInstance(ctx).getCurrentUser().getIdUser());
		assertFalse(ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getBoolean("firstRun", true));
		// The training mark also skips the login screen.
		UserDAO.getInstance(ctx).markUserAsTrainingLogged(ctx);
		assertEquals(HomeActivity.class.getName(), started(login()));
	}

	@Test
	public void signInWithUserAndPassword() throws Exception {
		register("ana", "secreto", "ana@example.com");
		Activity screen = userScreen();
		// A wrong password shows the server's error and queues no activity.
		signIn(screen, "ana", "otra");
		waitFor(() -> ctx.getString(R.string.err_01_0004).equals(error(screen)));
		assertNull(started(screen));
		signIn(screen, "ana", "secreto");
		waitFor(() -> started(screen) != null);
		assertEquals(HomeActivity.class.getName(), started(screen));
		// After success, the email session and the stored user id both match the signed-in user.
		assertTrue(UserDAO.getInstance(ctx).checkEmailSession());
		assertEquals("ana", UserDAO.getInstance(ctx).getCurrentUserId(ctx));
	}

	@Test
	public void signInRefusesBadFieldsAndRepliesWithNoUser() throws Exception {
		Activity screen = userScreen();
		// Each row is user, password and the expected error. Both fields empty has its own
		// message, and a space in either field is caught before the single-empty-field checks.
		Object[][] cases = { { "", "", R.string.login_and_mail_empties }, { "a na", "secreto", R.string.blankspaces_mail },
				{ "ana", "sec reto", R.string.blankspaces_pass }, { "", "secreto", R.string.login_empty_user_field_error },
				{ "ana", "", R.string.login_empty_pass_field_error } };
		for (Object[] c : cases) {
			signIn(screen, (String) c[0], (String) c[1]);
			assertEquals(ctx.getString((Integer) c[2]), error(screen));
			// Every refusal also makes the errorView container visible.
			assertEquals(View.VISIBLE, screen.findViewById(R.id.errorView).getVisibility());
		}
		// A success reply that carries no user is a failure.
		((HttpsServer) server("server")).createContext("/app/LoginUser", exchange -> {
			// Replaces the login handler with one that answers HTTP 200 and a body holding only an
			// error code and no user. A length of 0 makes the body chunked, so it can be written
			// after the headers.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			exchange.getResponseBody().write("{\"errorCode\":\"00_0000\"}".getBytes());
			exchange.close();
		});
		signIn(screen, "ana", "secreto");
		waitFor(() -> ctx.getString(R.string.server_connection_error).equals(error(screen)));
		assertNull(started(screen));
	}

	@Test
	public void signInWithFacebook() throws Exception {
		Activity screen = login();
		// With no Facebook properties set, the tap starts nothing and no user is logged in.
		screen.findViewById(R.id.facebookButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(screen));
		assertFalse(UserDAO.getInstance(ctx).isUserLogged());
		// With these properties set, the next tap signs in with this id and name.
		System.setProperty("facebook.userId", "1001");
		System.setProperty("facebook.userName", "Fede Ruiz");
		screen.findViewById(R.id.facebookButton).performClick();
		waitFor(() -> started(screen) != null);
		// Builds the started activity, then waits until the server's users map holds the new id
		// before checking the session.
		next(screen);
		Map<?, ?> users = (Map<?, ?>) server("users");
		waitFor(() -> users.containsKey("1001"));
		assertTrue(UserDAO.getInstance(ctx).isUserFacebookLogged());
		assertEquals("Fede Ruiz", UserDAO.getInstance(ctx).getCurrentUser().getNameUser());
	}

	@Test
	public void playWithoutAnAccount() throws Exception {
		Activity screen = login();
		View alert = screen.findViewById(R.id.no_register_alert_layout);
		// The first tap shows the alert. Tapping the background hides it without starting
		// anything. Tapping the alert itself chooses training mode and queues Home.
		screen.findViewById(R.id.noRegisterButton).performClick();
		assertEquals(View.VISIBLE, alert.getVisibility());
		screen.findViewById(R.id.background_pop_up_view).performClick();
		assertEquals(View.GONE, alert.getVisibility());
		assertNull(started(screen));
		screen.findViewById(R.id.noRegisterButton).performClick();
		alert.performClick();
		assertEquals(HomeActivity.class.getName(), started(screen));
		assertTrue(UserDAO.getInstance(ctx).isUserTrainingLogged());
		assertTrue(UserDAO.getInstance(ctx).isTrainingMode());
	}
}
