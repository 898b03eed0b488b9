/*
 * Stand-in for Google Play games services, not rebuilt here: the API a client is built with, and
 * the leaderboards of the one local player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.LocalLeaderboards;

public final class Games {

	public static final Api API = new Api();

	public static final Leaderboards Leaderboards = new LocalLeaderboards();

	private Games() {
	}
}
