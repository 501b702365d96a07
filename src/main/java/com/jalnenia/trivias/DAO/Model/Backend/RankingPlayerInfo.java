package com.jalnenia.trivias.DAO.Model.Backend;

/**
 * One row of a ranking: the player's name, points and user id.
 */
public class RankingPlayerInfo {

	String playerName;
	int playerScore;
	String userId;

	public RankingPlayerInfo(String playerName, int playerScore, String userId) {
		this.playerName = playerName;
		this.playerScore = playerScore;
		this.userId = userId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public int getPlayerScore() {
		return playerScore;
	}

	public String getUserId() {
		return userId;
	}
}
