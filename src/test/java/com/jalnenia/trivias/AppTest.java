package com.jalnenia.trivias;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * Base of the tests that run the app against the game server stand-in: a fresh server and fresh
 * app singletons for each test, and waits for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final String[] SINGLETONS = { "Audio.SoundDAO", "Backend.GameDAO", "Backend.RankingDAO",
			"Backend.UserDAO", "Database.DatabaseManagerDAO", "Database.DatabaseSyncDAO", "Facebook.FacebookDAO",
			"Goods.GoodsDAO", "Images.ImagesDAO", "Packages.PackageDAO", "Settings.SettingsDAO" };

	protected Context ctx;

	@Before
	public void startServerAndApp() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName("com.jalnenia.trivias.DAO.Reader." + name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Session.setActiveSession(null);
		System.setProperty("trivias.server", "https://localhost:" + GameServer.start(0).getAddress().getPort());
		ctx = RuntimeEnvironment.getApplication();
		// As on a device, the installed app is signed: the Facebook sign-in logs the signature's hash.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[] {
				new Signature("00") };
	}

	@After
	public void stopServer() throws Exception {
		// A home screen that the test left mid-synchronisation still listens to the database manager, and
		// its 45 s fallback would reload games inside a later test: it is stopped with the test.
		Field listeners = DatabaseManagerDAO.class.getDeclaredField("databaseManagerDAOListeners");
		Method stopFallback = HomeActivity.class.getDeclaredMethod("disableTimeoutTimer");
		listeners.setAccessible(true);
		stopFallback.setAccessible(true);
		for (Object listener : (Iterable<?>) listeners.get(DatabaseManagerDAO.getInstance(ctx)))
			if (listener instanceof HomeActivity)
				stopFallback.invoke(listener);
		// The requests that the test left running end with it, so none builds a singleton inside the next test.
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		ended.await(10, TimeUnit.SECONDS);
		GameServer.stop();
		System.clearProperty("trivias.server");
	}

	/** Runs the main looper, and lets background tasks run, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts, as the system would, the activity that the given one started last. */
	protected static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Registers a user on the server through the app's own request. */
	protected void register(String id, String password, String email) throws InterruptedException {
		final boolean[] done = { false };
		UserDAO.UserDAORegisterUserListener listener = new UserDAO.UserDAORegisterUserListener() {
			public void onSuccessfulUserRegister() { done[0] = true; }

			public void onFailureUserRegister(String message) { throw new AssertionError(message); }
		};
		UserDAO.getInstance(ctx).addRegisterUserListener(listener);
		UserASTrivial user = new UserASTrivial(id, password);
		user.setEmail(email);
		UserDAO.getInstance(ctx).requestRegisterUser(user, ctx);
		waitFor(() -> done[0]);
		UserDAO.getInstance(ctx).removeRegisterUserListener(listener);
	}

	/** Signs in by email from the start screen, as the user would; gives home once its games list has loaded. */
	protected Activity signInByEmailAndLoadGames(String id, String password) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.mailButton).performClick();
		Activity form = next(login);
		((EditText) form.findViewById(R.id.userEditText)).setText(id);
		((EditText) form.findViewById(R.id.passwordEditText)).setText(password);
		form.findViewById(R.id.loginUserButton).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Activity home = next(form);
		waitFor(() -> GameDAO.getInstance(ctx).getUserGames() != null);
		return home;
	}

	/** A turn of "as" through the app's UpdateGame: a new round against rival when gameId is "", else the reply. */
	protected void turn(String as, String rival, String gameId, int points) throws Exception {
		String signedIn = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("userId", null);
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("userId", as).commit();
		Game game = new Game();
		game.setGameId(gameId);
		game.setNewGame(gameId.isEmpty());
		game.setHomeUserId(as); game.setHomeUserName(as); game.setAwayUserId(rival); game.setAwayUserName(rival);
		game.setPackageId("101"); game.setPackageName("Sumas");
		for (int i = 0; i < 5; i++) {
			Question q = new Question("P" + i, "", "A", "B", "C", "D");
			game.getQuestions().add(q);
			game.getAnswers().add(new Answer(q, 0, 2f, points));
		}
		final boolean[] done = { false };
		GameDAO.GameDAOUpdateGameListener listener = new GameDAO.GameDAOUpdateGameListener() {
			public void onSuccessfulUpdateGame() { done[0] = true; }
			public void onFailureUpdateGame(String message) { throw new AssertionError(message); }
			public void onFailureUpdateGameNotUserTurn(String message) { throw new AssertionError(message); }
		};
		GameDAO.getInstance(ctx).addUpdateGameListener(listener);
		GameDAO.getInstance(ctx).requestUpdateGame(game, ctx);
		waitFor(() -> done[0]);
		GameDAO.getInstance(ctx).removeUpdateGameListener(listener);
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("userId", signedIn).commit();
	}
}
