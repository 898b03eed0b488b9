/*
 * Stand-in for Google Play games services, not rebuilt here: one score on a leaderboard.
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
	long getRawScore();
	String getScoreHolderDisplayName();
}
