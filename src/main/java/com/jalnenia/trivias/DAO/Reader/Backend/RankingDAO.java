/*
 * Keeps the player's ranking data for four views (all players or friends, weekly or all-time) and
 * passes the outcome of background fetches on to registered listeners. A caller registers a
 * listener through an add method, then calls the matching request method. That method starts an
 * async task with this object as its callback. The task later calls the matching
 * onSuccessfulExecute or onFailureExecute method, which forwards to every listener queued for that
 * view. Success callbacks pass no data, so the stored lists, positions and points are reached only
 * through the getters, which return what the setters last stored. The shared state lives in the
 * one instance returned by getInstance, which is also what builds the listener queues.
 */
package com.jalnenia.trivias.DAO.Reader.Backend;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.RankingPlayerInfo;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetAllPlayersAllTimeRanking;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetAllPlayersWeekRanking;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetFriendsAllTimeRanking;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetFriendsWeekRanking;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.ErrorHandler;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements all four async task listener interfaces so the same object can be handed to every
 * task as its completion callback.
 */
public class RankingDAO implements AsyncGetAllPlayersAllTimeRanking.AsyncGetAllPlayersAllTimeRankingListener, AsyncGetAllPlayersWeekRanking.AsyncGetAllPlayersWeekRankingListener, AsyncGetFriendsAllTimeRanking.AsyncGetFriendsAllTimeRankingListener, AsyncGetFriendsWeekRanking.AsyncGetFriendsWeekRankingListener {
    /**
     * Created on the first getInstance call and returned by every later call, so all callers share
     * the stored rankings and listener queues.
     */
    private static RankingDAO sInstance;

    /**
     * Rankings start as empty lists in init and are replaced wholesale by the setters; null is not
     * rejected.
     */
    private ArrayList<RankingPlayerInfo> allPlayersWeeklyRanking;
    private ArrayList<RankingPlayerInfo> allPlayersAllTimeRanking;
    /**
     * User positions and points start at 0 in init and keep that value until a setter changes
     * them.
     */
    private int allPlayersAllTimeUserPosition;
    private int allPlayersWeeklyUserPosition;

    private ArrayList<RankingPlayerInfo> friendWeeklyRanking;
    private ArrayList<RankingPlayerInfo> friendAllTimeRanking;
    private int friendsAllTimeUserPosition;
    private int friendsWeeklyUserPosition;

    private int allTimeUserPoints;
    private int weeklyUserPoints;

    /**
     * A ConcurrentLinkedQueue has weakly consistent iterators, so the notify loops below can
     * remove entries, and listeners can unregister during their own callback, without a
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<GetAllPlayersAllTimeRankingListener> getAllPlayersAllTimeRankingListeners;
    private ConcurrentLinkedQueue<GetAllPlayersWeekRankingListener> getAllPlayersWeekRankingListeners;
    private ConcurrentLinkedQueue<GetFriendsAllTimeRankingListener> getFriendsAllTimeRankingListeners;
    private ConcurrentLinkedQueue<GetFriendsWeekRankingListener> getFriendsWeekRankingListeners;

    /**
     * Does not call init, so an object built directly has null queues and lists; only getInstance
     * runs init.
     */
    public RankingDAO() {
    }

    /**
     * The first call creates the instance and runs init on it; the Context argument is not read
     * here.
     */
    public static RankingDAO getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new RankingDAO();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * Puts every field into its empty state: empty queues, empty lists, and zero for positions and
     * points.
     */
    private void init() {
        this.getAllPlayersAllTimeRankingListeners = new ConcurrentLinkedQueue<>();
        this.getAllPlayersWeekRankingListeners = new ConcurrentLinkedQueue<>();
        this.getFriendsAllTimeRankingListeners = new ConcurrentLinkedQueue<>();
        this.getFriendsWeekRankingListeners = new ConcurrentLinkedQueue<>();

        this.friendWeeklyRanking = new ArrayList<>();
        this.friendAllTimeRanking = new ArrayList<>();
        this.allPlayersWeeklyRanking = new ArrayList<>();
        this.allPlayersAllTimeRanking = new ArrayList<>();

        this.allPlayersAllTimeUserPosition = 0;
        this.allPlayersWeeklyUserPosition = 0;
        this.friendsAllTimeUserPosition = 0;
        this.friendsWeeklyUserPosition = 0;

        this.allTimeUserPoints = 0;
        this.weeklyUserPoints = 0;
    }

    /**
     * The contains check keeps a listener from being queued twice, which would make it receive
     * each result twice. This works on sInstance rather than this, so listeners always land in the
     * singleton's queues. ConcurrentLinkedQueue throws NullPointerException when asked to add
     * null.
     */
    public void addGetAllPlayersAllTimeRankingListeners(GetAllPlayersAllTimeRankingListener listener) {
        if (!sInstance.getAllPlayersAllTimeRankingListeners.contains(listener)) {
            sInstance.getAllPlayersAllTimeRankingListeners.add(listener);
        }
    }

    /**
     * Removal matches by equals and targets sInstance's queue; a listener that is not registered
     * is simply ignored.
     */
    public void removeGetAllPlayersAllTimeRankingListeners(GetAllPlayersAllTimeRankingListener listener) {
        if (sInstance.getAllPlayersAllTimeRankingListeners.contains(listener)) {
            sInstance.getAllPlayersAllTimeRankingListeners.remove(listener);
        }
    }

    public void addGetAllPlayersWeekRankingListeners(GetAllPlayersWeekRankingListener listener) {
        if (!sInstance.getAllPlayersWeekRankingListeners.contains(listener)) {
            sInstance.getAllPlayersWeekRankingListeners.add(listener);
        }
    }

    public void removeGetAllPlayersWeekRankingListeners(GetAllPlayersWeekRankingListener listener) {
        if (sInstance.getAllPlayersWeekRankingListeners.contains(listener)) {
            sInstance.getAllPlayersWeekRankingListeners.remove(listener);
        }
    }

    public void addGetFriendsAllTimeRankingListener(GetFriendsAllTimeRankingListener listener) {
        if (!sInstance.getFriendsAllTimeRankingListeners.contains(listener)) {
            sInstance.getFriendsAllTimeRankingListeners.add(listener);
        }
    }

    public void removeGetFriendsAllTimeRankingListener(GetFriendsAllTimeRankingListener listener) {
        if (sInstance.getFriendsAllTimeRankingListeners.contains(listener)) {
            sInstance.getFriendsAllTimeRankingListeners.remove(listener);
        }
    }

    public void addGetFriendsWeekRankingListener(GetFriendsWeekRankingListener listener) {
        if (!sInstance.getFriendsWeekRankingListeners.contains(listener)) {
            sInstance.getFriendsWeekRankingListeners.add(listener);
        }
    }

    public void removeGetFriendsWeekRankingListener(GetFriendsWeekRankingListener listener) {
        if (sInstance.getFriendsWeekRankingListeners.contains(listener)) {
            sInstance.getFriendsWeekRankingListeners.remove(listener);
        }
    }

    /**
     * Each call builds and starts a new task, so overlapping requests each produce their own
     * notification to every listener registered at that time.
     */
    public void requestGetAllPlayersAllTimeRanking(Context ctx) {
        AsyncGetAllPlayersAllTimeRanking asyncGetAllPlayersAllTimeRanking = new AsyncGetAllPlayersAllTimeRanking(this, ctx);
        asyncGetAllPlayersAllTimeRanking.execute();
    }

    @Override
    public void onSuccessfulExecuteGetAllPlayersAllTimeRanking() {
        // Iterates over this object's queue, so the notification reaches the listeners registered
        // through the add methods only when this is the singleton.
        for (GetAllPlayersAllTimeRankingListener lstnr : this.getAllPlayersAllTimeRankingListeners) {
            if (lstnr != null) {
                lstnr.onSuccessfulGetAllPlayersAllTimeRanking();
            } else {
                // A null entry is dropped from the queue when it is met, and the loop goes on to
                // the remaining listeners.
                getAllPlayersAllTimeRankingListeners.remove(lstnr);
            }
        }
    }

    @Override
    public void onFailureExecuteGetAllPlayersAllTimeRanking(String errorCode, Context ctx) {
        // The error code is turned into a message through ErrorHandler. When no message comes
        // back, the generic ranking error string is used instead, so listeners always receive a
        // non-null text. For example, an unrecognized code yields the get_ranking_error resource
        // string.
        String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
        if (errorMsg == null) {
            errorMsg = ctx.getResources().getString(R.string.get_ranking_error);
        }
        // Every listener for this view receives the same resolved message, which is computed once
        // before the loop.
        for (GetAllPlayersAllTimeRankingListener lstnr : this.getAllPlayersAllTimeRankingListeners) {
            if (lstnr != null) {
                lstnr.onFailureGetAllPlayersAllTimeRanking(errorMsg);
            } else {
                getAllPlayersAllTimeRankingListeners.remove(lstnr);
            }
        }
    }

    /**
     * Same pattern as the all-time request: a new task per call, with this object as its callback.
     */
    public void requestGetAllPlayersWeekRanking(Context ctx) {
        AsyncGetAllPlayersWeekRanking asyncGetAllPlayersWeekRanking = new AsyncGetAllPlayersWeekRanking(this, ctx);
        asyncGetAllPlayersWeekRanking.execute();
    }

    @Override
    public void onSuccessfulExecuteGetAllPlayersWeekRanking() {
        // Success carries no payload, so listeners must read the weekly all-players getters after
        // this fires.
        for (GetAllPlayersWeekRankingListener lstnr : this.getAllPlayersWeekRankingListeners) {
            if (lstnr != null) {
                lstnr.onSuccessfulGetAllPlayersWeekRanking();
            } else {
                getAllPlayersWeekRankingListeners.remove(lstnr);
            }
        }
    }

    @Override
    public void onFailureExecuteGetAllPlayersWeekRanking(String errorCode, Context ctx) {
        // Message resolution matches the other failure handlers, including the fallback to the
        // generic ranking error string.
        String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
        if (errorMsg == null) {
            errorMsg = ctx.getResources().getString(R.string.get_ranking_error);
        }
        for (GetAllPlayersWeekRankingListener lstnr : this.getAllPlayersWeekRankingListeners) {
            if (lstnr != null) {
                lstnr.onFailureGetAllPlayersWeekRanking(errorMsg);
            } else {
                getAllPlayersWeekRankingListeners.remove(lstnr);
            }
        }
    }

    /**
     * The friend IDs go to the task as a single String argument to execute, in whatever format the
     * caller built.
     */
    public void requestGetFriendsAllTimeRanking(String friendIds, Context ctx) {
        AsyncGetFriendsAllTimeRanking asyncGetFriendsAllTimeRanking = new AsyncGetFriendsAllTimeRanking(this, ctx);
        asyncGetFriendsAllTimeRanking.execute(friendIds);
    }

    @Override
    public void onSuccessfulExecuteGetFriendsAllTimeRanking() {
        // Notifies only the friends all-time queue; listeners of the other three views are not
        // called.
        for (GetFriendsAllTimeRankingListener lstnr : this.getFriendsAllTimeRankingListeners) {
            if (lstnr != null) {
                lstnr.onSuccessfulGetFriendsAllTimeRanking();
            } else {
                getFriendsAllTimeRankingListeners.remove(lstnr);
            }
        }
    }

    @Override
    public void onFailureExecuteGetFriendsAllTimeRanking(String errorCode, Context ctx) {
        // Falls back to get_ranking_error when ErrorHandler yields null for the code.
        String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
        if (errorMsg == null) {
            errorMsg = ctx.getResources().getString(R.string.get_ranking_error);
        }
        for (GetFriendsAllTimeRankingListener lstnr : this.getFriendsAllTimeRankingListeners) {
            if (lstnr != null) {
                lstnr.onFailureGetFriendsAllTimeRanking(errorMsg);
            } else {
                getFriendsAllTimeRankingListeners.remove(lstnr);
            }
        }
    }

    /**
     * Like the friends all-time request, this passes friendIds unchanged as the task's single
     * parameter.
     */
    public void requestGetFriendsWeekRanking(String friendIds, Context ctx) {
        AsyncGetFriendsWeekRanking asyncGetFriendsWeekRanking = new AsyncGetFriendsWeekRanking(this, ctx);
        asyncGetFriendsWeekRanking.execute(friendIds);
    }

    @Override
    public void onSuccessfulExecuteGetFriendsWeekRanking() {
        // Notifies each friends-weekly listener in queue order, skipping and dropping null
        // entries.
        for (GetFriendsWeekRankingListener lstnr : this.getFriendsWeekRankingListeners) {
            if (lstnr != null) {
                lstnr.onSuccessfulGetFriendsWeekRanking();
            } else {
                getFriendsWeekRankingListeners.remove(lstnr);
            }
        }
    }

    @Override
    public void onFailureExecuteGetFriendsWeekRanking(String errorCode, Context ctx) {
        // Resolves the user-facing message once, then hands it to each friends-weekly listener.
        String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
        if (errorMsg == null) {
            errorMsg = ctx.getResources().getString(R.string.get_ranking_error);
        }
        for (GetFriendsWeekRankingListener lstnr : this.getFriendsWeekRankingListeners) {
            if (lstnr != null) {
                lstnr.onFailureGetFriendsWeekRanking(errorMsg);
            } else {
                getFriendsWeekRankingListeners.remove(lstnr);
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller are seen by later
     * readers.
     */
    public ArrayList<RankingPlayerInfo> getFriendWeeklyRanking() {
        return friendWeeklyRanking;
    }

    /**
     * Replaces the list reference outright; the previous list is not cleared or merged into.
     */
    public void setFriendWeeklyRanking(ArrayList<RankingPlayerInfo> friendWeeklyRanking) {
        this.friendWeeklyRanking = friendWeeklyRanking;
    }

    public ArrayList<RankingPlayerInfo> getFriendAllTimeRanking() {
        return friendAllTimeRanking;
    }

    public void setFriendAllTimeRanking(ArrayList<RankingPlayerInfo> friendAllTimeRanking) {
        this.friendAllTimeRanking = friendAllTimeRanking;
    }

    public ArrayList<RankingPlayerInfo> getAllPlayersWeeklyRanking() {
        return allPlayersWeeklyRanking;
    }

    public void setAllPlayersWeeklyRanking(ArrayList<RankingPlayerInfo> allPlayersWeeklyRanking) {
        this.allPlayersWeeklyRanking = allPlayersWeeklyRanking;
    }

    public ArrayList<RankingPlayerInfo> getAllPlayersAllTimeRanking() {
        return allPlayersAllTimeRanking;
    }

    public void setAllPlayersAllTimeRanking(ArrayList<RankingPlayerInfo> allPlayersAllTimeRanking) {
        this.allPlayersAllTimeRanking = allPlayersAllTimeRanking;
    }

    /**
     * Returns 0 until a setter has run, since init starts every position at zero.
     */
    public int getAllPlayersAllTimeUserPosition() {
        return allPlayersAllTimeUserPosition;
    }

    public void setAllPlayersAllTimeUserPosition(int allPlayersAllTimeUserPosition) {
        this.allPlayersAllTimeUserPosition = allPlayersAllTimeUserPosition;
    }

    public int getAllPlayersWeeklyUserPosition() {
        return allPlayersWeeklyUserPosition;
    }

    public void setAllPlayersWeeklyUserPosition(int allPlayersWeeklyUserPosition) {
        this.allPlayersWeeklyUserPosition = allPlayersWeeklyUserPosition;
    }

    public int getFriendsAllTimeUserPosition() {
        return friendsAllTimeUserPosition;
    }

    public void setFriendsAllTimeUserPosition(int friendsAllTimeUserPosition) {
        this.friendsAllTimeUserPosition = friendsAllTimeUserPosition;
    }

    public int getFriendsWeeklyUserPosition() {
        return friendsWeeklyUserPosition;
    }

    public void setFriendsWeeklyUserPosition(int friendsWeeklyUserPosition) {
        this.friendsWeeklyUserPosition = friendsWeeklyUserPosition;
    }

    /**
     * Points, like positions, are plain stored values; nothing here computes them from the ranking
     * lists.
     */
    public int getAllTimeUserPoints() {
        return allTimeUserPoints;
    }

    public void setAllTimeUserPoints(int allTimeUserPoints) {
        this.allTimeUserPoints = allTimeUserPoints;
    }

    public int getWeeklyUserPoints() {
        return weeklyUserPoints;
    }

    public void setWeeklyUserPoints(int weeklyUserPoints) {
        this.weeklyUserPoints = weeklyUserPoints;
    }

    /**
     * Callback contract for the all-players all-time view: success carries no data, and failure
     * carries a message that has already been resolved for display.
     */
    public interface GetAllPlayersAllTimeRankingListener {
        void onSuccessfulGetAllPlayersAllTimeRanking();

        void onFailureGetAllPlayersAllTimeRanking(String errorMsg);
    }

    /**
     * Weekly all-players counterpart of the interface above, fed by
     * onSuccessfulExecuteGetAllPlayersWeekRanking and onFailureExecuteGetAllPlayersWeekRanking.
     */
    public interface GetAllPlayersWeekRankingListener {
        void onSuccessfulGetAllPlayersWeekRanking();

        void onFailureGetAllPlayersWeekRanking(String errorMsg);
    }

    /**
     * Listeners for the friends all-time view; register them with
     * addGetFriendsAllTimeRankingListener before requesting, or the result is missed.
     */
    public interface GetFriendsAllTimeRankingListener {
        void onSuccessfulGetFriendsAllTimeRanking();

        void onFailureGetFriendsAllTimeRanking(String errorMsg);
    }

    /**
     * Listeners for the friends weekly view, notified from this view's queue only.
     */
    public interface GetFriendsWeekRankingListener {
        void onSuccessfulGetFriendsWeekRanking();

        void onFailureGetFriendsWeekRanking(String errorMsg);
    }
}
