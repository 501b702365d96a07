package com.jalnenia.trivias.DAO.Model.Database;

import android.database.Cursor;

/**
 * A friend the user played with recently, as stored in the RecentFriend table.
 */
public class RecentFriend {

	private String deviceId;
	private String friendId;
	private String name;

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first.
	 */
	public RecentFriend(Cursor recentFriendCursor){
		this.deviceId = recentFriendCursor.getString(recentFriendCursor.getColumnIndex("deviceId"));
		this.friendId = recentFriendCursor.getString(recentFriendCursor.getColumnIndex("friendId"));
		this.name = recentFriendCursor.getString(recentFriendCursor.getColumnIndex("name"));
	}

	public String getDeviceId() {
		return deviceId;
	}
	public String getFriendId() {
		return friendId;
	}
	public String getName() {
		return name;
	}
}
