/*
 * Process-wide singleton that runs game backend operations for the app: fetching a user's games,
 * updating a game, marking game and tournament summaries as viewed, picking a random player and
 * deleting a game. Each operation has a request method that checks its input and then starts an
 * async task with this object as the task's callback. That callback passes the result or error to
 * every listener registered for that operation. Raw error codes become display text through
 * ErrorHandler, with a fallback string for each operation. The class also caches the last fetched
 * game list, builds an opponent id string from it, and holds shared values that other code sets
 * and reads through accessors.
 */
package com.jalnenia.trivias.DAO.Reader.Backend;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.GameTournamentResume;
import com.jalnenia.trivias.DAO.Model.Backend.WeekTime;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncDeleteGame;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetAllGames;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetRandomPlayer;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncUpdateGame;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncUpdateGameResumeViewed;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncUpdateGameTournamentResumeViewed;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.ErrorHandler;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements all six async task listener interfaces so each task reports back to this one object.
 * The public GameDAO*Listener interfaces are the outward side that callers register on.
 */
public class GameDAO implements AsyncGetAllGames.AsyncGetAllGamesListener,
        AsyncUpdateGame.AsyncUpdateGameListener,
        AsyncUpdateGameResumeViewed.AsyncUpdateGameResumeViewedListener,
        AsyncUpdateGameTournamentResumeViewed.AsyncUpdateGameTournamentResumeViewedListener,
        AsyncGetRandomPlayer.AsyncGetRandomPlayerListener,
        AsyncDeleteGame.AsyncDeleteGameListener{
    
    /**
     * Lazily created by getInstance and then reused. The add and remove methods reach the listener
     * queues through this static reference, so getInstance must run before any of them.
     */
    private static GameDAO sInstance;
    
    
    /**
     * Shared state that this class only holds. Apart from currentOpponents, which
     * getCurrentOpponentsIds overwrites, these fields change only through the setters at the end
     * of the class, or not at all here.
     */
    String createdGameId;
    WeekTime weekTime;
    boolean isWeekSummaryAvailable;
    String currentOpponents;
    GameTournamentResume gameTournamentResume;
    int getAllGamesRetries;
    boolean updatingGame;
    
    /**
     * Set to empty strings in getInstance, so readers get "" rather than null before any setter
     * runs.
     */
    String randomPlayerIdSelected;
    String randomPlayerNameSelected;
    
    
    /**
     * The first call builds the instance and all six listener queues. Every add, remove and notify
     * loop below depends on those queues existing.
     */
    public static GameDAO getInstance(Context ctx){
        if (sInstance == null){
            sInstance = new GameDAO();
            sInstance.randomPlayerIdSelected = "";
            sInstance.randomPlayerNameSelected = "";
            // ConcurrentLinkedQueue iterators are weakly consistent, so a listener can add or
            // remove itself from inside a callback without the notify loop throwing
            // ConcurrentModificationException.
            sInstance.getAllGamesListeners = new ConcurrentLinkedQueue<>();
            sInstance.updateGameListeners = new ConcurrentLinkedQueue<>();
            sInstance.updateGameResumeViewedListeners = new ConcurrentLinkedQueue<>();
            sInstance.updateGameTournamentResumeViewedListeners = new ConcurrentLinkedQueue<>();
            sInstance.getRandomPlayerListeners = new ConcurrentLinkedQueue<>();
            sInstance.deleteGameListeners = new ConcurrentLinkedQueue<>();
        }
        return sInstance;
    }
    
    
    
    //---------------------- GET ALL GAMES  ----------------------//
    
    private ConcurrentLinkedQueue<GameDAOGetAllGamesListener> getAllGamesListeners;
    
    /**
     * Success hands over the same list instance that is cached in userGames. It is not a copy.
     */
    public interface GameDAOGetAllGamesListener{
        void onSuccessfulGetAllGames(ArrayList<Game> games);
        void onFailureGetAllGames(String errorMessage);
    }

    /**
     * The contains check keeps each listener in the queue at most once, so a listener registered
     * twice is still notified only once per result. Every add method below follows the same
     * pattern.
     */
    public void addGetAllGamesListener(GameDAOGetAllGamesListener l){
        if (!sInstance.getAllGamesListeners.contains(l)){
            sInstance.getAllGamesListeners.add(l);
        }
    }
    /**
     * Removing a listener that was never added is a no-op. Every remove method below behaves the
     * same way.
     */
    public void removeGetAllGamesListener(GameDAOGetAllGamesListener l){
        if (sInstance.getAllGamesListeners.contains(l)){
            sInstance.getAllGamesListeners.remove(l);
        }
    }
    
    /**
     * The last list delivered by a successful fetch or by setUserGames. It stays null until then,
     * and getCurrentOpponentsIds treats null as no games.
     */
    private ArrayList<Game> userGames;
    
    /**
     * A null or empty id fails immediately: every registered listener gets the generic error on
     * the calling thread, and no task starts. Otherwise AsyncGetAllGames runs with the id and
     * later calls onSuccessfulExecuteGetAllGames or onFailureExecuteGetAllGames.
     */
    public void requestGetAllGames(String userId, Context ctx){
        if (userId == null || userId.length() == 0){
            for (GameDAOGetAllGamesListener lstnr: getAllGamesListeners){
                lstnr.onFailureGetAllGames(ctx.getResources().getString(R.string.get_all_games_error));
            }
        } else {
            AsyncGetAllGames agag = new AsyncGetAllGames(this, ctx);
            agag.execute(userId);
        }
    }
    
    @Override
    public void onSuccessfulExecuteGetAllGames(ArrayList<Game> games) {
        // The cache is set before listeners run, so a listener that calls getUserGames or
        // getCurrentOpponentsIds inside its callback already sees the new list.
        userGames = games;
        if (getAllGamesListeners != null){
            for (GameDAOGetAllGamesListener lstnr: getAllGamesListeners){
                if (lstnr != null){
                    lstnr.onSuccessfulGetAllGames(games);
                } else {
                    getAllGamesListeners.remove(lstnr);
                }
            }
        } 
    }

    @Override
    public void onFailureExecuteGetAllGames(String errorMessage, Context ctx) {
        // ErrorHandler turns the task's raw code into display text. When it returns null, this
        // operation's fallback resource string is used instead, so listeners still get text for
        // codes ErrorHandler does not recognize. The other failure callbacks do the same with
        // their own fallback strings.
        String errorMsg = ErrorHandler.getErrorMessage(errorMessage, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.get_all_games_error);
        if (getAllGamesListeners != null){
            for (GameDAOGetAllGamesListener lstnr: getAllGamesListeners){
                if (lstnr != null)
                    lstnr.onFailureGetAllGames(errorMsg);
                else
                    getAllGamesListeners.remove(lstnr);
            }
        }
    }
    
    
    //---------------------- UPDATE GAME  ----------------------//
    
    
    private ConcurrentLinkedQueue<GameDAOUpdateGameListener> updateGameListeners;
    
    public interface GameDAOUpdateGameListener{
        void onSuccessfulUpdateGame();
        void onFailureUpdateGame(String errorMessage);
        void onFailureUpdateGameNotUserTurn(String errorMessage);
    }

    public void addUpdateGameListener(GameDAOUpdateGameListener l){
        if (!sInstance.updateGameListeners.contains(l)){
            sInstance.updateGameListeners.add(l);
        }
    }
    public void removeUpdateGameListener(GameDAOUpdateGameListener l){
        if (sInstance.updateGameListeners.contains(l)){
            sInstance.updateGameListeners.remove(l);
        }
    }
    
    /**
     * A null game fails immediately with the generic update error. The not-user-turn callback is
     * reached only from the async failure path below.
     */
    public void requestUpdateGame(Game gameToUpdate, Context ctx){
        if (gameToUpdate == null){
            for (GameDAOUpdateGameListener lstnr: updateGameListeners){
                lstnr.onFailureUpdateGame(ctx.getResources().getString(R.string.update_game_error));
            }
        } else {
            AsyncUpdateGame augg = new AsyncUpdateGame(this, ctx);
            augg.execute(gameToUpdate);
        }
    }
    
    
    @Override
    public void onSuccessfulExecuteUpdateGame() {
        if (updateGameListeners != null){
            for (GameDAOUpdateGameListener lstnr: updateGameListeners){
                if (lstnr != null){
                    lstnr.onSuccessfulUpdateGame();
                } else {
                    updateGameListeners.remove(lstnr);
                }
            }
        } 
    }

    @Override
    public void onFailureExecuteUpdateGame(String errorMessage, Context ctx) {
        // Both failure callbacks receive this translated text. Only the choice between them
        // depends on the raw code.
        String errorMsg = ErrorHandler.getErrorMessage(errorMessage, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.update_game_error);
        if (updateGameListeners != null){
            for (GameDAOUpdateGameListener lstnr: updateGameListeners){
                if (lstnr != null){
                    // Compares the raw code, not the translated message, ignoring case. Only
                    // "04_0006" goes to onFailureUpdateGameNotUserTurn; every other code goes to
                    // onFailureUpdateGame.
                    if (errorMessage.equalsIgnoreCase("04_0006"))
                        lstnr.onFailureUpdateGameNotUserTurn(errorMsg);
                    else
                        lstnr.onFailureUpdateGame(errorMsg);
                } else {
                    updateGameListeners.remove(lstnr);
                }
            }
        }
    }
    
    //---------------------- UPDATE GAME RESUME VIEWED  ----------------------//
    
    
    private ConcurrentLinkedQueue<GameDAOUpdateGameResumeViewedListener> updateGameResumeViewedListeners;
    
    public interface GameDAOUpdateGameResumeViewedListener{
        void onSuccessfulUpdateGameResumeViewed();
        void onFailureUpdateGameResumeViewed(String errorMessage);
    }

    public void addUpdateGameResumeViewedListener(GameDAOUpdateGameResumeViewedListener l){
        if (!sInstance.updateGameResumeViewedListeners.contains(l)){
            sInstance.updateGameResumeViewedListeners.add(l);
        }
    }
    public void removeUpdateGameResumeViewedListener(GameDAOUpdateGameResumeViewedListener l){
        if (sInstance.updateGameResumeViewedListeners.contains(l)){
            sInstance.updateGameResumeViewedListeners.remove(l);
        }
    }
    
    /**
     * Same early check as the other id-based requests: a null or empty id notifies listeners
     * synchronously and starts no task.
     */
    public void requestUpdateGameResumeViewed(String gameId, Context ctx){
        if (gameId == null || gameId.length() == 0){
            for (GameDAOUpdateGameResumeViewedListener lstnr: updateGameResumeViewedListeners){
                lstnr.onFailureUpdateGameResumeViewed(ctx.getResources().getString(R.string.update_game_resume_viewed_error));
            }
        } else {
            AsyncUpdateGameResumeViewed augrv = new AsyncUpdateGameResumeViewed(this, ctx);
            augrv.execute(gameId);
        }
    }
    
    
    @Override
    public void onSuccessfulExecuteUpdateGameResumeViewed() {
        if (updateGameResumeViewedListeners != null){
            for (GameDAOUpdateGameResumeViewedListener lstnr: updateGameResumeViewedListeners){
                if (lstnr != null){
                    lstnr.onSuccessfulUpdateGameResumeViewed();
                } else {
                    updateGameResumeViewedListeners.remove(lstnr);
                }
            }
        } 
    }

    @Override
    public void onFailureExecuteUpdateGameResumeViewed(String errorMessage, Context ctx) {
        // Falls back to the resume-viewed error string when ErrorHandler has no message for the
        // code.
        String errorMsg = ErrorHandler.getErrorMessage(errorMessage, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.update_game_resume_viewed_error);
        if (updateGameResumeViewedListeners != null){
            for (GameDAOUpdateGameResumeViewedListener lstnr: updateGameResumeViewedListeners){
                if (lstnr != null){
                    lstnr.onFailureUpdateGameResumeViewed(errorMsg);
                } else {
                    updateGameResumeViewedListeners.remove(lstnr);
                }
            }
        }
    }
    
    //---------------------- UPDATE GAME TOURNAMENT RESUME VIEWED  ----------------------//
    
    
    private ConcurrentLinkedQueue<GameDAOUpdateGameTournamentResumeViewedListener> updateGameTournamentResumeViewedListeners;
    
    public interface GameDAOUpdateGameTournamentResumeViewedListener{
        void onSuccessfulUpdateGameTournamentResumeViewed();
        void onFailureUpdateGameTournamentResumeViewed(String errorMessage);
    }

    public void addUpdateGameTournamentResumeViewedListener(GameDAOUpdateGameTournamentResumeViewedListener l){
        if (!sInstance.updateGameTournamentResumeViewedListeners.contains(l)){
            sInstance.updateGameTournamentResumeViewedListeners.add(l);
        }
    }
    public void removeUpdateGameTournamentResumeViewedListener(GameDAOUpdateGameTournamentResumeViewedListener l){
        if (sInstance.updateGameTournamentResumeViewedListeners.contains(l)){
            sInstance.updateGameTournamentResumeViewedListeners.remove(l);
        }
    }
    
    /**
     * Takes no id and checks nothing. The task runs without arguments, so every outcome arrives
     * through the two callbacks below.
     */
    public void requestUpdateGameTournamentResumeViewed(Context ctx){
        AsyncUpdateGameTournamentResumeViewed augtrv = new AsyncUpdateGameTournamentResumeViewed(this, ctx);
        augtrv.execute();
    }
    
    
    @Override
    public void onSuccessfulExecuteUpdateGameTournamentResumeViewed() {
        if (updateGameTournamentResumeViewedListeners != null){
            for (GameDAOUpdateGameTournamentResumeViewedListener lstnr: updateGameTournamentResumeViewedListeners){
                if (lstnr != null){
                    lstnr.onSuccessfulUpdateGameTournamentResumeViewed();
                } else {
                    updateGameTournamentResumeViewedListeners.remove(lstnr);
                }
            }
        } 
    }

    @Override
    public void onFailureExecuteUpdateGameTournamentResumeViewed(String errorMessage, Context ctx) {
        // Uses the tournament-specific fallback string when the code is unknown to ErrorHandler.
        String errorMsg = ErrorHandler.getErrorMessage(errorMessage, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.update_game_tournament_resume_viewed_error);
        if (updateGameTournamentResumeViewedListeners != null){
            for (GameDAOUpdateGameTournamentResumeViewedListener lstnr: updateGameTournamentResumeViewedListeners){
                if (lstnr != null){
                    lstnr.onFailureUpdateGameTournamentResumeViewed(errorMsg);
                } else {
                    updateGameTournamentResumeViewedListeners.remove(lstnr);
                }
            }
        }
    }
    
    
    
    //---------------------- GET RANDOM PLAYER  ----------------------//
    
    
    private ConcurrentLinkedQueue<GameDAOGetRandomPlayerListener> getRandomPlayerListeners;
    
    public interface GameDAOGetRandomPlayerListener{
        void onSuccessfulGetRandomPlayer();
        void onFailureGetRandomPlayer(String errorMessage);
    }

    public void addGetRandomPlayerListener(GameDAOGetRandomPlayerListener l){
        if (!sInstance.getRandomPlayerListeners.contains(l)){
            sInstance.getRandomPlayerListeners.add(l);
        }
    }
    public void removeGetRandomPlayerListener(GameDAOGetRandomPlayerListener l){
        if (sInstance.getRandomPlayerListeners.contains(l)){
            sInstance.getRandomPlayerListeners.remove(l);
        }
    }
    
    /**
     * opponentsIds is passed to AsyncGetRandomPlayer unchecked. A null or empty value still starts
     * the task.
     */
    public void requestGetRandomPlayer(String opponentsIds, Context ctx){
        AsyncGetRandomPlayer agrp = new AsyncGetRandomPlayer(this, ctx);
        agrp.execute(opponentsIds);
    }
    
    /**
     * Listeners receive no arguments on success. The callback carries no player data through this
     * interface.
     */
    @Override
    public void onSuccessfulExecuteGetRandomPlayer() {
        for (GameDAOGetRandomPlayerListener lstnr: getRandomPlayerListeners){
            if (lstnr != null){
                lstnr.onSuccessfulGetRandomPlayer();
            } else {
                getRandomPlayerListeners.remove(lstnr);
            }
        } 
    }

    @Override
    public void onFailureExecuteGetRandomPlayer(String errorCode, Context ctx) {
        // The parameter here is named errorCode rather than errorMessage, but it follows the same
        // translate-then-fallback path as the other failure callbacks.
        String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.get_random_player_error);
        for (GameDAOGetRandomPlayerListener lstnr: getRandomPlayerListeners){
            if (lstnr != null){
                lstnr.onFailureGetRandomPlayer(errorMsg);
            } else {
                getRandomPlayerListeners.remove(lstnr);
            }
        }
    }

    
    
    
    /**
     * Builds a comma-separated list of quoted opponent ids from the cached games, using the
     * current user id from UserDAO. Example: user "u1" with games (home u1, away u2) and (home u3,
     * away u1) gives "u2" and "u3", each in double quotes and joined by a comma. With no cached
     * games the result is "". One entry is added per game, so an opponent met twice appears twice.
     */
    public String getCurrentOpponentsIds(Context ctx){
        String opponentsIds = "";
        UserDAO userDAO = UserDAO.getInstance(ctx);
        String userId = userDAO.getCurrentUserId(ctx);
        int i = 0;
        if (userGames != null)
            for (Game game: userGames){
                // i counts entries already written, so a comma goes before every entry except the
                // first.
                if (i > 0){
                    opponentsIds += ",";
                }
                // Matching ignores case. When the user is the home side the away id is taken; in
                // every other case the home id is taken.
                if (game.getHomeUserId().equalsIgnoreCase(userId)){
                    opponentsIds += "\"" + game.getAwayUserId() + "\"";
                } else {
                    opponentsIds += "\"" + game.getHomeUserId() + "\"";
                }
                i++;
            }
        // The result is also stored in currentOpponents, so getCurrentOpponents returns it until
        // the next call or a setter replaces it.
        currentOpponents = opponentsIds;
        return currentOpponents;
    }
    
    //---------------------- DELETE GAME  ----------------------//
    
    
    private ConcurrentLinkedQueue<GameDAODeleteGameListener> deleteGameListeners;
    
    public interface GameDAODeleteGameListener{
        void onSuccessfulDeleteGame();
        void onFailureDeleteGame(String errorMessage);
    }

    public void addDeleteGameListener(GameDAODeleteGameListener l){
        if (!sInstance.deleteGameListeners.contains(l)){
            sInstance.deleteGameListeners.add(l);
        }
    }
    public void removeDeleteGameListener(GameDAODeleteGameListener l){
        if (sInstance.deleteGameListeners.contains(l)){
            sInstance.deleteGameListeners.remove(l);
        }
    }
    
    /**
     * A null or empty id notifies every delete listener synchronously with the generic delete
     * error. Otherwise AsyncDeleteGame runs with the id.
     */
    public void requestDeleteGame(String gameId, Context ctx){
        if (gameId == null || gameId.length() == 0){
            for (GameDAODeleteGameListener lstnr: deleteGameListeners){
                lstnr.onFailureDeleteGame(ctx.getResources().getString(R.string.delete_game_error));
            }
        } else {
            AsyncDeleteGame adg = new AsyncDeleteGame(this, ctx);
            adg.execute(gameId);
        }
    }
    
    
    @Override
    public void onSuccessfulExecuteDeleteGame() {
        if (deleteGameListeners != null){
            for (GameDAODeleteGameListener lstnr: deleteGameListeners){
                if (lstnr != null){
                    lstnr.onSuccessfulDeleteGame();
                } else {
                    deleteGameListeners.remove(lstnr);
                }
            }
        } 
    }

    @Override
    public void onFailureExecuteDeleteGame(String errorMessage, Context ctx) {
        // Falls back to the delete error string when ErrorHandler returns null for the code.
        String errorMsg = ErrorHandler.getErrorMessage(errorMessage, ctx);
        if (errorMsg == null)
            errorMsg = ctx.getResources().getString(R.string.delete_game_error);
        if (deleteGameListeners != null){
            for (GameDAODeleteGameListener lstnr: deleteGameListeners){
                if (lstnr != null){
                    lstnr.onFailureDeleteGame(errorMsg);
                } else {
                    deleteGameListeners.remove(lstnr);
                }
            }
        }
    }
    
       
    
    
    
    
    
    
    
    //---------------------- GETTERS Y SETTERS  ----------------------//

    public ArrayList<Game> getUserGames() {
        return userGames;
    }

    /**
     * Replaces the cache without a fetch. Later calls to getCurrentOpponentsIds build their result
     * from this list.
     */
    public void setUserGames(ArrayList<Game> userGames) {
        this.userGames = userGames;
    }
    
    /**
     * Returns the live queue, so changes made through it affect which listeners the update
     * callbacks notify. The setter swaps in another queue, dropping every listener registered
     * before the swap.
     */
    public ConcurrentLinkedQueue<GameDAOUpdateGameListener> getUpdateGameListeners() {
        return updateGameListeners;
    }

    public void setUpdateGameListeners(ConcurrentLinkedQueue<GameDAOUpdateGameListener> updateGameListeners) {
        this.updateGameListeners = updateGameListeners;
    }

    /**
     * Held only for other code: nothing in this class reads or derives weekTime beyond these
     * accessors.
     */
    public WeekTime getWeekTime() {
        return weekTime;
    }

    public void setWeekTime(WeekTime weekTime) {
        this.weekTime = weekTime;
    }

    public String getCreatedGameId() {
        return createdGameId;
    }

    public void setCreatedGameId(String createdGameId) {
        this.createdGameId = createdGameId;
    }

    /**
     * The flag is only stored here, and no method of this class checks it.
     */
    public boolean isWeekSummaryAvailable() {
        return isWeekSummaryAvailable;
    }

    public void setWeekSummaryAvailable(boolean weekSummaryAvailable) {
        isWeekSummaryAvailable = weekSummaryAvailable;
    }

    public String getCurrentOpponents() {
        return currentOpponents;
    }

    public void setCurrentOpponents(String currentOpponents) {
        this.currentOpponents = currentOpponents;
    }

    /**
     * Together with the name below, this starts as "" from getInstance and changes only through
     * its setter.
     */
    public String getRandomPlayerIdSelected() {
        return randomPlayerIdSelected;
    }

    public void setRandomPlayerIdSelected(String randomPlayerIdSelected) {
        this.randomPlayerIdSelected = randomPlayerIdSelected;
    }

    public String getRandomPlayerNameSelected() {
        return randomPlayerNameSelected;
    }

    public void setRandomPlayerNameSelected(String randomPlayerNameSelected) {
        this.randomPlayerNameSelected = randomPlayerNameSelected;
    }

    public GameTournamentResume getGameTournamentResume() {
        return gameTournamentResume;
    }

    public void setGameTournamentResume(GameTournamentResume gameTournamentResume) {
        this.gameTournamentResume = gameTournamentResume;
    }

    /**
     * A flag kept for callers. This class never sets or checks it except through these two
     * accessors.
     */
    public boolean isUpdatingGame() {
        return updatingGame;
    }

    public void setUpdatingGame(boolean updatingGame) {
        this.updatingGame = updatingGame;
    }
}
