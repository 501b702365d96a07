/*
 * Drives the ranking screen with Robolectric. Players are registered and turns played through
 * AppTest helpers, then a user signs in and opens the ranking from the home screen or from
 * settings. loading reads the progress overlay, tab taps a tab and waits for that overlay to hide,
 * and shown flattens the header and every list row into one string, so a whole ranking is checked
 * by a single assertEquals. The tests count ranking requests through a RankingDAO listener, check
 * that a user without a session gets only an alert, and check that taps made during a load are
 * ignored and that a failed request frees the tabs.
 */
package com.jalnenia.trivias.Activities.Ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.DAO.Reader.Backend.RankingDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

public class RankingJobsTest extends AppTest {

	/**
	 * True while the progress_relative overlay is visible, which these tests read as a ranking
	 * request still in flight.
	 */
	private static boolean loading(Activity r) {
		return r.findViewById(R.id.progress_relative).getVisibility() == View.VISIBLE;
	}

	/** Taps a tab and waits for its answer. */
	private static void tab(Activity r, int id) throws Exception {
		r.findViewById(id).performClick();
		// Waits on the overlay rather than on the list, so the same helper serves a failed request
		// as well as a successful one.
		waitFor(() -> !loading(r));
	}

	/** Own place and points, then each row as "place name points". */
	private static String shown(Activity r) {
		// The user's own place and points come first, joined by a slash: place 2 with 100 points
		// gives "2/100".
		StringBuilder b = new StringBuilder(((TextView) r.findViewById(R.id.currentUserPosition)).getText() + "/"
				+ ((TextView) r.findViewById(R.id.pointsTextField)).getText());
		ListView list = (ListView) r.findViewById(R.id.ranking_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built straight from the adapter, so the check does not depend on the
			// ListView having laid out any children.
			View row = list.getAdapter().getView(i, null, list);
			// Rows reuse the header's ids, and the position id opens each entry with ", ", so a
			// row gives ", 1 <name> 150".
			for (int id : new int[] { R.id.currentUserPosition, R.id.userNameTextField, R.id.pointsTextField })
				b.append(id == R.id.currentUserPosition ? ", " : " ").append(((TextView) row.findViewById(id)).getText());
		}
		return b.toString();
	}

	@Test
	public void rankingsFromClockAndSettings() throws Exception {
		for (String u : new String[] { "ana", "luis", "maria", "pedro" })
			register(u, "clave", u + "@example.com");
		turn("luis", "ana", "", 10);
		turn("ana", "luis", "1", 20);
		turn("maria", "pedro", "", 30);
		// Closes the week between turns, so only the turn after this call counts on the week tab:
		// one player at 40 and the rest at 0.
		GameServer.endWeek();
		turn("pedro", "ana", "", 8);
		Activity home = signInByEmailAndLoadGames("ana", "clave");
		// A one-slot array, so the anonymous listener can raise a count the test reads. Success
		// and failure both count as an answer.
		final int[] answers = { 0 };
		RankingDAO.getInstance(ctx).addGetAllPlayersAllTimeRankingListeners(new RankingDAO.GetAllPlayersAllTimeRankingListener() {
			public void onSuccessfulGetAllPlayersAllTimeRanking() { answers[0]++; }
			public void onFailureGetAllPlayersAllTimeRanking(String message) { answers[0]++; }
		});
		home.findViewById(R.id.button_arrow).performClick();
		home.findViewById(R.id.ranking_button).performClick();
		Activity r = next(home);
		// Waits for both the UI and the listener, so at least one answer has arrived before the
		// screen is read.
		waitFor(() -> !loading(r) && answers[0] > 0);
		assertEquals("2/100, 1 maria 150, 2 ana 100, 3 luis 50, 4 pedro 40", shown(r));
		// The app's tasks run one after another: when this one is done, a second request would have answered.
		final boolean[] flushed = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) { return null; }
			protected void onPostExecute(Void v) { flushed[0] = true; }
		}.execute();
		// The count is read only after this wait, so a second request still queued could not be
		// missed.
		waitFor(() -> flushed[0]);
		assertEquals("all players, all time requested once", 1, answers[0]);
		tab(r, R.id.week_button);
		assertEquals("2/0, 1 pedro 40, 2 ana 0, 3 luis 0, 4 maria 0", shown(r));
		tab(r, R.id.friends_button);
		// Only three of the four accounts appear on the friends tab.
		assertEquals("3/0, 1 pedro 40, 2 luis 0, 3 ana 0", shown(r));
		tab(r, R.id.always_button);
		assertEquals("1/100, 1 ana 100, 2 luis 50, 3 pedro 40", shown(r));
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.rankingButton).performClick();
		Activity fromSettings = next(settings);
		waitFor(() -> !loading(fromSettings));
		// Opened from settings, the screen starts again on all players, all time, not on the tab
		// left selected in the first screen.
		assertEquals("2/100, 1 maria 150, 2 ana 100, 3 luis 50, 4 pedro 40", shown(fromSettings));
	}

	@Test
	public void trainingHasNoRanking() throws Exception {
		// The no-register button and then the alert layout enter the app without an account.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.noRegisterButton).performClick();
		login.findViewById(R.id.no_register_alert_layout).performClick();
		Activity home = next(login);
		home.findViewById(R.id.button_arrow).performClick();
		home.findViewById(R.id.ranking_button).performClick();
		String message = ctx.getString(R.string.ranking_not_available_without_session);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No activity is queued, so the ranking screen was never started.
		assertNull(shadowOf(home).peekNextStartedActivity());
		// Clears the recorded dialogs, so the next getLatestAlertDialog can only be the one the
		// settings path shows.
		ShadowAlertDialog.reset();
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.rankingButton).performClick();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(settings).peekNextStartedActivity());
	}

	@Test
	public void tabsWaitForTheAnswerAndAFailureFreesThem() throws Exception {
		register("ana", "clave", "ana@example.com");
		Activity home = signInByEmailAndLoadGames("ana", "clave");
		home.findViewById(R.id.button_arrow).performClick();
		home.findViewById(R.id.ranking_button).performClick();
		Activity r = next(home);
		waitFor(() -> !loading(r));
		// A tap while a ranking loads is ignored: friends all time comes, not friends this week.
		r.findViewById(R.id.friends_button).performClick();
		r.findViewById(R.id.week_button).performClick();
		waitFor(() -> !loading(r));
		// all-time keeps the active drawable and week the inactive one, so the week tap was
		// dropped.
		assertEquals(R.drawable.activo01, shadowOf(r.findViewById(R.id.always_button).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.inactivo02, shadowOf(r.findViewById(R.id.week_button).getBackground()).getCreatedFromResId());
		// With the server gone, the request fails and the tabs are free again.
		GameServer.stop();
		// tab still returns because it waits only on the overlay, which hides on failure too.
		tab(r, R.id.week_button);
		assertFalse(loading(r));
		assertEquals(View.VISIBLE, r.findViewById(R.id.listLayout).getVisibility());
	}
}
