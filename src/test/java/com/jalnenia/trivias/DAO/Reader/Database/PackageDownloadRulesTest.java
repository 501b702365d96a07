/*
 * Tests the rules for package synchronisation and download against the game server that AppTest
 * starts. Most of the tests start from training mode with firstRun set and a finished
 * synchronisation, and some record the manager's listener calls through a proxy. Each test then
 * shortens miliSecsTimeout, removes the active network through the ConnectivityManager shadow, or
 * holds AsyncTask requests back. It checks that a synchronisation still ends, that a failure is
 * reported once, and what the package table holds afterwards.
 */
package com.jalnenia.trivias.DAO.Reader.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.GameServer;

/** The download rules the package jobs rest on, against the game server stand-in. */
public class PackageDownloadRulesTest extends AppTest {

	@Test
	public void aTimedOutUpdateIsReportedAsAnUpdateAndTheNextDownloadStillCompletes() throws Exception {
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("firstRun", true).commit();
		UserDAO.getInstance(ctx).setTrainingMode(true);
		DatabaseManagerDAO dao = DatabaseManagerDAO.getInstance(ctx);
		// The recorder is added before the first synchronisation, so its package-list event is
		// seen too.
		List<String> events = events(dao);
		dao.synchronizePackages(ctx);
		waitFor(() -> events.contains("onSuccessfulPackagesUpdate"));

		// The server stalls once the content of the update has come: the wait ends at the timeout.
		dao.miliSecsTimeout = 1500;
		dao.updatePackage(dao.getPackageWithId("103"), ctx);
		// The main looper runs until the update's content has reached DatabaseSyncDAO.
		while (DatabaseSyncDAO.getInstance(ctx).getPackageContent() == null) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// While the test holds GameServer's class monitor, any server code that synchronises on
		// that class must wait until the failure has been reported.
		synchronized (GameServer.class) {
			waitFor(() -> events.contains("onFailurePackageUpdate"));
		}
		// The exact list shows that the timed-out update was reported as a failure, once, with no
		// success after it.
		assertEquals("[onSuccessfulPackagesUpdate, onFailurePackageUpdate]", events.toString());
		// Only the icon had been asked for: its late report is ignored.
		waitFor(() -> new File(ctx.getFilesDir(), "103/icon103.png").exists());

		// The timeout goes back to 60 s so that a full download of the same package can finish.
		dao.miliSecsTimeout = 60000;
		dao.downloadPackage(dao.getPackageWithId("103"), ctx);
		waitFor(() -> events.contains("onSuccessfulAddUserPurchasedPackage"));
		assertEquals(100, dao.getAmountOfQuestionsForPackage("103"));
	}

	/** Records the database manager's calls, progress aside. */
	private List<String> events(DatabaseManagerDAO dao) {
		// A copy-on-write list lets the test read it with contains and toString while entries are
		// being added.
		List<String> events = new CopyOnWriteArrayList<String>();
		dao.addDatabaseManagerDAOListener((DatabaseManagerDAO.DatabaseManagerDAOListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { DatabaseManagerDAO.DatabaseManagerDAOListener.class }, (proxy, method, args) -> {
					// The proxy answers equals by identity, so removing the listener by equality
					// finds only this proxy. Returning null here would fail on unboxing to
					// boolean.
					if (method.getName().equals("equals"))
						return proxy == args[0];
					if (!method.getName().equals("incrementProgressBar"))
						events.add(method.getName());
					// hashCode must return an int, so it gets 0. All the other listener calls
					// return null.
					return method.getName().equals("hashCode") ? 0 : null;
				}));
		return events;
	}

	/** In training, the default package installed and a first synchronisation ended. */
	private DatabaseManagerDAO synchronised() throws Exception {
		ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("firstRun", true).commit();
		UserDAO.getInstance(ctx).setTrainingMode(true);
		DatabaseManagerDAO dao = DatabaseManagerDAO.getInstance(ctx);
		dao.synchronizePackages(ctx);
		// The manager is ready once isSynchronizing turns false after the first synchronisation.
		waitFor(() -> !dao.isSynchronizing());
		return dao;
	}

	@Test
	public void aSynchronisationWhosePackageListCannotBeFetchedEnds() throws Exception {
		// With no active network the package list cannot be fetched, so the test passes only if
		// the synchronisation still clears its flag.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		DatabaseManagerDAO.getInstance(ctx).synchronizePackages(ctx);
		waitFor(() -> !DatabaseManagerDAO.getInstance(ctx).isSynchronizing());
	}

	/** The server's Sumas is newer than the one installed after a download of it timed out. */
	@Test
	public void aSynchronisationAfterATimedOutDownloadStillEnds() throws Exception {
		DatabaseManagerDAO dao = synchronised();
		// A 1 ms limit makes the image wait time out almost at once. The waitFor then also needs
		// the content, so that both have happened.
		dao.miliSecsTimeout = 1;
		dao.updatePackage(dao.getPackageWithId("101"), ctx);
		waitFor(() -> dao.imagesDownloadTimeout && DatabaseSyncDAO.getInstance(ctx).getPackageContent() != null);
		// Lowering the installed version to 0.9 makes the server's Sumas newer at the next
		// synchronisation.
		dao.getWritableDatabase().execSQL("UPDATE Package SET version=? WHERE packageId=?", new Object[] { "0.9", "101" });
		dao.synchronizePackages(ctx);
		waitFor(() -> !dao.isSynchronizing());
	}

	/** The server's Sumas is newer than the one installed, and its content cannot come. */
	@Test
	public void aDownloadAfterAFailedSynchronisationLeavesThatPackagePending() throws Exception {
		DatabaseManagerDAO dao = synchronised();
		dao.getWritableDatabase().execSQL("UPDATE Package SET version=? WHERE packageId=?", new Object[] { "0.9", "101" });
		List<Runnable> requests = new ArrayList<>();
		// AsyncTasks are queued into the list instead of running, so the test decides when each
		// request runs and with which network.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		dao.synchronizePackages(ctx);
		// The first held request runs, and it queues the next one.
		AsyncTask.SERIAL_EXECUTOR.execute(requests.remove(0));
		waitFor(() -> requests.size() == 1);
		ConnectivityManager net = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo online = net.getActiveNetworkInfo();
		// The network is removed before the second request runs, and the executor goes back to
		// normal so later tasks run by themselves.
		shadowOf(net).setActiveNetworkInfo(null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		AsyncTask.SERIAL_EXECUTOR.execute(requests.remove(0));
		waitFor(() -> !dao.isSynchronizing());
		shadowOf(net).setActiveNetworkInfo(online);

		// Downloading 102 must complete while 101 keeps its pending flag from the failed
		// synchronisation.
		dao.downloadPackage(dao.getPackageWithId("102"), ctx);
		waitFor(() -> dao.getPackageWithId("102").isAvailable());
		assertTrue(dao.getPackageWithId("101").isPendingToDownload());
	}

	@Test
	public void aPackageWhoseIconCannotBeFetchedFailsOnce() throws Exception {
		DatabaseManagerDAO dao = synchronised();
		List<String> events = events(dao);
		dao.miliSecsTimeout = 2000;
		// A blank icon URL for 103 means its icon cannot be fetched.
		dao.getWritableDatabase().execSQL("UPDATE Package SET iconURL=? WHERE packageId=?", new Object[] { "", "103" });
		dao.downloadPackage(dao.getPackageWithId("103"), ctx);
		waitFor(() -> !events.isEmpty());
		// Sleeping past the 2 s timeout gives any second report time to arrive.
		Thread.sleep(2500);
		assertEquals("[onFailurePackageDownload]", events.toString());
		assertFalse(dao.getPackageWithId("103").isAvailable());
		// The failed package stays unavailable and has no stored questions.
		assertEquals(0, dao.getAmountOfQuestionsForPackage("103"));
	}

	@Test
	public void aPackageWhoseContentCannotBeFetchedFailsOnce() throws Exception {
		DatabaseManagerDAO dao = synchronised();
		List<String> events = events(dao);
		dao.miliSecsTimeout = 1000;
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		dao.downloadPackage(dao.getPackageWithId("103"), ctx);
		waitFor(() -> !events.isEmpty());
		// Sleeping past the 1 s timeout lets a second failure show up if one comes.
		Thread.sleep(1500);
		assertEquals("[onFailurePackageDownload]", events.toString());
	}
}
