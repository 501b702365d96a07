package com.jalnenia.trivias.DAO.Reader.Async;

import static org.junit.Assert.assertEquals;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.R;

import org.junit.Test;

public class AsyncLoginUserTest extends AppTest implements UserDAO.UserDAOLoginUserListener {

	String result;

	@Test
	public void aRegisteredUserLogsInWithItsPasswordOnly() throws Exception {
		register("ana", "secreto", "ana@example.com");
		UserDAO users = UserDAO.getInstance(ctx);
		users.addLoginUserListener(this);

		users.requestLoginUser(new UserASTrivial("ana", "otra"), ctx);
		waitFor(() -> result != null);
		assertEquals(ctx.getString(R.string.err_01_0004), result);

		result = null;
		users.requestLoginUser(new UserASTrivial("ana", "secreto"), ctx);
		waitFor(() -> result != null);
		assertEquals("logged in ana", result);
		assertEquals("ana", users.getCurrentUserId(ctx));
	}

	public void onSuccessfulUserLogin(UserASTrivial user) { result = "logged in " + user.getIdUser(); }

	public void onFailureUserLogin(String message) { result = message; }
}
