/*
 * Stand-in for Google Play games services, not rebuilt here. It keeps, per leaderboard, the best
 * score the one local player submitted in this process, and answers loads from them.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalLeaderboards implements Leaderboards {

	static final String PLAYER_NAME = "Player";
	static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

	private static final Map<String, Long> bestScores = new HashMap<String, Long>();

	@Override
	public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score, String scoreTag) {
		synchronized (bestScores) {
			Long best = bestScores.get(leaderboardId);
			// Only a higher score replaces the stored best, which lives only as long as the
			// process, and the score tag is dropped; the real service keeps scores on its servers.
			if (best == null || score > best) bestScores.put(leaderboardId, score);
		}
	}

	@Override
	public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId);
	}

	@Override
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection) {
		final List<LeaderboardScore> scores = scoresOf(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			@Override
			public LeaderboardScore getScore() {
				return scores.isEmpty() ? null : scores.get(0);
			}
		});
	}

	@Override
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		final List<LeaderboardScore> scores = scoresOf(leaderboardId);
		return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
			@Override
			public LeaderboardScoreBuffer getScores() {
				return new LeaderboardScoreBuffer(scores);
			}
		});
	}

	// the player's score on the leaderboard, if any
	private static List<LeaderboardScore> scoresOf(String leaderboardId) {
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		final Long best;
		synchronized (bestScores) {
			best = bestScores.get(leaderboardId);
		}
		if (best != null) {
			scores.add(new LeaderboardScore() {
				@Override
				public long getRawScore() {
					return best;
				}

				@Override
				public String getScoreHolderDisplayName() {
					return PLAYER_NAME;
				}
			});
		}
		return scores;
	}
}
