// Stand-in for the Facebook SDK 3.x SessionState: the states the Session stand-in passes through.
package com.facebook;

public enum SessionState {
	CREATED,
	/** A sign-in on this device was kept, so the session can open without asking again. */
	CREATED_TOKEN_LOADED,
	OPENED,
	/** The sign-in was refused (no account is named), as when a user cancels. */
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
