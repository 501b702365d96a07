/*
 * Holds one two-player trivia game: the current round's five questions with the rival's answers,
 * the previous round's answers for both players, and status such as the winner, whose turn it is
 * and the PWS values. The JSON constructor fills the current-round fields first, then calls
 * addPreviousGameInfoWithDictionary to fill the previous-round lists. Both constructors create
 * every list before calling resetModel, because resetModel clears those lists. prepareForNewGame
 * wipes both rounds for a fresh game but keeps the players, the package and the PWS values. Whose
 * answers go into which list is decided by comparing homeUserId with the current user id from
 * UserDAO.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

// Game
public class Game implements Serializable
{
    // Properties
    String gameId;
    /**
     * Neither constructor nor resetModel assigns this field, so it stays null until setUserId is
     * called.
     */
    String userId;
    String homeUserId;
    String awayUserId;
    String homeUserName;
    String awayUserName;
    String packageId;
    String packageName;
    boolean homePlayerIsWinner;
    boolean gameResumeViewed;
    boolean isFinished;
    String gameWinnerId;
    /**
     * A user id: it is copied from JSON, or set to the current user by prepareForNewGame.
     */
    String nextPlayerToPlay;
    /**
     * Kept as a String, not a number; resetModel sets both PWS fields to "0", and the JSON
     * constructor replaces them only when the key is present.
     */
    String homePWS;
    String awayPWS;
    /**
     * resetModel sets this to true, and the JSON constructor then sets it to false, so only games
     * built with the no-argument constructor or prepareForNewGame start as new.
     */
    boolean isNewGame;
    boolean isTrainingGame;
    /**
     * Serializing a Game also writes this package and every question and answer list, so those
     * element types must be serializable as well.
     */
    Package packg; // The current loaded package

    // Current Game
    ArrayList<Question> questions;
    /**
     * The current user's answers; the JSON constructor leaves this list empty.
     */
    ArrayList<Answer> answers;
    /**
     * The rival's answers for the current round, one for each of the five questions, in question
     * order.
     */
    ArrayList<Answer> friendAnswers;

    // Previous Game
    String pGpackageName;
    ArrayList<Question> pGQuestions;
    /**
     * Always holds the current user's previous-round answers, whichever side that user played;
     * pGFriendAnswers holds the other side.
     */
    ArrayList<Answer> pGAnswers;
    ArrayList<Answer> pGFriendAnswers;
    /**
     * Copied from the "playerToReadSummary" key when it is present; otherwise it stays "".
     */
    String playerToReadSummary;



    // Methods
    // Initializer
    public Game()
    {
        // The lists must exist before resetModel runs, because it calls clear() on each of them.
        questions = new ArrayList<Question>();
        answers = new ArrayList<Answer>();
        friendAnswers = new ArrayList<Answer>();

        pGQuestions = new ArrayList<Question>();
        pGAnswers = new ArrayList<Answer>();
        pGFriendAnswers = new ArrayList<Answer>();

        // Puts every field at its default, which marks the game as new.
        resetModel();
    }

    // Initializer from JSon Object
    public Game(JSONObject gameJSON, Context ctx)
    {
        try
        {
            // The lists are created before resetModel for the same reason as in the no-argument
            // constructor.
            questions = new ArrayList<Question>();
            answers = new ArrayList<Answer>();
            friendAnswers = new ArrayList<Answer>();

            pGQuestions = new ArrayList<Question>();
            pGAnswers = new ArrayList<Answer>();
            pGFriendAnswers = new ArrayList<Answer>();

            resetModel();

            // These repeat what resetModel set, except that isNewGame flips from true to false for
            // a game loaded from JSON.
            isNewGame = false;
            homePlayerIsWinner = false;
            gameResumeViewed = false;

            // Each key is copied only when it is present and not JSON null; otherwise the field
            // keeps the default from resetModel ("" for ids and names, "0" for PWS, false for
            // flags).
            if( gameJSON.has("gameId") && !gameJSON.isNull("gameId") )
                gameId = gameJSON.getString("gameId");
            if( gameJSON.has("homeUserId") && !gameJSON.isNull("homeUserId") )
                homeUserId = gameJSON.getString("homeUserId");
            if( gameJSON.has("awayUserId") && !gameJSON.isNull("awayUserId") )
                awayUserId = gameJSON.getString("awayUserId");
            if( gameJSON.has("homeUserName") && !gameJSON.isNull("homeUserName") )
                homeUserName = gameJSON.getString("homeUserName");
            if( gameJSON.has("awayUserName") && !gameJSON.isNull("awayUserName") )
                awayUserName = gameJSON.getString("awayUserName");
            if( gameJSON.has("packageId") && !gameJSON.isNull("packageId") )
                packageId = gameJSON.getString("packageId");
            if( gameJSON.has("packageName") && !gameJSON.isNull("packageName") )
                packageName = gameJSON.getString("packageName");
            // A value here that getBoolean cannot read throws, which jumps to the catch and skips
            // every key after it, including all questions and answers.
            if( gameJSON.has("isFinished") && !gameJSON.isNull("isFinished") )
                isFinished = gameJSON.getBoolean("isFinished");
            if( gameJSON.has("gameWinnerId") && !gameJSON.isNull("gameWinnerId") )
                gameWinnerId = gameJSON.getString("gameWinnerId");
            if( gameJSON.has("nextPlayerToPlay") && !gameJSON.isNull("nextPlayerToPlay") )
                nextPlayerToPlay = gameJSON.getString("nextPlayerToPlay");
            if( gameJSON.has("homePWS") && !gameJSON.isNull("homePWS") )
                homePWS = gameJSON.getString("homePWS");
            if( gameJSON.has("awayPWS") && !gameJSON.isNull("awayPWS") )
                awayPWS = gameJSON.getString("awayPWS");

            // Questions
            for( int i=1; i<=5; i++ )
            {
                // Runs for rounds 1 to 5 and builds keys from the round number; for round 2 they
                // are "q2", "q2ImgName", "q2ansCorrect", "q2ans1", "q2ans2" and "q2ans3". A
                // missing key leaves that part of the question as "".
                String q, qPI, ansC, ans1, ans2, ans3;
                q = ansC = ans1 = ans2 = ans3 = qPI = "";

                q = "q" + String.valueOf(i);
                qPI = "q" + String.valueOf(i) + "ImgName";
                ansC = "q" + String.valueOf(i) + "ansCorrect";
                ans1 = "q" + String.valueOf(i) + "ans1";
                ans2 = "q" + String.valueOf(i) + "ans2";
                ans3 = "q" + String.valueOf(i) + "ans3";

                String qText, qPImage, qAnsCorrect, qAns1, qAns2, qAns3;
                qText = qPImage = qAnsCorrect = qAns1 = qAns2 = qAns3 = "";

                if( gameJSON.has(q) && !gameJSON.isNull(q) )
                    qText = gameJSON.getString(q);
                if( gameJSON.has(qPI) && !gameJSON.isNull(qPI) )
                    qPImage = gameJSON.getString(qPI);
                if( gameJSON.has(ansC) && !gameJSON.isNull(ansC) )
                    qAnsCorrect = gameJSON.getString(ansC);
                if( gameJSON.has(ans1) && !gameJSON.isNull(ans1) )
                    qAns1 = gameJSON.getString(ans1);
                if( gameJSON.has(ans2) && !gameJSON.isNull(ans2) )
                    qAns2 = gameJSON.getString(ans2);
                if( gameJSON.has(ans3) && !gameJSON.isNull(ans3) )
                    qAns3 = gameJSON.getString(ans3);

                // Constructor order is text, image name, correct answer, then the three other
                // answers, which matches the ansCorrect/ans1/ans2/ans3 index used for answers
                // below.
                Question question = new Question(qText, qPImage, qAnsCorrect, qAns1, qAns2, qAns3);

                this.questions.add(question);
            }

            // Answers

            // Get User ID.
            String currentUserId = UserDAO.getInstance(null).getCurrentUserId(ctx);

            // The comparison ignores case. If the current user is the home player, the rival's
            // answers are read from "aP" keys, and otherwise from "hP" keys.
            String p;
            if( homeUserId.equalsIgnoreCase(currentUserId) )
                p = "aP"; // Away player is the rival
            else
                p = "hP"; // Home player is the rival

            // For round 4 with p = "hP" the keys are "hPAnswer4", "hPAnswer4Points" and
            // "hPAnswer4seconds"; a missing key leaves the answer index, the points or the seconds
            // at 0.
            for( int i=1; i<=5; i++ )
            {
                String a, pts, sec;
                a = pts = sec = "";

                a = p + "Answer" + String.valueOf(i);
                pts = p + "Answer" + String.valueOf(i) + "Points";
                sec = p + "Answer" + String.valueOf(i) + "seconds";

                int ans = 0;
                int numPts = 0;
                float numSeg = 0;

                if( gameJSON.has(a) && !gameJSON.isNull(a) )
                    ans = gameJSON.getInt(a);
                if( gameJSON.has(pts) && !gameJSON.isNull(pts) )
                    numPts = gameJSON.getInt(pts);
                if( gameJSON.has(sec) && !gameJSON.isNull(sec) )
                    numSeg = (float)gameJSON.getDouble(sec);

                // Maps round i (1 to 5) to list index i - 1. This relies on the question loop
                // having just added exactly five questions.
                Question qu = this.questions.get(i - 1); // Number of Question
                Answer answer = new Answer(qu, ans, numSeg, numPts);

                String qAns = "";
                String qAnsCode = "";
                // The answer index picks which question key holds its text: 0 is ansCorrect, 1 to
                // 3 are ans1 to ans3. Other values match no case and leave qAnsCode empty.
                switch( ans )
                {
                    case 0:
                        qAnsCode = "q" + String.valueOf(i) + "ansCorrect";
                        break;
                    case 1:
                        qAnsCode = "q" + String.valueOf(i) + "ans1";
                        break;
                    case 2:
                        qAnsCode = "q" + String.valueOf(i) + "ans2";
                        break;
                    case 3:
                        qAnsCode = "q" + String.valueOf(i) + "ans3";
                        break;
                }

                // Reads the chosen answer's text from the same question keys used above. For
                // example, with ans 2 in round 3 the text comes from "q3ans2".
                if( gameJSON.has(qAnsCode) && !gameJSON.isNull(qAnsCode) )
                    qAns = gameJSON.getString(qAnsCode);

                answer.setAnswerText(qAns);

                // friendAnswers therefore ends with one entry per round, unless an exception cut
                // the loop short.
                this.friendAnswers.add(answer);
            }

            // Previous Game Info
            addPreviousGameInfoWithDictionary(gameJSON, ctx);
        }
        catch( Exception e )
        {
            // Exceptions are only printed and never rethrown, so the caller gets a partly filled
            // Game, with every field parsed before the failure and defaults for the rest.
            e.printStackTrace();
        }
    }

    /**
     * Fills pGAnswers and pGFriendAnswers with five previous-round answers each, plus
     * playerToReadSummary. It must run after homeUserId is set, because it uses that id to decide
     * which list gets the home answers.
     */
    private void addPreviousGameInfoWithDictionary(JSONObject gameJSON, Context ctx)
    {
        try
        {
            // Selects the home and away lists
            ArrayList<Answer> hPAnswers, aPAnswers;

            String currentUserId = UserDAO.getInstance(null).getCurrentUserId(ctx);

            // If the current user is home, home answers go to pGAnswers and away answers go to
            // pGFriendAnswers; otherwise the two are swapped. Either way, pGAnswers belongs to the
            // current user.
            if( homeUserId.equalsIgnoreCase(currentUserId) )
            {
                hPAnswers = this.pGAnswers;
                aPAnswers = this.pGFriendAnswers;
            }
            else
            {
                hPAnswers = this.pGFriendAnswers;
                aPAnswers = this.pGAnswers;
            }

            // Previous game answers
            for( int i=1; i<=5; i++ )
            {
                String questionText = "";
                // Previous-round question keys are "pGq1" to "pGq5", and each Question is built
                // from its text alone.
                String questionCode = "pGq" + String.valueOf(i);

                if( gameJSON.has(questionCode) && !gameJSON.isNull(questionCode) )
                    questionText = gameJSON.getString(questionCode);

                Question question = new Question(questionText);

                String p;
                // Home-side keys for round 1 are "pGhPAnswer1", "pGhPAnswer1Points" and
                // "pGhPAnswer1time". They end in "time", not the "seconds" used for current-round
                // answers.
                p = "pGhP";

                String a, pts, time;
                a = pts = time = "";
                a = p + "Answer" + String.valueOf(i);
                pts = p + "Answer" + String.valueOf(i) + "Points";
                time = p + "Answer" + String.valueOf(i) + "time";

                String ansText = "";
                int ansPoints = 0;
                float ansSecs = 0;

                if( gameJSON.has(a) && !gameJSON.isNull(a) )
                    ansText = gameJSON.getString(a);
                if( gameJSON.has(pts) && !gameJSON.isNull(pts) )
                    ansPoints = gameJSON.getInt(pts);
                if( gameJSON.has(time) && !gameJSON.isNull(time) )
                    ansSecs = (float)gameJSON.getDouble(time);

                // Here the answer is read as text, not as the index read for current-round
                // answers, so a different Answer constructor is used.
                Answer answer = new Answer(question, ansText, ansSecs, ansPoints);

                // The home and away answers for a round share the same Question object.
                hPAnswers.add(answer);

                // Repeats the same reads with the "pGaP" prefix for the away side.
                p = "pGaP";

                a = pts = time = "";
                a = p + "Answer" + String.valueOf(i);
                pts = p + "Answer" + String.valueOf(i) + "Points";
                time = p + "Answer" + String.valueOf(i) + "time";

                ansText = "";
                ansPoints = 0;
                ansSecs = 0;

                if( gameJSON.has(a) && !gameJSON.isNull(a) )
                    ansText = gameJSON.getString(a);
                if( gameJSON.has(pts) && !gameJSON.isNull(pts) )
                    ansPoints = gameJSON.getInt(pts);
                if( gameJSON.has(time) && !gameJSON.isNull(time) )
                    ansSecs = (float)gameJSON.getDouble(time);

                answer = new Answer(question, ansText, ansSecs, ansPoints);

                aPAnswers.add(answer);
            }

            // This is read only after the loop finishes, so an exception in any round leaves it at
            // "".
            if( gameJSON.has("playerToReadSummary") && !gameJSON.isNull("playerToReadSummary") )
                this.playerToReadSummary = gameJSON.getString("playerToReadSummary");
        }
        catch( Exception e )
        {
            // A failure here only prints, and the answers added before it stay in the lists.
            e.printStackTrace();
        }
    }

    // Resets the model properties
    private void resetModel()
    {
        // Sets every field except userId to its default and empties the lists in place, so any
        // list a caller got from a getter is emptied too.
        gameId = "";
        homeUserId = "";
        awayUserId = "";
        homeUserName = "";
        awayUserName = "";
        packageId = "";
        packageName = "";
        homePlayerIsWinner = false;
        gameResumeViewed = false;
        isFinished = false;
        gameWinnerId = "";
        nextPlayerToPlay = "";
        // The PWS values default to the string "0", not "".
        homePWS = "0";
        awayPWS = "0";
        isNewGame = true;
        isTrainingGame = false;

        // Drops the loaded package; it must be set again with setPackg before anyone reads it.
        this.packg = null;

        // Current game information
        this.questions.clear();
        this.answers.clear();
        this.friendAnswers.clear();

        // Previous game information
        this.pGpackageName = "";
        this.pGQuestions.clear();
        this.pGAnswers.clear();
        this.pGFriendAnswers.clear();
        this.playerToReadSummary = "";
    }

    // Game reset
    public void prepareForNewGame(Context ctx)
    {
        // Unlike resetModel, this keeps gameId, the player ids and names, the package fields, the
        // PWS values and pGpackageName, so the same players can start a new game.
        this.homePlayerIsWinner = false;
        this.gameResumeViewed = false;
        this.isFinished = false;
        this.gameWinnerId = "";
        // The current user from UserDAO plays first in the new game.
        this.nextPlayerToPlay = UserDAO.getInstance(null).getCurrentUserId(ctx);
        this.isNewGame = true;
        this.isTrainingGame = false;

        // Current game information
        this.questions.clear();
        this.answers.clear();
        this.friendAnswers.clear();

        // Previous game information
        this.pGQuestions.clear();
        this.pGAnswers.clear();
        this.pGFriendAnswers.clear();
        this.playerToReadSummary = "";
    }

    // End Methods

    // Property Get-Sets
    public boolean isNewGame() {
        return isNewGame;
    }

    public void setNewGame(boolean newGame) {
        isNewGame = newGame;
    }

    public boolean isTrainingGame() {
        return isTrainingGame;
    }

    public void setTrainingGame(boolean trainingGame) {
        isTrainingGame = trainingGame;
    }

    public Package getPackg() {
        return packg;
    }

    public void setPackg(Package packg) {
        this.packg = packg;
    }

    public boolean isHomePlayerIsWinner() {
        return homePlayerIsWinner;
    }

    public void setHomePlayerIsWinner(boolean homePlayerIsWinner) {
        this.homePlayerIsWinner = homePlayerIsWinner;
    }

    public boolean isGameResumeViewed() {
        return gameResumeViewed;
    }

    public void setGameResumeViewed(boolean gameResumeViewed) {
        this.gameResumeViewed = gameResumeViewed;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHomeUserId() {
        return homeUserId;
    }

    public void setHomeUserId(String homeUserId) {
        this.homeUserId = homeUserId;
    }

    public String getAwayUserId() {
        return awayUserId;
    }

    public void setAwayUserId(String awayUserId) {
        this.awayUserId = awayUserId;
    }

    public String getHomeUserName() {
        return homeUserName;
    }

    public void setHomeUserName(String homeUserName) {
        this.homeUserName = homeUserName;
    }

    public String getAwayUserName() {
        return awayUserName;
    }

    public void setAwayUserName(String awayUserName) {
        this.awayUserName = awayUserName;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public String getGameWinnerId() {
        return gameWinnerId;
    }

    public void setGameWinnerId(String gameWinnerId) {
        this.gameWinnerId = gameWinnerId;
    }

    public String getNextPlayerToPlay() {
        return nextPlayerToPlay;
    }

    public void setNextPlayerToPlay(String nextPlayerToPlay) {
        this.nextPlayerToPlay = nextPlayerToPlay;
    }

    public String getHomePWS() {
        return homePWS;
    }

    public void setHomePWS(String homePWS) {
        this.homePWS = homePWS;
    }

    public String getAwayPWS() {
        return awayPWS;
    }

    public void setAwayPWS(String awayPWS) {
        this.awayPWS = awayPWS;
    }

    public ArrayList<Question> getQuestions() {
        // Returns the list object itself, so any change a caller makes to it changes this game.
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        // Replaces the list reference; a null list would make resetModel or prepareForNewGame
        // throw when they clear it.
        this.questions = questions;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<Answer> answers) {
        this.answers = answers;
    }

    public ArrayList<Answer> getFriendAnswers() {
        return friendAnswers;
    }

    public void setFriendAnswers(ArrayList<Answer> friendAnswers) {
        this.friendAnswers = friendAnswers;
    }

    public String getpGpackageName() {
        return pGpackageName;
    }

    public void setpGpackageName(String pGpackageName) {
        this.pGpackageName = pGpackageName;
    }

    public ArrayList<Question> getpGQuestions() {
        return pGQuestions;
    }

    public void setpGQuestions(ArrayList<Question> pGQuestions) {
        this.pGQuestions = pGQuestions;
    }

    public ArrayList<Answer> getpGAnswers() {
        return pGAnswers;
    }

    public void setpGAnswers(ArrayList<Answer> pGAnswers) {
        this.pGAnswers = pGAnswers;
    }

    public ArrayList<Answer> getpGFriendAnswers() {
        return pGFriendAnswers;
    }

    public void setpGFriendAnswers(ArrayList<Answer> pGFriendAnswers) {
        this.pGFriendAnswers = pGFriendAnswers;
    }

    public String getPlayerToReadSummary() {
        return playerToReadSummary;
    }

    public void setPlayerToReadSummary(String playerToReadSummary) {
        this.playerToReadSummary = playerToReadSummary;
    }
}
