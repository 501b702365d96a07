/*
 * Plays training rounds without an account. trainingPackages goes from login through home and the
 * new-game screen to the package list, and keeps the new-game screen in selection for the result
 * chain checked later. TrainingActivity is driven by tapping answer buttons found by tag, by
 * reading its private fragments and game through ReflectionHelpers, and by advancing the main
 * looper's clock in until. The tests cover a full round with a wildcard and a time-out, forfeits
 * when the app is left, coins credited once when the summary is rebuilt, summaries for zero and
 * five right answers with the back-to-menu results, and a sound's MediaPlayer ending after it
 * plays.
 */
package com.jalnenia.trivias.Activities.Training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

public class TrainingJobsTest extends AppTest {

	/**
	 * Set by trainingPackages. The back-to-menu test passes result 0 to it last.
	 */
	private Activity selection;

	/** Login without an account, Home, New game, Training: the package list (101 installed, 102 free, 103 for 20 coins). */
	private Activity trainingPackages() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.noRegisterButton).performClick();
		login.findViewById(R.id.no_register_alert_layout).performClick();
		Activity pkgs;
		// The list opens while home's synchronisation waits on the server, and follows it when it ends.
		synchronized (GameServer.class) {
			Activity home = next(login);
			home.findViewById(R.id.newGameButton).performClick();
			selection = next(home);
			selection.findViewById(R.id.layout_training).performClick();
			pkgs = next(selection);
		}
		// All three rows (101, 102, 103) appear only once the list has followed the
		// synchronisation.
		waitFor(() -> ((ListView) pkgs.findViewById(R.id.packages_list)).getCount() == 3);
		return pkgs;
	}

	private static void tap(Activity pkgs, int row) {
		ListView list = (ListView) pkgs.findViewById(R.id.packages_list);
		// performItemClick on a freshly built row fires the list's item listener, with position
		// and id both set to row.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The answer button of question q whose tag is given: "0" the right answer, "1".."3" the wrong ones. */
	private static View button(TrainingActivity t, int q, String tag) {
		// fragments holds one page per question, so question q is at index q-1.
		List<Fragment> pages = ReflectionHelpers.getField(t, "fragments");
		return pages.get(q - 1).getView().findViewWithTag(tag);
	}

	private static List<Answer> answers(TrainingActivity t) {
		return ((Game) ReflectionHelpers.getField(t, "game")).getAnswers();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Runs the app's clocks until q answers are stored and then question q+1, or after the fifth the result, shows. */
	private static void until(TrainingActivity t, int q) throws InterruptedException {
		waitFor(() -> {
			// Each poll moves the main looper clock by 100 ms, so the question clock and anything
			// posted to the looper advance; without it the round would not move on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// After the fifth answer the summary fragment shows instead of a new page. Otherwise
			// the pager is at index q, which is question q+1.
			return answers(t).size() == q && (q == 5 ? t.findViewById(R.id.training_resume_fragment).getVisibility() == View.VISIBLE
					: ((ViewPager) t.findViewById(R.id.questionViewPager)).getCurrentItem() == q);
		});
	}

	@Test
	public void trainingRound() throws Exception {
		Activity pkgs = trainingPackages();
		// Package 103 costs 20 coins and a new player has none: the app offers the coin store instead.
		tap(pkgs, 2);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.package_purchase_not_enough_coins), shadowOf(alert).getMessage().toString());
		// The negative button declines the coin store and leaves the package list in place.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap(pkgs, 0);
		TrainingActivity t = (TrainingActivity) next(pkgs);
		// Two seconds of clock let the preview countdown end before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, t.findViewById(R.id.preview_game_fragment).getVisibility());
		assertEquals("Sumas", text(t, R.id.packageName));
		// Back during a round does not finish the activity.
		t.onBackPressed();
		assertFalse(t.isFinishing());

		button(t, 1, "0").performClick();
		until(t, 1);
		// Tag "2" is a wrong answer, stored with answer id 2.
		button(t, 2, "2").performClick();
		until(t, 2);
		// The clock of question 3 is let run out (from 19.5 s on, to keep the test short).
		ReflectionHelpers.setField(t, "answerTime", 19.5f);
		until(t, 3);
		// A timed-out question shows the full 20.0 s limit.
		assertEquals("20.0", text(t, R.id.timeLabel3));
		assertFalse(button(t, 3, "0").isEnabled());
		// The wildcard used on question 4 lowers the count to 4, both in the label and in
		// UserPreferences, and disables the button for that question.
		t.findViewById(R.id.wildcardButton).performClick();
		assertEquals("4", text(t, R.id.availableWildcardsLabel));
		assertEquals(4, ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getInt("availableWildcards", -1));
		assertFalse(t.findViewById(R.id.wildcardButton).isEnabled());
		// Counts the hidden wrong answers: the wildcard hides exactly two of the three, and the
		// right answer stays visible.
		int hidden = 0;
		for (String tag : new String[] { "1", "2", "3" })
			hidden += button(t, 4, tag).getVisibility() == View.INVISIBLE ? 1 : 0;
		assertEquals(2, hidden);
		assertEquals(View.VISIBLE, button(t, 4, "0").getVisibility());
		button(t, 4, "0").performClick();
		until(t, 4);
		assertTrue(t.findViewById(R.id.wildcardButton).isEnabled());
		button(t, 5, "0").performClick();
		until(t, 5);

		List<Answer> answers = answers(t);
		float total = 0;
		HashSet<String> titles = new HashSet<String>();
		for (Answer a : answers) {
			total += a.getAnswerTime();
			titles.add(a.getQuestion().getTitle());
		}
		assertEquals(5, titles.size());
		// Answer ids: 0 for right, 2 for the wrong answer picked, -1 for the time-out.
		assertEquals("0 2 -1 0 0", answers.get(0).getAnswerId() + " " + answers.get(1).getAnswerId() + " " + answers.get(2).getAnswerId()
				+ " " + answers.get(3).getAnswerId() + " " + answers.get(4).getAnswerId());
		assertEquals(answers.get(1).getQuestion().getWrongAnswer2() + " Sin responder", answers.get(1).getAnswerText() + " " + answers.get(2).getAnswerText());
		// The time-out is recorded as 20 s, give or take 0.11.
		assertEquals(20f, answers.get(2).getAnswerTime(), 0.11f);
		// 3 right and 2 wrong earn 1 coin; the average time is the sum of the five answer times
		// divided by 5.
		assertEquals("3 aciertos|2 fallos|" + String.format(ctx.getString(R.string.average_time), total / 5) + "|Has ganado 1 moneda",
				text(t, R.id.rightAnswersLabel) + "|" + text(t, R.id.wrongAnswersLabel) + "|" + text(t, R.id.timeAnswersLabel) + "|"
						+ text(t, R.id.text_coins_title));
		assertEquals(1, GoodsDAO.getInstance(ctx).getAvailableCoins());
		assertEquals(1, ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getInt("availableCoins", -1));

		t.findViewById(R.id.playAgainButton).performClick();
		assertTrue(t.isFinishing());
		// Play again finishes with result 3. Handed that result, the package list stays open with
		// its back button hidden, ready for another pick.
		assertEquals(3, shadowOf(t).getResultCode());
		shadowOf(pkgs).receiveResult(t.getIntent(), 3, null);
		assertFalse(pkgs.isFinishing());
		assertEquals(View.INVISIBLE, pkgs.findViewById(R.id.backButton).getVisibility());
		tap(pkgs, 0);
		assertEquals(TrainingActivity.class.getName(), shadowOf(pkgs).getNextStartedActivity().getComponent().getClassName());
	}

	private static void leaveAndReturn(ActivityController<TrainingActivity> c) throws InterruptedException {
		c.pause().stop();
		// Real time passes while the activity is stopped, and the looper's queue is run before it
		// comes back.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		c.restart().start().resume().visible();
	}

	@Test
	public void leavingTheAppForfeitsTheQuestion() throws Exception {
		Activity pkgs = trainingPackages();
		tap(pkgs, 0);
		// Frames (the 3-2-1) only run as the test moves the clock, so the app can be left during the countdown.
		ShadowChoreographer.setPaused(true);
		ActivityController<TrainingActivity> c = Robolectric.buildActivity(TrainingActivity.class, shadowOf(pkgs).getNextStartedActivity()).setup();
		TrainingActivity t = c.get();
		View background = t.findViewById(R.id.background_red_training);
		// After only 200 ms the preview is still showing, so the app is left in the middle of the
		// countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, t.findViewById(R.id.preview_game_fragment).getVisibility());
		c.pause().stop();
		// Stopping clears the red background, and coming back sets it again.
		assertNull(background.getBackground());
		c.restart().start().resume().visible();
		assertNotNull(background.getBackground());
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return t.findViewById(R.id.preview_game_fragment).getVisibility() == View.GONE;
		});
		// The countdown finished after the return without forfeiting an answer.
		assertEquals(0, answers(t).size());

		// Leaving during question 1 forfeits it as a time-out.
		leaveAndReturn(c);
		until(t, 1);
		// A forfeit is stored like a time-out: id -1 and the full 20 s.
		assertEquals(-1, answers(t).get(0).getAnswerId());
		assertEquals(20f, answers(t).get(0).getAnswerTime(), 0f);
		assertEquals("20.0", text(t, R.id.timeLabel1));

		// Leaving once question 2 is answered, before question 3 shows, forfeits nothing more.
		button(t, 2, "0").performClick();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return answers(t).size() == 2;
		});
		leaveAndReturn(c);
		until(t, 2);
		// An extra half second shows that the second return added no third answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, answers(t).size());
		assertEquals(0, answers(t).get(1).getAnswerId());
	}

	/** The summary rebuilt as the screen turns shows the round's coins again, but credits them once. */
	@Test
	public void turnedSummaryCreditsOnce() throws Exception {
		Activity pkgs = trainingPackages();
		tap(pkgs, 0);
		ActivityController<TrainingActivity> c = Robolectric.buildActivity(TrainingActivity.class, shadowOf(pkgs).getNextStartedActivity()).setup();
		for (int i = 0; i < 5; i++)
			answers(c.get()).add(new Answer(null, 0, 2.5f, 0));
		c.get().showGameResume();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the activity as a rotation would. The coins stay at 2 afterwards, so
		// the round was credited once.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, GoodsDAO.getInstance(ctx).getAvailableCoins());
	}

	@Test
	public void noWildcardLeftCoinsByRightAnswersAndBackToTheMenu() throws Exception {
		Activity pkgs = trainingPackages();
		// Six spends, enough to leave no wildcards, as the "0" label below confirms.
		for (int i = 0; i < 6; i++)
			GoodsDAO.getInstance(ctx).spendWildcard(true, ctx);
		tap(pkgs, 0);
		TrainingActivity t = (TrainingActivity) next(pkgs);
		// With the clock stopped, no time-out is added while the test replaces the answer list.
		t.stopTimer();
		assertEquals("0", text(t, R.id.availableWildcardsLabel));
		assertFalse(t.findViewById(R.id.wildcardButton).isEnabled());
		List<Answer> answers = answers(t);
		List<View> results = new ArrayList<View>();
		// No right answer: no coins, no coin overlay. Five: two coins.
		for (int right : new int[] { 0, 5 }) {
			answers.clear();
			for (int i = 0; i < 5; i++)
				answers.add(new Answer(null, i < right ? 0 : 1, 2.5f, 0));
			t.showGameResume();
			shadowOf(Looper.getMainLooper()).idle();
			// Each pass keeps the summary fragment's view for the checks after the loop.
			results.add(((Fragment) ReflectionHelpers.getField(t, "trainingResumeFragment")).getView());
		}
		assertEquals("0 aciertos|5 fallos|Tiempo medio: 2.5 s", text(results.get(0), R.id.rightAnswersLabel) + "|"
				+ text(results.get(0), R.id.wrongAnswersLabel) + "|" + text(results.get(0), R.id.timeAnswersLabel));
		assertEquals(View.GONE, results.get(0).findViewById(R.id.coinsView).getVisibility());
		assertEquals("5 aciertos|0 fallos|Has ganado 2 monedas", text(results.get(1), R.id.rightAnswersLabel) + "|"
				+ text(results.get(1), R.id.wrongAnswersLabel) + "|" + text(results.get(1), R.id.text_coins_title));
		assertEquals(View.VISIBLE, results.get(1).findViewById(R.id.coinsView).getVisibility());
		// 0 right earn nothing and 5 right earn 2, so 2 coins in all.
		assertEquals(2, GoodsDAO.getInstance(ctx).getAvailableCoins());
		// Tapping the coin overlay hides it.
		results.get(1).findViewById(R.id.coinsView).performClick();
		assertEquals(View.GONE, results.get(1).findViewById(R.id.coinsView).getVisibility());

		// Back to the menu: each screen passes result 0 up and closes, back to Home.
		results.get(1).findViewById(R.id.backToMenuButton).performClick();
		assertTrue(t.isFinishing());
		// Result 0 closes the training, then the package list, then the new-game screen, as each
		// one receives it.
		assertEquals(0, shadowOf(t).getResultCode());
		shadowOf(pkgs).receiveResult(t.getIntent(), 0, null);
		assertTrue(pkgs.isFinishing());
		assertEquals(0, shadowOf(pkgs).getResultCode());
		shadowOf(selection).receiveResult(pkgs.getIntent(), 0, null);
		assertTrue(selection.isFinishing());
	}

	@Test
	public void anAnswersSoundLetsGoOfItsPlayerOnceItHasPlayed() {
		// Every media source reports a length of 300 ms, so one second of clock is enough for the
		// sound to finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of each MediaPlayer created, so its state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SoundDAO.getInstance(ctx).playOKAnswerButtonSound(ctx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// END is the state a MediaPlayer reaches once released, so the player was let go after it
		// finished.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
