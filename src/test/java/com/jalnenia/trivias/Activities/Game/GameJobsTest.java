package com.jalnenia.trivias.Activities.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/** Games against an opponent: two users of one stand-in server, signed in by turns on this device. */
public class GameJobsTest extends AppTest {

	/** ana starts a round against a random opponent; her list then waits for luis, whose list offers it. */
	@Test
	public void startRoundAgainstOpponent() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		Activity home = signIn("ana", "clave1");
		home.findViewById(R.id.newGameButton).performClick();
		Activity selection = next(home);
		selection.findViewById(R.id.layout_aleat).performClick();
		waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
		Activity packages = next(selection);
		// A package of 20 coins with none: the app says so and nothing starts.
		tapPackage(packages, "103");
		assertEquals(ctx.getString(R.string.package_purchase_not_enough_coins),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(shadowOf(packages).peekNextStartedActivity() == null);
		tapPackage(packages, "101");
		Activity game = next(packages);
		assertEquals("luis", ((TextView) game.findViewById(R.id.userNameTextFieldH)).getText().toString());
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		game.findViewById(R.id.wildcardButton).performClick();
		assertEquals("4", ((TextView) game.findViewById(R.id.availableWildcardsLabel)).getText().toString());
		answer(game, true, true, false, true, true);
		assertEquals("4 aciertos", ((TextView) game.findViewById(R.id.rightAnswersLabel)).getText().toString());
		assertEquals("1 fallo", ((TextView) game.findViewById(R.id.wrongAnswersLabel)).getText().toString());
		game.findViewById(R.id.sendTurnButton).performClick();
		until(game::isFinishing);
		back(game, packages);
		back(packages, selection);
		back(selection, home);
		until(() -> ctx.getString(R.string.waitting).equals(action(home, "luis")));
		open(home, "luis");
		assertTrue(shadowOf(home).peekNextStartedActivity() == null);

		signOut(home);
		Activity luisHome = signIn("luis", "clave2");
		assertEquals(ctx.getString(R.string.play), action(luisHome, "ana"));
	}

	/** luis answers ana's round of a package his device has not got: its pictures come from the server. */
	@Test
	public void answerOpponentsRound() throws Exception {
		Activity home = luisHomeWithAnasRound("102");
		assertEquals(ctx.getString(R.string.play), action(home, "ana"));
		open(home, "ana");
		Activity packages = next(home);
		Activity game = next(packages);
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		for (int i = 0; i < 5; i++)
			assertNotNull(ImagesDAO.getInstance(ctx).getImagesReceived().get(i));
		assertTrue(((Collection<?>) ReflectionHelpers.getField(ImagesDAO.getInstance(ctx), "imageLoadListeners")).isEmpty());
		answer(game, true, false, true, false, true);
		// Each question's picture is released once the next one shows.
		assertNull(((ImageView) page((ViewPager) game.findViewById(R.id.questionViewPager), 0).findViewById(R.id.questionImage)).getDrawable());
		int coins = GoodsDAO.getInstance(ctx).getAvailableCoins();
		game.findViewById(R.id.sendTurnButton).performClick();
		until(() -> game.findViewById(R.id.answers_list) != null);
		until(() -> ((ListView) game.findViewById(R.id.answers_list)).getChildCount() > 1);
		View second = ((ListView) game.findViewById(R.id.answers_list)).getChildAt(1);
		assertEquals("P2", text(second, R.id.questionTitle));
		assertEquals("R2", text(second, R.id.leftAnswer));
		assertEquals("W2a", text(second, R.id.rightAnswer));
		// ana's 750 beat luis's three right answers: the loser's 2 coins.
		game.findViewById(R.id.hideResultButton).performClick();
		until(() -> game.findViewById(R.id.coinsView).getVisibility() == View.VISIBLE);
		assertEquals("Has ganado 2 monedas", text(game.findViewById(R.id.coinsView), R.id.text_coins_title));
		game.findViewById(R.id.backToMenuButton).performClick();
		assertEquals(coins + 2, GoodsDAO.getInstance(ctx).getAvailableCoins());
		back(game, packages);
		back(packages, home);
		until(() -> ctx.getString(R.string.challenge).equals(action(home, "ana")));
		// The server kept luis's turn as scored: 200 less 10 a second when right, 0 when wrong.
		Game played = GameDAO.getInstance(ctx).getUserGames().get(0);
		for (int i = 0; i < 5; i++) {
			Answer a = played.getpGAnswers().get(i);
			assertEquals(i % 2 == 1 ? 0 : Math.round(200 - 10 * a.getAnswerTime()), a.getPoints(), 1);
		}
	}

	/** The connection is lost as luis opens ana's round: its pictures stay the default ones and the round still starts. */
	@Test
	public void roundStartsWithoutItsPictures() throws Exception {
		Activity home = luisHomeWithAnasRound("102");
		open(home, "ana");
		Activity packages = next(home);
		GameServer.stop();
		Activity game = next(packages);
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		assertNull(ImagesDAO.getInstance(ctx).getImagesReceived().get(0));
	}

	/** ana sees how her round went against luis's answers, continues, and is offered a rematch. */
	@Test
	public void seeResultOfMyRound() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		turn("ana", "", "luis", "101", 0, 1, 0, 2, 0);
		turn("luis", "1", null, null, 0, 0, 0, 1, 3);
		Activity home = signIn("ana", "clave1");
		assertEquals(ctx.getString(R.string.see), action(home, "luis"));
		open(home, "luis");
		Activity packages = next(home);
		Activity game = next(packages);
		until(() -> game.findViewById(R.id.continueButton) != null);
		assertEquals("450", ((TextView) game.findViewById(R.id.pointsTextFieldA)).getText().toString());
		assertEquals("450", ((TextView) game.findViewById(R.id.pointsTextFieldH)).getText().toString());
		assertEquals(View.GONE, game.findViewById(R.id.playAgainButtonLayout).getVisibility());
		int coins = GoodsDAO.getInstance(ctx).getAvailableCoins();
		game.findViewById(R.id.continueButton).performClick();
		until(game::isFinishing);
		// A tie counts as a win for whoever looks.
		assertEquals(coins + 5, GoodsDAO.getInstance(ctx).getAvailableCoins());
		back(game, packages);
		assertEquals(View.INVISIBLE, packages.findViewById(R.id.backButton).getVisibility());
		tapPackage(packages, "101");
		Game rematch = (Game) shadowOf(packages).getNextStartedActivity().getSerializableExtra("game");
		assertEquals("1", rematch.getGameId());
		assertTrue(rematch.isNewGame());
	}

	/** Continue while the connection is lost: ana is told the summary was not saved, gets no coins, and goes back. */
	@Test
	public void unsavedSummaryIsSaid() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		turn("ana", "", "luis", "101", 0, 0, 0, 0, 0);
		turn("luis", "1", null, null, 0, 0, 0, 0, 0);
		Activity home = signIn("ana", "clave1");
		open(home, "luis");
		Activity game = next(next(home));
		until(() -> game.findViewById(R.id.continueButton) != null);
		int coins = GoodsDAO.getInstance(ctx).getAvailableCoins();
		GameServer.stop();
		game.findViewById(R.id.continueButton).performClick();
		accept(R.string.update_game_resume_viewed_error);
		assertEquals(1, shadowOf(game).getResultCode());
		assertEquals(coins, GoodsDAO.getInstance(ctx).getAvailableCoins());
	}

	/** Continue pays each result once (two results in a row), and goes into the rival's new round when he has started one. */
	@Test
	public void continueAfterResults() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		register("maria", "clave3", "maria@example.com");
		turn("ana", "", "maria", "101", 1, 1, 1, 1, 1);
		turn("maria", "1", null, null, 0, 0, 0, 0, 0);
		turn("ana", "", "luis", "101", 0, 0, 0, 0, 0);
		turn("luis", "2", null, null, 1, 1, 1, 1, 1);
		turn("luis", "2", "ana", "102", 0, 1, 2, 3, -1);
		Activity home = signIn("ana", "clave1");
		int coins = GoodsDAO.getInstance(ctx).getAvailableCoins();
		open(home, "maria");
		Activity packages = next(home);
		Activity lost = next(packages);
		until(() -> lost.findViewById(R.id.continueButton) != null);
		lost.findViewById(R.id.continueButton).performClick();
		until(lost::isFinishing);
		back(lost, packages);
		packages.onBackPressed();
		back(packages, home);

		assertEquals(ctx.getString(R.string.play), action(home, "luis"));
		open(home, "luis");
		Activity game = next(next(home));
		until(() -> game.findViewById(R.id.continueButton) != null);
		game.findViewById(R.id.continueButton).performClick();
		until(() -> game.findViewById(R.id.game_resume_fragment).getVisibility() == View.GONE);
		assertEquals(coins + 2 + 5, GoodsDAO.getInstance(ctx).getAvailableCoins());
		assertFalse(game.isFinishing());
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		assertEquals("P1", text(page((ViewPager) game.findViewById(R.id.questionViewPager), 0), R.id.questionTitle));
	}

	/** A question whose clock runs out is lost as unanswered; neither a late tap nor leaving the app then adds an answer. */
	@Test
	public void timedOutQuestionTakesNoLateTap() throws Exception {
		Activity home = luisHomeWithAnasRound("101");
		open(home, "ana");
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, shadowOf(next(home)).getNextStartedActivity()).setup();
		Activity game = c.get();
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		ReflectionHelpers.setField(game, "answerTime", 19.5f);
		View late = page((ViewPager) game.findViewById(R.id.questionViewPager), 0).findViewWithTag("0");
		Game played = ReflectionHelpers.getField(game, "game");
		until(() -> played.getAnswers().size() == 1);
		assertFalse(late.isEnabled());
		assertEquals(0, played.getAnswers().get(0).getPoints());
		c.pause().resume();
		assertEquals(1, played.getAnswers().size());
	}

	/** Send refused: the round was answered on another device, or the rival started the rematch first. */
	@Test
	public void refusedTurnIsLost() throws Exception {
		Activity home = luisHomeWithAnasRound("101");
		open(home, "ana");
		Activity packages = next(home);
		Activity game = next(packages);
		answer(game, true, true, true, true, true);
		turn("luis", "1", null, null, 1, 1, 1, 1, 1);
		game.findViewById(R.id.sendTurnButton).performClick();
		accept(R.string.sending_turn_error);
		back(game, packages);
		back(packages, home);
		until(() -> ctx.getString(R.string.challenge).equals(action(home, "ana")));

		open(home, "ana");
		Activity rematch = next(home);
		tapPackage(rematch, "101");
		Activity round = next(rematch);
		answer(round, true, true, true, true, true);
		turn("ana", "1", "luis", "101", 0, 0, 0, 0, 0);
		round.findViewById(R.id.sendTurnButton).performClick();
		accept(R.string.sending_turn_not_user_turn_error);
		assertTrue(round.isFinishing());
		assertEquals(1, shadowOf(round).getResultCode());
	}

	// ---------------------------------------------------------------------------------------------

	Activity userScreen;

	/** Signs in by email from the start screen (or the e-mail screen a sign-out left open); gives home with its list. */
	Activity signIn(String id, String password) throws Exception {
		if (userScreen == null) {
			Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.mailButton).performClick();
			userScreen = next(login);
		}
		((EditText) userScreen.findViewById(R.id.userEditText)).setText(id);
		((EditText) userScreen.findViewById(R.id.passwordEditText)).setText(password);
		userScreen.findViewById(R.id.loginUserButton).performClick();
		waitFor(() -> shadowOf(userScreen).peekNextStartedActivity() != null);
		Activity home = next(userScreen);
		until(() -> games(home).findViewById(R.id.actionButton) != null
				|| home.findViewById(R.id.no_rivals_layout).getVisibility() == View.VISIBLE);
		return home;
	}

	/** ana has played her round of this package against luis; gives luis's home. */
	Activity luisHomeWithAnasRound(String packageId) throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		turn("ana", "", "luis", packageId, 0, 0, 0, 0, 0);
		return signIn("luis", "clave2");
	}

	/** Settings, close session, yes: home closes back to the e-mail screen. */
	void signOut(Activity home) throws Exception {
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.logoutButton).performClick();
		accept(R.string.close_session_text);
		back(settings, home);
		back(home, userScreen);
	}

	/** Waits for the alert with this message and answers it with its positive button. */
	void accept(int message) throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ctx.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView games(Activity home) {
		return ((PullToRefreshListView) home.findViewById(R.id.pull_to_refresh_games_list)).getRefreshableView();
	}

	/** The row of home's list for the game against this rival, or null. */
	static View row(Activity home, String rival) {
		ListView list = games(home);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.smallAwayPlayerName) != null
					&& rival.equals(text(list.getChildAt(i), R.id.smallAwayPlayerName)))
				return list.getChildAt(i);
		return null;
	}

	/** The action the list offers for the game against this rival ("" while it is not shown). */
	static String action(Activity home, String rival) {
		return row(home, rival) == null ? "" : text(row(home, rival), R.id.actioButtonTextView);
	}

	static void open(Activity home, String rival) {
		row(home, rival).findViewById(R.id.actionButton).performClick();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void tapPackage(Activity packages, String id) {
		ListView list = (ListView) packages.findViewById(R.id.packages_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Package) list.getAdapter().getItem(i)).getPackageId().equals(id))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** After the 3-2-1, answers the five questions as each comes up: the right answer (tag "0") or wrong answer 1. */
	static void answer(Activity game, boolean... right) throws Exception {
		until(() -> game.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE);
		ViewPager pager = (ViewPager) game.findViewById(R.id.questionViewPager);
		for (int q = 0; q < 5; q++) {
			final int n = q;
			until(() -> pager.getCurrentItem() == n && page(pager, n) != null);
			page(pager, n).findViewWithTag(right[n] ? "0" : "1").performClick();
		}
		until(() -> game.findViewById(R.id.sendTurnButton) != null);
	}

	static View page(ViewPager pager, int n) {
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(n).getView();
	}

	/** Hands the result of a finished activity to the one that started it. */
	static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs the looper clock (animations) and real time (the game's timers) until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * A turn sent to the stand-in as the user's own device would send it (UpdateGame): answer ids per question
	 * (0 right, 150 points in 5 s); with a rival, a new round of questions Pn (right Rn, wrong Wna..Wnc).
	 */
	static void turn(String user, String gameId, String rival, String packageId, int... answers) throws Exception {
		String base = System.getProperty("trivias.server");
		StringBuilder b = new StringBuilder("securityTokenId=t&userId=" + user + "&gameId=" + gameId);
		for (int i = 1; i <= 5; i++)
			b.append("&answer" + i + "=" + answers[i - 1] + "&answer" + i + "Points=" + (answers[i - 1] == 0 ? 150 : 0)
					+ "&answer" + i + "seconds=5.0");
		if (rival != null) {
			b.append("&homeUserId=" + user + "&awayUserId=" + rival + "&homeUserName=" + user + "&awayUserName=" + rival
					+ "&packageId=" + packageId + "&packageName=Paquete");
			for (int i = 1; i <= 5; i++)
				b.append("&q" + i + "=P" + i + "&q" + i + "ImgName=" + base + "/images/" + packageId + "/q" + i + ".png&q" + i
						+ "ansCorrect=R" + i + "&q" + i + "ans1=W" + i + "a&q" + i + "ans2=W" + i + "b&q" + i + "ans3=W" + i + "c");
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/UpdateGame").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		assertTrue(new String(con.getInputStream().readAllBytes(), "UTF-8").contains("00_0000"));
	}
}
