package com.jalnenia.trivias.DAO.Reader.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookDAO {

    // singleton
    private static FacebookDAO sInstance;

    //Listeners that handles the call of the methods of this class from outside.
    public interface FacebookDAOListener {
        /**
         * Called for every state change of a session opened with statusCallback, including failed
         * and closed ones.
         */
        void onChangedSessionState(Session session);
    }


    //Listener that handles the call of the methods related with user graph
    public interface FacebookDAOUserListener {
        void onFacebookUserGraphReceived(GraphUser user);

        void onFacebookUserGraphDidNotReceived();
    }

    //Listener that handles the call of the methods related with user friends graph
    public interface FacebookDAOFriendsListener {
        void onFacebookFriendsGraphReceived();

        void onFacebookFriendsGraphDidNotReceived();
    }

    /**
     * Null until the first me-request completes, and set back to null when a later request returns
     * no user.
     */
    private GraphUser userGraph = null;
    ArrayList<GraphUser> userFriends;
    boolean askingForLogin;
    int checkSessionRetries;

    private ConcurrentLinkedQueue<FacebookDAOListener> listeners;
    private ConcurrentLinkedQueue<FacebookDAOUserListener> listenersUser;
    private ConcurrentLinkedQueue<FacebookDAOFriendsListener> listenersFriends;

    //Session status callback
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Get a singleton instance of this class.
     *
     * @param context: context where the dao is carried out.
     * @return the current instance of this class
     */
    public static FacebookDAO getInstance(Context context) {
        // The queues and the friends list are created only here, so callers must obtain the object
        // through getInstance.
        if (sInstance == null) {
            sInstance = new FacebookDAO();

            //init the listener queues
            sInstance.listeners = new ConcurrentLinkedQueue<FacebookDAOListener>();
            sInstance.listenersUser = new ConcurrentLinkedQueue<FacebookDAOUserListener>();
            sInstance.listenersFriends = new ConcurrentLinkedQueue<FacebookDAOFriendsListener>();

            //Init the array list of friends
            sInstance.userFriends = new ArrayList<GraphUser>();

            //init singleton
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * Resets the login flag and retry counter and starts with an empty friends list.
     */
    private void init() {
        askingForLogin = false;
        checkSessionRetries = 0;
        userFriends = new ArrayList<GraphUser>();
    }

    /**
     * Adds a new listener.
     *
     * @param listener a listener to add
     */
    public void addListener(FacebookDAOListener listener) {
        // A listener is kept once (by equals), so repeated adds do not duplicate notifications.
        if (!sInstance.listeners.contains(listener)) {
            sInstance.listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener a listener to remove
     */
    public void removeListener(FacebookDAOListener listener) {
        if (sInstance.listeners.contains(listener)) {
            sInstance.listeners.remove(listener);
        }
    }

    /**
     * Adds a new listener for the user requests.
     *
     * @param listener an user listener to add
     */
    public void addListenerUser(FacebookDAOUserListener listener) {
        if (!sInstance.listenersUser.contains(listener)) {
            sInstance.listenersUser.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener an user listener to remove
     */
    public void removeListenerUser(FacebookDAOUserListener listener) {
        if (sInstance.listenersUser.contains(listener)) {
            sInstance.listenersUser.remove(listener);
        }
    }

    /**
     * Adds a new listener for the friends requests.
     *
     * @param listener an user friends listener to add
     */
    public void addListenerFriends(FacebookDAOFriendsListener listener) {
        if (!sInstance.listenersFriends.contains(listener)) {
            sInstance.listenersFriends.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener an user friends listener to remove
     */
    public void removeListenerFriends(FacebookDAOFriendsListener listener) {
        if (sInstance.listenersFriends.contains(listener)) {
            sInstance.listenersFriends.remove(listener);
        }
    }

    /**
     * Initialize the Facebook session, restoring it if possible
     *
     * @param savedInstanceState bundle containing values to recreate activity previous state (usually used in onCreate() callback)
     * @param ctx                context from which this method is called
     */
    public void initFacebookState(Bundle savedInstanceState, Context ctx) {
        // Does nothing when a session is already active, so calling it on every onCreate keeps the
        // current session.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // Restores the previous session from the saved state when there is one; otherwise
                // a fresh session is created below.
                session = Session.restoreSession(ctx, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(ctx);
            }
            // Registered as active before opening so that later getActiveSession calls return this
            // session.
            Session.setActiveSession(session);
            // A token was loaded from the cache, so the session can be opened without showing the
            // login UI. ctx must be an Activity here, or the cast throws ClassCastException.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest((Activity) ctx)
                        .setCallback(statusCallback));
            }
        }
    }

    /**
     * Check if there is an open Facebook session or not.
     */
    public boolean isSessionValid() {
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
    }

    /**
     * Request login to Facebook.
     *
     * @param ctx activity context
     */
    public void makeLoginFacebookRequest(Context ctx) {
        //Log the SHA key hash of the app signatures for debugging
        try {
            // Failures while computing the hash are swallowed so that the login below still runs.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    "com.jalnenia.trivias",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        Session session = Session.getActiveSession();
        // A cached token exists, so opening reuses it.
        if (session != null && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest((Activity) ctx)
                    .setCallback(statusCallback));
        } else if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest((Activity) ctx)
                    .setCallback(statusCallback));
        } else {
            // Covers a missing, already opened or closed session. A new active session is opened,
            // and allowLoginUI true lets the login dialog be shown.
            Session.openActiveSession((Activity) ctx, true, statusCallback);
        }
    }

    /**
     * Close the active Facebook session.
     */
    public void makeLogoutFacebookRequest() {
        // Expects an active session to exist, since the result is dereferenced without a null
        // check.
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            // Clears the cached token as well, so the next login cannot reuse it through the
            // CREATED_TOKEN_LOADED path.
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Request Facebook information.
     */
    public void requestPersonalInformationFacebook() {
        //Make the personal Facebook actual request and gets the actual GraphUser.
        Request.executeMeRequestAsync(Session.getActiveSession(),
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Stored even when null, so after a failed request
                        // getCurrentUserPictureUrl returns null.
                        userGraph = user;

                        //notify
                        for (FacebookDAOUserListener lstnr : listenersUser) {
                            //check if the listener is alive
                            if (lstnr != null) {
                                // Each live listener gets exactly one of the two callbacks, chosen
                                // by whether a user came back.
                                if (user != null) {
                                    lstnr.onFacebookUserGraphReceived(userGraph);
                                } else {
                                    lstnr.onFacebookUserGraphDidNotReceived();
                                }
                            } else {
                                listenersUser.remove(lstnr);
                            }
                        }
                    }
                });
    }

    /**
     * Request the Facebook friends of the user.
     */
    public void prepareFriendsRequest() {
        Session activeSession = Session.getActiveSession();

        // request the friends only with an open session
        if (activeSession.getState().isOpened()) {
            Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            if (users != null) {
                                //save friends
                                userFriends = new ArrayList<GraphUser>(users);

                                //notify
                                for (FacebookDAOFriendsListener lstnr : listenersFriends) {
                                    //check if the listener is alive
                                    if (lstnr != null) {
                                        lstnr.onFacebookFriendsGraphReceived();
                                    } else {
                                        listeners.remove(lstnr);
                                    }
                                }
                            } else {
                                //notify
                                for (FacebookDAOFriendsListener lstnr : listenersFriends) {
                                    //check if the listener is alive
                                    if (lstnr != null) {
                                        lstnr.onFacebookFriendsGraphDidNotReceived();
                                    } else {
                                        listeners.remove(lstnr);
                                    }
                                }
                            }
                        }
                    }
            );

            //Set the request parameters
            Bundle params = new Bundle();
            // Restricts each returned friend to these fields.
            params.putString("fields", "id,name,first_name,last_name");
            friendRequest.setParameters(params);

            //Request the friends graph
            friendRequest.executeAsync();
        }
    }

    /**
     * Get the URL for the current user facebook picture
     *
     * @return URL for the profile picture.
     */
    public String getCurrentUserPictureUrl() {
        // Null until a me-request has returned a user.
        if (userGraph != null) {
            return "http://graph.facebook.com/" + userGraph.getId() + "/picture?type=normal&width=100&height=100";
        } else {
            return null;
        }
    }

    /**
     * Get the URL for a user's facebook picture by its id.
     */
    public String getUserFacebookPictureById(String userId) {
        if (userId != null) {
            // Builds the same URL shape as for the current user, for any id; a null id gives null.
            return "http://graph.facebook.com/" + userId + "/picture?type=normal&width=100&height=100";
        } else {
            return null;
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<GraphUser> getUserFriends() {
        return userFriends;
    }

    public void setUserFriends(ArrayList<GraphUser> userFriends) {
        this.userFriends = userFriends;
    }

    public boolean isAskingForLogin() {
        return askingForLogin;
    }

    public void setAskingForLogin(boolean askingForLogin) {
        this.askingForLogin = askingForLogin;
    }

    public GraphUser getUserGraph() {
        return userGraph;
    }

    public void setUserGraph(GraphUser userGraph) {
        this.userGraph = userGraph;
    }

    /**
     * Session status callback class
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        /**
         * Forwards only the session. The state and exception are not passed on, so listeners must
         * inspect the session to tell success from failure.
         */
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            //notify
            for (FacebookDAOListener lstnr : listeners) {
                //check if the listener is alive
                if (lstnr != null) {
                    lstnr.onChangedSessionState(session);
                } else {
                    listeners.remove(lstnr);
                }
            }
        }
    }
}
