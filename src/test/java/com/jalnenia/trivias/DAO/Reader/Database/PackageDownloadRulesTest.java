package com.jalnenia.trivias.DAO.Reader.Database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import server.GameServer;

/** The download rules the package jobs rest on, against the game server stand-in. */
public class PackageDownloadRulesTest extends AppTest {

	@Test
	public void aTimedOutUpdateIsReportedAsAnUpdateAndTheNextDownloadStillCompletes() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		ctx.getSharedPreferences("UserPreferences", 0).edit().putBoolean("firstRun", true).commit();
		UserDAO.getInstance(ctx).setTrainingMode(true);
		DatabaseManagerDAO dao = DatabaseManagerDAO.getInstance(ctx);
		dao.addDatabaseManagerDAOListener((DatabaseManagerDAO.DatabaseManagerDAOListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { DatabaseManagerDAO.DatabaseManagerDAOListener.class }, (p, m, a) -> {
					if (m.getName().equals("equals"))
						return p == a[0];
					if (!m.getName().equals("incrementProgressBar"))
						events.add(m.getName());
					return m.getName().equals("hashCode") ? 0 : null;
				}));
		dao.synchronizePackages(ctx);
		waitFor(() -> events.contains("onSuccessfulPackagesUpdate"));

		// The server stalls once the content of the update has come: the wait ends at the timeout.
		dao.miliSecsTimeout = 1500;
		dao.updatePackage(dao.getPackageWithId("103"), ctx);
		while (DatabaseSyncDAO.getInstance(ctx).getPackageContent() == null) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		synchronized (GameServer.class) {
			waitFor(() -> events.contains("onFailurePackageUpdate"));
		}
		assertEquals("[onSuccessfulPackagesUpdate, onFailurePackageUpdate]", events.toString());
		waitFor(() -> new File(ctx.getFilesDir(), "103").list().length == 101);

		dao.miliSecsTimeout = 60000;
		dao.downloadPackage(dao.getPackageWithId("103"), ctx);
		waitFor(() -> events.contains("onSuccessfulAddUserPurchasedPackage"));
		assertEquals(100, dao.getAmountOfQuestionsForPackage("103"));
	}
}
