/*
 * Holds one opponent entry of a tournament summary, with the game id, the rival's id and name, and
 * the playerWS and rivalWS numbers. It can be filled from a JSON object or through setters.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import org.json.JSONObject;

public class GameResumeDetail
{
    // Properties
    String gameId;
    String rivalUserId;
    /**
     * The WS counts are ints, so a missing key leaves them at 0, while missing strings stay null.
     */
    int playerWS;
    int rivalWS;
    String rivalName;

    // Methods

    // Initializer
    public GameResumeDetail()
    {
        // Nothing to initialize
    }

    // JSONObject initializer
    public GameResumeDetail(JSONObject opponentJSON)
    {
        // Each key is read only when present and not JSON null. A value that getInt cannot read
        // jumps to the catch, which leaves the later fields unset.
        try
        {
            if( opponentJSON.has("gameId") && !opponentJSON.isNull("gameId") )
                gameId = opponentJSON.getString("gameId");
            if( opponentJSON.has("rivalUserId") && !opponentJSON.isNull("rivalUserId") )
                rivalUserId = opponentJSON.getString("rivalUserId");
            if( opponentJSON.has("playerWS") && !opponentJSON.isNull("playerWS") )
                playerWS = opponentJSON.getInt("playerWS");
            if( opponentJSON.has("rivalWS") && !opponentJSON.isNull("rivalWS") )
                rivalWS = opponentJSON.getInt("rivalWS");
            if( opponentJSON.has("rivalName") && !opponentJSON.isNull("rivalName") )
                rivalName = opponentJSON.getString("rivalName");
        }
        catch( Exception e )
        {
            // The exception is only printed, so the caller still gets the partly filled object.
            e.printStackTrace();
        }
    }

    // End methods

    // Property get-sets
    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getRivalUserId() {
        return rivalUserId;
    }

    public void setRivalUserId(String rivalUserId) {
        this.rivalUserId = rivalUserId;
    }

    public int getPlayerWS() {
        return playerWS;
    }

    public void setPlayerWS(int playerWS) {
        this.playerWS = playerWS;
    }

    public int getRivalWS() {
        return rivalWS;
    }

    public void setRivalWS(int rivalWS) {
        this.rivalWS = rivalWS;
    }

    public String getRivalName() {
        return rivalName;
    }

    public void setRivalName(String rivalName) {
        this.rivalName = rivalName;
    }
}
