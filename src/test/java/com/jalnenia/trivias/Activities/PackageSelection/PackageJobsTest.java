/*
 * Robolectric tests of buying, downloading and updating question packages, both as a training
 * player and as a signed-in user, driven through the same screens a player uses. Helpers read the
 * list rows as a compact string, tap a row and answer the alert that follows, count a package's
 * rows in the Question table and its files under the app's files directory, and post forms to the
 * server named by the trivias.server property. Tests reach Home through LoginActivity and wait
 * until three packages are known and synchronisation has stopped. Some tests hold AsyncTask work
 * in a list, open or close screens in the meantime, then replay that work on the serial executor.
 */
package com.jalnenia.trivias.Activities.PackageSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.Activities.Store.CoinsStoreActivity;
import com.jalnenia.trivias.Activities.Training.TrainingActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Packages.PackageDAO;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The question-package jobs, run from LoginActivity against the game server stand-in. */
public class PackageJobsTest extends AppTest {

	/** The rows as the list shows them: id, + available / - not, P pending, then the price. */
	static String rows(Activity packages) {
		ListView list = packages.findViewById(R.id.packages_list);
		StringBuilder s = new StringBuilder();
		// Example: "101+0 102-P0 103-20" means 101 available at 0 coins, 102 not available but
		// pending download at 0, and 103 not available at 20.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Package p = (Package) list.getAdapter().getItem(i);
			s.append(p.getPackageId()).append(p.isAvailable() ? "+" : "-").append(p.isPendingToDownload() ? "P" : "")
					.append(p.getPriceInCoins()).append(' ');
		}
		// trim drops the space left after the last row.
		return s.toString().trim();
	}

	/** Taps row i and returns the message of the alert it opens. */
	static String tapRow(Activity packages, int i) {
		((ListView) packages.findViewById(R.id.packages_list)).performItemClick(null, i, i);
		// message() drains the looper first, so the alert opened by the click exists before it is
		// read.
		return message();
	}

	/**
	 * Throws NullPointerException if no alert has ever been shown.
	 */
	static String message() {
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the latest alert and waits for the alert that ends the download. */
	void confirmAndWait(int endText) throws InterruptedException {
		// The first press confirms the purchase or update. The second press dismisses the end
		// alert, so the next tapRow reads a new alert rather than this one.
		answer(DialogInterface.BUTTON_POSITIVE);
		String end = ctx.getString(endText);
		// The download runs in the background; each poll drains the looper so its result can post
		// the end alert.
		waitFor(() -> message().equals(end));
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	int questions(String packageId) {
		// Counts a package's questions with a parameterised query; try-with-resources closes the
		// cursor.
		try (Cursor c = DatabaseManagerDAO.getInstance(ctx).getReadableDatabase()
				.rawQuery("SELECT * FROM Question WHERE packageId=?", new String[] { packageId })) {
			return c.getCount();
		}
	}

	int files(String packageId) {
		// list() returns null when the package directory does not exist, which counts as 0 files.
		String[] names = new File(ctx.getFilesDir(), packageId).list();
		return names == null ? 0 : names.length;
	}

	SharedPreferences prefs() {
		return ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
	}

	Activity trainingHome() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.noRegisterButton).performClick();
		login.findViewById(R.id.no_register_alert_layout).performClick();
		Activity home = next(login);
		// Home fetches the package list on arrival; the test waits for three packages and for the
		// synchronisation to end so taps are not held back.
		waitFor(() -> PackageDAO.getInstance(ctx).getPackages().size() == 3 && !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		return home;
	}

	/** A request to the stand-in as another device of the user would send it. */
	static String server(String endpoint, String form) throws Exception {
		// Posts a url-encoded form to /TriviAS_Server/<endpoint> with a fixed security token
		// appended. setDoOutput makes it a POST. Reading the input stream sends the request and
		// throws IOException on an error status.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("trivias.server") + "/TriviAS_Server/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((form + "&securityTokenId=t").getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Signs ana in (with 25 coins won in training before) and lets Home transfer the coins and synchronise. */
	ActivityController<HomeActivity> signIn() throws Exception {
		// Coins count as both available and pending to add, so after sign-in Home asks to transfer
		// them to the account; the test accepts.
		prefs().edit().putInt("availableCoins", 25).putInt("pendingToAddCoins", 25).commit();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.mailButton).performClick();
		Activity form = next(login);
		((EditText) form.findViewById(R.id.userEditText)).setText("ana");
		((EditText) form.findViewById(R.id.passwordEditText)).setText("clave");
		form.findViewById(R.id.loginUserButton).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		// Builds Home from the intent the sign-in screen queued, which consumes that intent.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(form).getNextStartedActivity()).setup();
		String transfer = ctx.getString(R.string.transfer_coins);
		waitFor(() -> message().equals(transfer));
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> PackageDAO.getInstance(ctx).getPackages().size() == 3 && !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		return home;
	}

	Activity trainingPackages(Activity home) throws Exception {
		// Path to the list: new game, then the modes screen, then training.
		home.findViewById(R.id.newGameButton).performClick();
		Activity modes = next(home);
		modes.findViewById(R.id.layout_training).performClick();
		return next(modes);
	}

	@Test
	public void firstLaunchInstallsDefaultsAndTrainingStartsOnAnAvailablePackage() throws Exception {
		Activity home = trainingHome();
		// First-launch defaults: 5 wildcards, and package 101 installed with 100 questions and 101
		// files.
		assertEquals(5, GoodsDAO.getInstance(ctx).getAvailableWildcards());
		assertEquals(100, questions("101"));
		assertEquals(101, files("101"));
		// Installed from the assets, once: their register was made, then dated by the server's definition.
		try (Cursor c = DatabaseManagerDAO.getInstance(ctx).getReadableDatabase().rawQuery("SELECT date FROM Database", null)) {
			assertEquals(1, c.getCount());
		}
		assertFalse(prefs().getBoolean("firstRun", true));

		Activity packages = trainingPackages(home);
		// 101 is free and available, 102 is free but not owned, and 103 costs 20 and is not owned.
		assertEquals("101+0 102-0 103-20", rows(packages));
		// A package not yet bought offers to buy it instead of starting a round.
		assertEquals(ctx.getString(R.string.package_purchase_question, "Restas", 0), tapRow(packages, 1));
		// Declining leaves the list as it was, so the next tap on row 0 gets no purchase alert.
		answer(DialogInterface.BUTTON_NEGATIVE);
		((ListView) packages.findViewById(R.id.packages_list)).performItemClick(null, 0, 0);
		// Tapping an available package starts TrainingActivity with a Game for that package
		// instead of opening an alert.
		Intent round = shadowOf(packages).getNextStartedActivity();
		assertEquals(TrainingActivity.class.getName(), round.getComponent().getClassName());
		assertEquals("101", ((Game) round.getSerializableExtra("game")).getPackageId());
	}

	@Test
	public void trainingBuysPackagesWithLocalCoinsOrOffersCoins() throws Exception {
		Activity packages = trainingPackages(trainingHome());
		// With 0 coins, 103 at 20 cannot be bought; confirming the alert sends the player to
		// CoinsStoreActivity.
		assertEquals(ctx.getString(R.string.package_purchase_not_enough_coins), tapRow(packages, 2));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CoinsStoreActivity.class.getName(), shadowOf(packages).getNextStartedActivity().getComponent().getClassName());

		GoodsDAO.getInstance(ctx).addCoins(25, true, ctx); // won in training rounds
		// 102 costs 0, so it downloads once confirmed.
		tapRow(packages, 1);
		confirmAndWait(R.string.package_did_download_ok);
		assertEquals(ctx.getString(R.string.package_purchase_question, "Multiplicaciones", 20), tapRow(packages, 2));
		confirmAndWait(R.string.package_did_download_ok);
		// The progress bar reaches 100 when a download ends.
		assertEquals(100, ((PackageSelectionActivity) packages).barProgress);
		assertEquals("101+0 102+0 103+20", rows(packages));
		assertEquals(100, questions("103"));
		assertEquals(101, files("103"));
		// 25 coins minus 20 for 103 leaves 5, both in GoodsDAO and in the saved preference.
		assertEquals(5, GoodsDAO.getInstance(ctx).getAvailableCoins());
		assertEquals(5, prefs().getInt("availableCoins", -1));
	}

	/** Lists left earlier, one untouched and one with Multiplicaciones tapped, are destroyed as the system does. */
	@Test
	public void onlyTheOpenListAnswersADownloadOrAnUpdate() throws Exception {
		Activity home = trainingHome();
		home.findViewById(R.id.newGameButton).performClick();
		Activity modes = next(home);
		// Two lists are opened and destroyed: the first untouched, the second after tapping 103
		// with no coins and going to the store.
		for (int left = 0; left < 2; left++) {
			modes.findViewById(R.id.layout_training).performClick();
			ActivityController<PackageSelectionActivity> list = Robolectric.buildActivity(PackageSelectionActivity.class,
					shadowOf(modes).getNextStartedActivity()).setup();
			if (left == 1) {
				assertEquals(ctx.getString(R.string.package_purchase_not_enough_coins), tapRow(list.get(), 2));
				answer(DialogInterface.BUTTON_POSITIVE);
			}
			// Walks the list through pause, stop and destroy, so any callbacks it left registered
			// belong to a destroyed activity.
			list.pause().stop().destroy();
		}
		modes.findViewById(R.id.layout_training).performClick();
		Activity packages = next(modes);
		tapRow(packages, 1);
		confirmAndWait(R.string.package_did_download_ok);
		String downloaded = ctx.getString(R.string.package_did_download_ok);
		// Exactly one "download ended" alert shows that the destroyed lists did not also react to
		// the download.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && downloaded.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		// 102 is free, so the balance stays at 0.
		assertEquals(0, prefs().getInt("availableCoins", -1));

		// The server's Sumas is newer than the one installed: a new launch of Home updates it.
		DatabaseManagerDAO.getInstance(ctx).getWritableDatabase().execSQL("UPDATE Package SET version='0.9' WHERE packageId='101'");
		// Building Home again with its old intent starts a new synchronisation, which replaces the
		// lowered version with the server's 1.0.
		Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
		waitFor(() -> !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		try (Cursor c = DatabaseManagerDAO.getInstance(ctx).getReadableDatabase().rawQuery("SELECT version FROM Package WHERE packageId='101'", null)) {
			assertTrue(c.moveToFirst() && c.getString(0).equals("1.0"));
		}
		// Updating an owned package costs no coins.
		assertEquals(0, GoodsDAO.getInstance(ctx).getAvailableCoins());
	}

	/** The server's Sumas is newer than the one installed, and the list is opened while Home fetches it. */
	@Test
	public void aListOpenedDuringASynchronisationIsNeitherChargedNorStoppedByIt() throws Exception {
		Activity first = trainingHome();
		GoodsDAO.getInstance(ctx).addCoins(25, true, ctx); // won in training rounds
		DatabaseManagerDAO.getInstance(ctx).getWritableDatabase().execSQL("UPDATE Package SET version='0.9' WHERE packageId='101'");
		List<Runnable> requests = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add); // the synchronisation's requests wait for the first tap
		Activity packages = trainingPackages(Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup().get());
		// The synchronisation has started, but its requests are held in the list.
		assertTrue(DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		assertEquals(ctx.getString(R.string.package_is_synchronizing), tapRow(packages, 2)); // held back until it ends
		answer(DialogInterface.BUTTON_POSITIVE);
		// The normal executor is restored before replaying, so any tasks the held ones start also
		// run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The held tasks run in their original order on SERIAL_EXECUTOR.
		requests.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		waitFor(() -> !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		shadowOf(Looper.getMainLooper()).idle();
		// The tap made during synchronisation bought nothing: 103 is still for sale at 20, and all
		// 25 coins remain.
		assertEquals("101+0 102-0 103-20", rows(packages));
		assertEquals(25, GoodsDAO.getInstance(ctx).getAvailableCoins());
		// Once synchronisation ends, the same purchase goes through: 25 minus 20 leaves 5.
		tapRow(packages, 2);
		confirmAndWait(R.string.package_did_download_ok);
		assertEquals(5, GoodsDAO.getInstance(ctx).getAvailableCoins());
		assertEquals(100, questions("103"));
	}

	@Test
	public void myQuestionsSaysOwnedAndUpdatesAPendingPackage() throws Exception {
		register("ana", "clave", "ana@example.com");
		server("AddUserPurchasedPackage", "userId=ana&packageId=102"); // bought on another device
		Activity home = signIn().get();
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.myQuestionsButton).performClick();
		Activity packages = next(settings);
		// 102 was bought elsewhere, so it shows as not available but pending (P).
		assertEquals("101+0 102-P0 103-20", rows(packages));
		// Tapping an owned, available package only says it is already purchased.
		assertEquals(ctx.getString(R.string.package_already_purchased), tapRow(packages, 0));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Removes the active network so that downloading the pending package asks for a
		// connection; the saved info is put back afterwards.
		ConnectivityManager net = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		assertEquals(ctx.getString(R.string.internet_conection_needed), tapRow(packages, 1));
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(net).setActiveNetworkInfo(online);
		assertEquals(ctx.getString(R.string.pending_to_download_package), tapRow(packages, 1));
		// Downloading a pending package ends with the update alert, and 102 becomes available.
		confirmAndWait(R.string.package_did_update_ok);
		assertEquals("101+0 102+0 103-20", rows(packages));
		assertEquals(100, questions("102"));
		assertEquals(101, files("102"));
	}

	@Test
	public void signedInPurchaseIsChargedByTheServerAndSurvivesTheNextSynchronisation() throws Exception {
		register("ana", "clave", "ana@example.com");
		ActivityController<HomeActivity> home = signIn();
		Activity packages = trainingPackages(home.get());
		// Buys 103 at 20 from the 25 transferred coins, leaving 5. The server reports the same
		// balance.
		tapRow(packages, 2);
		confirmAndWait(R.string.package_did_download_ok);
		assertEquals(5, GoodsDAO.getInstance(ctx).getAvailableCoins());
		assertTrue(server("RefreshUserData", "userId=ana").contains("\"coinsAmount\":5"));

		home.pause().stop().restart().start().resume(); // back at Home, which synchronises again
		// The loading container is shown while Home synchronises and hidden once it is done.
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.fragmentContainerLoading).getVisibility());
		waitFor(() -> home.get().findViewById(R.id.fragmentContainerLoading).getVisibility() != View.VISIBLE);
		// A list built after that synchronisation still shows 103 as owned, now listed before 102.
		assertEquals("101+0 103+20 102-0", rows(Robolectric.buildActivity(PackageSelectionActivity.class, packages.getIntent()).setup().get()));
	}

	/** During a synchronisation a list is left, and Home continues a game of its list; the round is still on when it ends. */
	@Test
	public void aSynchronisationEndsAfterALeftListAndDuringAContinuedGame() throws Exception {
		Activity first = trainingHome();
		DatabaseManagerDAO.getInstance(ctx).getWritableDatabase().execSQL("UPDATE Package SET version=? WHERE packageId=?", new Object[] { "0.9", "101" });
		List<Runnable> requests = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		Activity home = Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup().get();
		home.findViewById(R.id.newGameButton).performClick();
		Activity modes = next(home);
		modes.findViewById(R.id.layout_training).performClick();
		// A list is opened and destroyed while the synchronisation's requests are held.
		Robolectric.buildActivity(PackageSelectionActivity.class, shadowOf(modes).getNextStartedActivity()).setup().pause().stop().destroy();
		// Destroying the list clears the package-list listener held by DatabaseManagerDAO.
		assertNull(DatabaseManagerDAO.getInstance(ctx).getPackageListUpdateListener());
		// Opened the way Home continues a game: the intent carries a Game and continueToGame set
		// to true.
		Intent game = new Intent(ctx, PackageSelectionActivity.class).putExtra("game", new Game()).putExtra("continueToGame", true);
		Activity packages = Robolectric.buildActivity(PackageSelectionActivity.class, game).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		requests.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		waitFor(() -> !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
		shadowOf(Looper.getMainLooper()).idle();
		// When the held synchronisation ends, this list forwards to GameActivity.
		assertEquals(GameActivity.class.getName(), shadowOf(packages).getNextStartedActivity().getComponent().getClassName());
	}

	/** Ana buys Multiplicaciones on another device while this one shows it for sale; a list left after that pays for no later purchase. */
	@Test
	public void aPurchaseTheServerRefusesEndsAndALeftListPaysNoMore() throws Exception {
		register("ana", "clave", "ana@example.com");
		Activity home = signIn().get();
		home.findViewById(R.id.newGameButton).performClick();
		Activity modes = next(home);
		modes.findViewById(R.id.layout_training).performClick();
		ActivityController<PackageSelectionActivity> left = Robolectric.buildActivity(PackageSelectionActivity.class, shadowOf(modes).getNextStartedActivity()).setup();
		// The server records 103 as bought before this device tries to buy it.
		server("AddUserPurchasedPackage", "userId=ana&packageId=103");
		// Row 2 is still 103, offered for sale at 20.
		tapRow(left.get(), 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // an alert ends the download
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("101+0 103+20 102-0", rows(left.get())); // as a tap reads them
		left.pause().stop().destroy();
		modes.findViewById(R.id.layout_training).performClick();
		Activity packages = next(modes);
		// Row 2 of the new list is now 102, which is free, because 103 moved up. The balance stays
		// at 25, so neither the refused purchase nor the destroyed list charged anything.
		tapRow(packages, 2);
		confirmAndWait(R.string.package_did_download_ok);
		assertEquals(25, GoodsDAO.getInstance(ctx).getAvailableCoins());
	}
}
