// Stand-in for the Facebook SDK 3.x Session: a sign-in that needs no Facebook. It signs in the account that
// the Java system property facebook.userId names (see Request); with none set the sign-in is refused, as
// when a user cancels. A sign-in is kept on the device until closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private final SharedPreferences kept;
	private SessionState state;
	private StatusCallback callback;

	public Session(Context context) {
		kept = context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
		state = kept.getBoolean("signedIn", false) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Nothing here saves a session into a Bundle, so there is none to restore. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		String userId = System.getProperty("facebook.userId");
		if (userId != null && userId.length() > 0) {
			kept.edit().putBoolean("signedIn", true).commit();
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in cancelled"));
		}
	}

	public void closeAndClearTokenInformation() {
		kept.edit().remove("signedIn").commit();
		setState(SessionState.CLOSED, null);
	}

	/** No sign-in screen is shown here, so no activity result belongs to the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final StatusCallback notified = callback;
		if (notified != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					notified.call(Session.this, newState, exception);
				}
			});
		}
	}
}
