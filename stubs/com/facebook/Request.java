// Stand-in for the Facebook SDK 3.x Request: answers from Java system properties instead of the Graph API.
// facebook.userId and facebook.userName give the signed-in user; facebook.friendIds and facebook.friendNames
// (comma-separated, same order) give that user's friends. An unopened session gets no answer (null).
// Callbacks come on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserListCallback friendsCallback;

	private Request(Session session, GraphUserListCallback friendsCallback) {
		this.session = session;
		this.friendsCallback = friendsCallback;
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser me = null;
				String userId = System.getProperty("facebook.userId");
				if (session != null && session.isOpened() && userId != null) {
					me = user(userId, System.getProperty("facebook.userName"));
				}
				callback.onCompleted(me, new Response());
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, callback);
	}

	/** Every friend here has just an id, a name, a first and a last name, so the fields asked for change nothing. */
	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				List<GraphUser> friends = null;
				if (session != null && session.isOpened()) {
					friends = new ArrayList<GraphUser>();
					String ids = System.getProperty("facebook.friendIds", "");
					if (ids.length() > 0) {
						String[] names = System.getProperty("facebook.friendNames", "").split(",");
						String[] idList = ids.split(",");
						for (int i = 0; i < idList.length; i++) {
							friends.add(user(idList[i], names[i]));
						}
					}
				}
				friendsCallback.onCompleted(friends, new Response());
			}
		});
	}

	/** The first name is the name up to its first space, the last name the rest. */
	private static GraphUser user(final String id, final String name) {
		return new GraphUser() {
			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			/** No user name exists apart from the id; the id names the user in a Graph path as well. */
			public String getUsername() {
				return id;
			}

			public String getFirstName() {
				return name == null || name.indexOf(' ') < 0 ? name : name.substring(0, name.indexOf(' '));
			}

			public String getLastName() {
				return name == null || name.indexOf(' ') < 0 ? "" : name.substring(name.indexOf(' ') + 1);
			}
		};
	}
}
