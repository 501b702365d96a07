/*
 * Tests the three ways of picking an opponent from the new-game screen, signed in by email or by
 * Facebook. post sends form requests to the URL held in the trivias.server system property, as
 * another device would. facebookAccount sets the facebook.* properties that the Facebook sign-in
 * uses, and recentFriend writes a recent opponent to the local database. newGameScreen signs in
 * and reaches the new-game screen, and open goes on to the friends or search screen. rows and
 * background read the laid-out opponent list, and pick taps invite and returns the Game handed to
 * package selection. After each test the facebook.* properties are cleared.
 */
package com.jalnenia.trivias.Activities.SelectOpponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.GameServer;

/** Jobs of choosing an opponent: a friend (email and Facebook user), a searched rival, a random rival. */
public class ChooseOpponentJobsTest extends AppTest {

	/**
	 * System properties outlive a test; without this, a later email test would still see a
	 * Facebook account.
	 */
	@After
	public void signOutOfFacebook() {
		for (String key : new String[] { "facebook.userId", "facebook.userName", "facebook.friendIds", "facebook.friendNames" })
			System.clearProperty(key);
	}

	/** Signs in from LoginActivity (by email with a password, else by Facebook) and opens the new-game screen. */
	Activity newGameScreen(String id, String password) throws Exception {
		// from starts as login and becomes the email screen when a password is given, so the wait
		// below watches whichever screen signs in.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get(), from = login;
		// A null password takes the Facebook path, which gets its account from the facebook.*
		// properties.
		if (password != null) {
			login.findViewById(R.id.mailButton).performClick();
			from = next(login);
			((EditText) from.findViewById(R.id.userEditText)).setText(id);
			((EditText) from.findViewById(R.id.passwordEditText)).setText(password);
			from.findViewById(R.id.loginUserButton).performClick();
		} else {
			login.findViewById(R.id.facebookButton).performClick();
		}
		// An effectively final copy for the lambda, since from is reassigned above.
		Activity signIn = from;
		waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		Activity home = next(signIn);
		// Waits until GameDAO returns a non-null games list, so the new-game button is tapped on a
		// home screen that has finished loading.
		waitFor(() -> GameDAO.getInstance(ctx).getUserGames() != null);
		home.findViewById(R.id.newGameButton).performClick();
		return next(home);
	}

	/** Opens the friends screen (my friends) or the search screen from the new-game screen. */
	static Activity open(Activity newGame, int choice) throws Exception {
		newGame.findViewById(R.id.layout_my_friends).performClick();
		newGame.findViewById(choice).performClick();
		return next(newGame);
	}

	/** A request another device makes to the server stand-in. */
	static void post(String endpoint, String form) throws Exception {
		// The base URL comes from the trivias.server property, so the request goes to whichever
		// server that property names.
		HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("trivias.server") + "/" + endpoint).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			// Every request starts with securityTokenId=x, so form must already be URL-encoded and
			// must not begin with '&'.
			out.write(("securityTokenId=x&" + form).getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test at once, so a rejected setup request cannot go
		// unnoticed.
		assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
	}

	/** The home user starts a game against the away user on his own device. */
	static void startGame(String home, String away) throws Exception {
		// gameId is left empty and the package fixed at 101. Each loop pass adds one question, for
		// example i=1 appends &q1=P1&q1ansCorrect=A&answer1=0&answer1Points=10&answer1seconds=2.
		StringBuilder b = new StringBuilder("userId=" + home + "&homeUserId=" + home + "&awayUserId=" + away
				+ "&homeUserName=" + home + "&awayUserName=" + away + "&gameId=&packageId=101&packageName=Sumas");
		for (int i = 1; i <= 5; i++)
			b.append("&q" + i + "=P" + i + "&q" + i + "ansCorrect=A&answer" + i + "=0&answer" + i + "Points=10&answer" + i + "seconds=2");
		post("UpdateGame", b.toString());
	}

	/** The Facebook stand-in signs in Marta Ruiz (1000) with these friends; Luisa Pérez (1001) and Jorge Gil (1002) have accounts. */
	static void facebookAccount(String friendIds, String friendNames) throws Exception {
		System.setProperty("facebook.userId", "1000");
		System.setProperty("facebook.userName", "Marta Ruiz");
		System.setProperty("facebook.friendIds", friendIds);
		System.setProperty("facebook.friendNames", friendNames);
		// The names are already percent-encoded. These two posts give ids 1001 and 1002 names on
		// the server, which makes them the friends with an account.
		post("RefreshUserData", "userId=1001&name=Luisa+P%C3%A9rez");
		post("RefreshUserData", "userId=1002&name=Jorge+Gil");
	}

	/** A recent friend, stored as the app stores the opponent picked. */
	void recentFriend(String id, String name, String deviceId) throws Exception {
		// The deviceId is stored too. One equal to this device's token is what raises the
		// same-device alert in friendListRules.
		DatabaseManagerDAO.getInstance(ctx).storeNewRecentFriend(
				new Opponent(new JSONObject().put("userId", id).put("name", name).put("deviceId", deviceId)), ctx);
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so alert can wrap calls such as open.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** The message of the alert the action shows. */
	static String alert(Action action) throws Exception {
		// The dialog shown before the action is kept, so the wait ends only when a new dialog
		// appears, not on one left by an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static List<String> rows(Activity screen, String typed) {
		// A non-null typed replaces the search text first, which filters the list. null reads the
		// list as it is, and "" clears the filter.
		if (typed != null)
			((EditText) screen.findViewById(R.id.searchEditText)).setText(typed);
		ListView list = (ListView) screen.findViewById(R.id.opponents_list);
		// Measuring and laying out in a fixed 480x4000 area makes the ListView create child views
		// for the rows that fit. Only those children are read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.playerName)).getText().toString());
		return names;
	}

	static String background(Activity screen, int row) {
		View cell = ((ListView) screen.findViewById(R.id.opponents_list)).getChildAt(row);
		// Resource entry names rather than ids, so the assertions compare readable drawable names.
		String name = screen.getResources().getResourceEntryName(
				shadowOf(cell.findViewById(R.id.general_background_cell_search).getBackground()).getCreatedFromResId());
		// A row that opens a table shows imageExtraHeader and gets a "header+" prefix; a one-row
		// table gives "header+tablaunica".
		return cell.findViewById(R.id.imageExtraHeader).getVisibility() == View.VISIBLE ? "header+" + name : name;
	}

	static void invite(Activity screen, int row) {
		((ListView) screen.findViewById(R.id.opponents_list)).getChildAt(row).findViewById(R.id.inviteButton).performClick();
	}

	/** Taps a row's invite button; gives the game handed to package selection. */
	static Game pick(Activity screen, int row) {
		invite(screen, row);
		// getNextStartedActivity consumes the queued intent, so each pick sees only the start it
		// caused.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity", intent.getComponent().getClassName());
		return (Game) intent.getSerializableExtra("game");
	}

	static void assertGame(String home, String away, Game game) {
		// Both sides are compared as id/name pairs in one string, in the form "home id/name vs
		// away id/name".
		assertEquals(home + " vs " + away, game.getHomeUserId() + "/" + game.getHomeUserName() + " vs " + game.getAwayUserId() + "/" + game.getAwayUserName());
	}

	@Test
	public void playFriendAsEmailUser() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		// A game already running between the two users. The friends list below leaves that recent
		// friend out.
		startGame("luis", "ana");
		Activity newGame = newGameScreen("ana", "clave1");
		recentFriend("luis", "Luis", "");
		recentFriend("pedro", "Pedro Luna", "");
		recentFriend("lucia", "Lucía Martín", "");
		Activity friends = open(newGame, R.id.layout_my_friends_selection);
		assertEquals(Arrays.asList("Lucía Martín", "Pedro Luna"), rows(friends, null));
		// Case, accents and a leading space are ignored, so " LUCIA m" matches one name.
		assertEquals(Arrays.asList("Lucía Martín"), rows(friends, " LUCIA m"));
		// The game has the signed-in user at home and the picked friend away.
		assertGame("ana/ana", "lucia/Lucía Martín", pick(friends, 0));
	}

	@Test
	public void playFriendAsFacebookUser() throws Exception {
		// Of the four friends, the first two have named accounts on the server (set in
		// facebookAccount) and the last two do not.
		facebookAccount("1001,1002,1003,1004", "Luisa Pérez,Jorge Gil,Lucía Soto,Lucas Vidal");
		Activity friends = open(newGameScreen("1000", null), R.id.layout_my_friends_selection);
		// Waits, because the rows appear only after an asynchronous request.
		waitFor(() -> rows(friends, null).size() == 4);
		// Friends with an account first, then the others, each part sorted by name and drawn as one table.
		assertEquals(Arrays.asList("Jorge Gil", "Luisa Pérez", "Lucas Vidal", "Lucía Soto"), rows(friends, null));
		assertEquals(Arrays.asList("header+tablasuperior002_amigos", "tablainferior002_amigos", "header+tablasuperior002_amigos",
				"tablainferior002_amigos"), Arrays.asList(background(friends, 0), background(friends, 1), background(friends, 2), background(friends, 3)));
		// Filtering by "lu" leaves one friend with an account, drawn as a one-row table, and two
		// others.
		assertEquals(Arrays.asList("Luisa Pérez", "Lucas Vidal", "Lucía Soto"), rows(friends, "lu"));
		assertEquals("header+tablaunica", background(friends, 0));
		// Row 1 is a friend without an account, and the game still gets that friend's id and name.
		assertGame("1000/Marta Ruiz", "1004/Lucas Vidal", pick(friends, 1));
	}

	@Test
	public void friendsListShowsEachFriendOnceAndOnlyTheAccountsOwn() throws Exception {
		// Stores a different user id, with a recent friend picked under it, to check that only the
		// signed-in account's friends are listed.
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("userId", "ana").commit();
		recentFriend("marta", "Marta Díaz", ""); // picked by ana, signed in earlier on this device
		facebookAccount("1001,1002,1003", "Luisa Pérez,Jorge Gil,Lucía Soto");
		Activity newGame = newGameScreen("1000", null);
		Activity friends = open(newGame, R.id.layout_my_friends_selection);
		waitFor(() -> rows(friends, null).size() >= 3);
		assertGame("1000/Marta Ruiz", "1001/Luisa Pérez", pick(friends, 1));
		// The second visit comes after the pick just stored a recent friend: that friend is listed
		// once, and the other account's friend stays out.
		Activity again = open(newGame, R.id.layout_my_friends_selection);
		waitFor(() -> rows(again, null).size() >= 3);
		assertEquals(Arrays.asList("Jorge Gil", "Luisa Pérez", "Lucía Soto"), rows(again, null));
	}

	@Test
	public void searchRival() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		register("luisito", "clave3", "luisito@example.com");
		post("RefreshUserData", "userId=1002&name=Luisa+P%C3%A9rez");
		startGame("luis", "ana");
		Activity search = open(newGameScreen("ana", "clave1"), R.id.layout_search_rival);
		EditText text = (EditText) search.findViewById(R.id.searchEditText);
		text.setText("lu");
		// Two characters are too few; the message is formatted with the minimum, 3.
		assertEquals(String.format(ctx.getString(R.string.search_min_characters_error), 3), alert(() -> text.onEditorAction(EditorInfo.IME_ACTION_DONE)));
		text.setText("123");
		// All-digit text is rejected with its own message.
		assertEquals(ctx.getString(R.string.numeric_user_error), alert(() -> text.onEditorAction(EditorInfo.IME_ACTION_DONE)));
		text.setText("lui");
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// luis already plays with ana, so he is not offered.
		waitFor(() -> rows(search, null).size() == 2);
		assertEquals(Arrays.asList("luisito", "Luisa Pérez"), rows(search, null));
		assertGame("ana/ana", "1002/Luisa Pérez", pick(search, 1));
	}

	@Test
	public void randomRival() throws Exception {
		register("ana", "clave1", "ana@example.com");
		register("luis", "clave2", "luis@example.com");
		startGame("luis", "ana");
		Activity newGame = newGameScreen("ana", "clave1");
		View random = newGame.findViewById(R.id.layout_aleat);
		// The only other account already plays this user, so the tap gives the error alert and
		// starts nothing.
		assertEquals(ctx.getString(R.string.get_random_player_error), alert(() -> random.performClick()));
		assertNull(shadowOf(newGame).getNextStartedActivity());
		// Once a third account exists, a random pick starts package selection with a game against
		// it.
		register("maria", "clave3", "maria@example.com");
		random.performClick();
		waitFor(() -> shadowOf(newGame).peekNextStartedActivity() != null);
		assertGame("ana/ana", "maria/maria", (Game) shadowOf(newGame).getNextStartedActivity().getSerializableExtra("game"));
	}

	/** The friends list of a signed-in email user: its filter, one row per friend, and the same-device check. */
	@Test
	public void friendListRules() throws Exception {
		// Sets up an email-signed-in user directly through UserDAO and preferences, without the
		// sign-in screens.
		UserDAO.getInstance(ctx).markUserAsEmailLogged(ctx);
		UserDAO.getInstance(ctx).updateASTrivialUserWithEmailUser("ana", null, ctx);
		// The device's own token; a recent friend stored with this deviceId counts as being on the
		// same device.
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("APNS_TOKEN_KEY", "tok-ana").commit();
		recentFriend("pedro", "Pedro Luna", "");
		recentFriend("lucia", "Lucía Martín", "");
		recentFriend("tomas", "Tomás Ruiz", "tok-ana");
		// A second copy of an earlier recent friend, to check that each friend gets one row.
		recentFriend("lucia", "Lucía Martín", "");
		Activity friends = Robolectric.buildActivity(SelectOpponentActivity.class).setup().get();
		assertEquals(Arrays.asList("Lucía Martín", "Pedro Luna", "Tomás Ruiz"), rows(friends, null));
		// Every word typed starts a word of the name, in the name's order; accents and case do not count.
		assertEquals(Arrays.asList("Lucía Martín", "Pedro Luna"), rows(friends, "LU"));
		assertEquals(Arrays.asList("Lucía Martín"), rows(friends, "lucia mar"));
		assertEquals(Arrays.asList(), rows(friends, "martin lucia"));
		// "ia" starts no word, so nothing matches even though it sits inside names.
		assertEquals(Arrays.asList(), rows(friends, "ia"));
		assertEquals(3, rows(friends, "").size());
		// Row 2 is the friend stored with this device's token.
		assertEquals(ctx.getString(R.string.same_deviceId_error), alert(() -> invite(friends, 2)));
		assertNull(shadowOf(friends).getNextStartedActivity());
	}

	@Test
	public void serverUnreachable() throws Exception {
		facebookAccount("1001", "Luisa Pérez");
		Activity newGame = newGameScreen("1000", null);
		// Stopped after sign-in, so both requests below fail.
		GameServer.stop();
		assertEquals(ctx.getString(R.string.get_random_player_error), alert(() -> newGame.findViewById(R.id.layout_aleat).performClick()));
		assertEquals(ctx.getString(R.string.loading_contacts_error), alert(() -> open(newGame, R.id.layout_my_friends_selection)));
	}

	/** Friends and search screens left before the server answers: the next screen gets the answer, the left ones neither it nor their backgrounds. */
	@Test
	public void screensLeftBeforeTheServerAnswersLetGo() throws Exception {
		facebookAccount("1001,1002", "Luisa Pérez,Jorge Gil");
		Activity newGame = newGameScreen("1000", null);
		List<Runnable> requests = new ArrayList<>();
		// Tasks submitted while the override is in place are only collected, so both screens can
		// be destroyed before any answer arrives.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		newGame.findViewById(R.id.layout_my_friends).performClick();
		newGame.findViewById(R.id.layout_my_friends_selection).performClick();
		// The friends screen is built from the started intent and taken straight through pause,
		// stop and destroy.
		Activity friendsLeft = Robolectric.buildActivity(SelectOpponentActivity.class, shadowOf(newGame).getNextStartedActivity()).setup().pause().stop().destroy().get();
		newGame.findViewById(R.id.layout_my_friends).performClick();
		newGame.findViewById(R.id.layout_search_rival).performClick();
		ActivityController<SearchOpponentActivity> search = Robolectric.buildActivity(SearchOpponentActivity.class, shadowOf(newGame).getNextStartedActivity()).setup();
		((EditText) search.get().findViewById(R.id.searchEditText)).setText("lui");
		((EditText) search.get().findViewById(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		search.pause().stop().destroy();
		// The override is removed before the held tasks go to the serial executor, so they and any
		// later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		requests.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		Activity friends = open(newGame, R.id.layout_my_friends_selection);
		waitFor(() -> rows(friends, null).size() == 2);
		// The destroyed screens' lists stay empty, and the left friends screen's top bar has no
		// background.
		assertEquals(0, ((ListView) friendsLeft.findViewById(R.id.opponents_list)).getAdapter().getCount());
		assertEquals(0, ((ListView) search.get().findViewById(R.id.opponents_list)).getAdapter().getCount());
		assertNull(friendsLeft.findViewById(R.id.topBarLayout).getBackground());
	}

	/** The other friends' table below a one-row table: top, middle and bottom rows; filtered down to one row, a single table. */
	@Test
	public void otherFriendsTableUnderAShorterOne() throws Exception {
		facebookAccount("1001,1003,1004,1005", "Luisa Pérez,Ana Soto,Bea Gil,Carla Paz");
		Activity friends = open(newGameScreen("1000", null), R.id.layout_my_friends_selection);
		waitFor(() -> rows(friends, null).size() == 4);
		assertEquals(Arrays.asList("header+tablaunica", "header+tablasuperior002_amigos", "tablaintermedia002_amigos", "tablainferior002_amigos"),
				Arrays.asList(background(friends, 0), background(friends, 1), background(friends, 2), background(friends, 3)));
		assertEquals(Arrays.asList("Carla Paz"), rows(friends, "carla"));
		assertEquals("header+tablaunica", background(friends, 0));
	}
}
