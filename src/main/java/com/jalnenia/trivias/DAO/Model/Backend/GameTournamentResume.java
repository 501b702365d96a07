/*
 * Holds a player's tournament summary: won, lost and tied counts, a list of GameResumeDetail
 * entries for each outcome, and previousWeekPoints. The JSON constructor reads each count and then
 * turns every object in the matching array into a GameResumeDetail. The steps run in a fixed order
 * (won, lost, tied, then points), so a failure stops everything after it.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameTournamentResume
{
    // Properties
    int totalGamesWon;
    ArrayList<GameResumeDetail> gamesWonDetail;
    int totalGamesLost;
    ArrayList<GameResumeDetail> gamesLostDetail;
    int totalGamesTied;
    ArrayList<GameResumeDetail> gamesTiedDetail;
    /**
     * Defaults to 0 and is read last from JSON, so a failure in any earlier step leaves it at 0.
     */
    int previousWeekPoints;

    // Methods
    // Initializer
    public GameTournamentResume()
    {
        // Only the counts are set here; the detail lists are not created in this constructor.
        totalGamesWon = 0;
        totalGamesLost = 0;
        totalGamesTied = 0;
        previousWeekPoints = 0;
    }

    // JSONObject initializer
    public GameTournamentResume(JSONObject tournamentResumeJSON)
    {
        try
        {
            // The lists are created first, so even if parsing fails later the getters return empty
            // lists rather than null.
            gamesWonDetail = new ArrayList<GameResumeDetail>();
            gamesLostDetail = new ArrayList<GameResumeDetail>();
            gamesTiedDetail = new ArrayList<GameResumeDetail>();

            totalGamesWon = 0;
            totalGamesLost = 0;
            totalGamesTied = 0;
            previousWeekPoints = 0;

            // The counts are taken as given and are never checked against the sizes of the detail
            // lists.
            if( tournamentResumeJSON.has("totalGamesWon") && !tournamentResumeJSON.isNull("totalGamesWon") )
                totalGamesWon = tournamentResumeJSON.getInt("totalGamesWon");

            // Games Won
            JSONArray jsonDetail = tournamentResumeJSON.getJSONArray("gamesWonDetail");

            // getJSONArray throws when "gamesWonDetail" is missing or not an array, which jumps to
            // the catch and leaves the lost, tied and points values at their defaults.
            for( int i=0; i<jsonDetail.length(); i++ )
            {
                JSONObject jsonWonGame = jsonDetail.getJSONObject(i);

                if( jsonWonGame != null )
                {
                    // Each element is parsed on its own by GameResumeDetail, which handles its own
                    // failures, so one bad entry still adds a partly filled detail.
                    GameResumeDetail game = new GameResumeDetail(jsonWonGame);

                    this.gamesWonDetail.add(game);
                }
            }

            // Games Lost
            if( tournamentResumeJSON.has("totalGamesLost") && !tournamentResumeJSON.isNull("totalGamesLost") )
                totalGamesLost = tournamentResumeJSON.getInt("totalGamesLost");

            // The same variable is reused for the lost array; a missing "gamesLostDetail" ends
            // parsing here, with the won data already filled.
            jsonDetail = tournamentResumeJSON.getJSONArray("gamesLostDetail");

            for( int i=0; i<jsonDetail.length(); i++ )
            {
                JSONObject jsonLostGame = jsonDetail.getJSONObject(i);

                if( jsonLostGame != null )
                {
                    GameResumeDetail game = new GameResumeDetail(jsonLostGame);

                    this.gamesLostDetail.add(game);
                }
            }

            // Games Tied
            if( tournamentResumeJSON.has("totalGamesTied") && !tournamentResumeJSON.isNull("totalGamesTied") )
                totalGamesTied = tournamentResumeJSON.getInt("totalGamesTied");

            // Same pattern for ties: a missing "gamesTiedDetail" leaves the tied list empty and
            // previousWeekPoints at 0.
            jsonDetail = tournamentResumeJSON.getJSONArray("gamesTiedDetail");

            for( int i=0; i<jsonDetail.length(); i++ )
            {
                JSONObject jsonTiedGame = jsonDetail.getJSONObject(i);

                if( jsonTiedGame != null )
                {
                    GameResumeDetail game = new GameResumeDetail(jsonTiedGame);

                    this.gamesTiedDetail.add(game);
                }
            }

            // Points
            if( tournamentResumeJSON.has("previousWeekPoints") && !tournamentResumeJSON.isNull("previousWeekPoints") )
                previousWeekPoints = tournamentResumeJSON.getInt("previousWeekPoints");
        }
        catch( Exception e )
        {
            // The exception is only printed, so a caller cannot tell a partial summary from a
            // complete one.
            e.printStackTrace();
        }
    }

    // End Methods

    // Property Get-Sets

    public int getTotalGamesWon() {
        return totalGamesWon;
    }

    public void setTotalGamesWon(int totalGamesWon) {
        this.totalGamesWon = totalGamesWon;
    }

    public ArrayList<GameResumeDetail> getGamesWonDetail() {
        return gamesWonDetail;
    }

    public void setGamesWonDetail(ArrayList<GameResumeDetail> gamesWonDetail) {
        this.gamesWonDetail = gamesWonDetail;
    }

    public int getTotalGamesLost() {
        return totalGamesLost;
    }

    public void setTotalGamesLost(int totalGamesLost) {
        this.totalGamesLost = totalGamesLost;
    }

    public ArrayList<GameResumeDetail> getGamesLostDetail() {
        return gamesLostDetail;
    }

    public void setGamesLostDetail(ArrayList<GameResumeDetail> gamesLostDetail) {
        this.gamesLostDetail = gamesLostDetail;
    }

    public int getTotalGamesTied() {
        return totalGamesTied;
    }

    public void setTotalGamesTied(int totalGamesTied) {
        this.totalGamesTied = totalGamesTied;
    }

    public ArrayList<GameResumeDetail> getGamesTiedDetail() {
        return gamesTiedDetail;
    }

    public void setGamesTiedDetail(ArrayList<GameResumeDetail> gamesTiedDetail) {
        this.gamesTiedDetail = gamesTiedDetail;
    }

    public int getPreviousWeekPoints() {
        return previousWeekPoints;
    }

    public void setPreviousWeekPoints(int previousWeekPoints) {
        this.previousWeekPoints = previousWeekPoints;
    }
}
