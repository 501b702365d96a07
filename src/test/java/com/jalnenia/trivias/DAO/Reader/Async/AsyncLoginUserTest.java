package com.jalnenia.trivias.DAO.Reader.Async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoginUserTest implements UserDAO.UserDAORegisterUserListener, UserDAO.UserDAOLoginUserListener {

	String result;

	@After
	public void stopServer() {
		GameServer.stop();
		System.clearProperty("trivias.server");
	}

	@Test
	public void aRegisteredUserLogsInWithItsPasswordOnly() throws Exception {
		System.setProperty("trivias.server", "https://localhost:" + GameServer.start(0).getAddress().getPort());
		Context ctx = RuntimeEnvironment.getApplication();
		UserDAO users = UserDAO.getInstance(ctx);
		users.addRegisterUserListener(this);
		users.addLoginUserListener(this);

		UserASTrivial user = new UserASTrivial("ana", "secreto");
		user.setEmail("ana@example.com");
		users.requestRegisterUser(user, ctx);
		assertEquals("registered", await());

		users.requestLoginUser(new UserASTrivial("ana", "otra"), ctx);
		assertEquals(ctx.getString(R.string.err_01_0004), await());

		users.requestLoginUser(new UserASTrivial("ana", "secreto"), ctx);
		assertEquals("logged in ana", await());
		assertEquals("ana", users.getCurrentUserId(ctx));
	}

	String await() throws InterruptedException {
		result = null;
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	public void onSuccessfulUserRegister() { result = "registered"; }

	public void onFailureUserRegister(String message) { result = message; }

	public void onSuccessfulUserLogin(UserASTrivial user) { result = "logged in " + user.getIdUser(); }

	public void onFailureUserLogin(String message) { result = message; }
}
