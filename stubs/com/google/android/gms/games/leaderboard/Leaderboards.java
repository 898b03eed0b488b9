/*
 * Stand-in for Google Play games services, not rebuilt here: the leaderboard calls the game makes.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Leaderboards {

	void submitScore(GoogleApiClient apiClient, String leaderboardId, long score, String scoreTag);

	Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId);

	PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection);

	PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection, int maxResults);

	interface LoadPlayerScoreResult {
		// null when the player has no score on the leaderboard
		LeaderboardScore getScore();
	}

	interface LoadScoresResult {
		LeaderboardScoreBuffer getScores();
	}
}
