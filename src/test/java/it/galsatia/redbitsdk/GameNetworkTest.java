/*
 * Checks the Google Play games path through the proxy against the test leaderboards. It covers
 * sign-in on the game's login message, the best score reaching the game, no reply when there is no
 * score, the leaderboard shown only once signed in, and friends' scores answered only after
 * retrieveFriendsScores fills them.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GameNetworkTest extends GameHarness {

	private void signIn() throws Exception {
		start();
		game("loginGameNetworkReceiver", null);
	}

	@Test
	public void loginSignsInOnce() throws Exception {
		signIn();
		assertTrue(activity.isSignedIn());
		assertTrue(proxy().loginGameNetworkRequested);
	}

	@Test
	public void theBestSubmittedScoreReachesTheGame() throws Exception {
		start();
		// Sent before sign-in and not kept: the reply is 120, the higher of the two scores sent
		// after login.
		proxy().submitScoreReceiver(0, 500, null);
		game("loginGameNetworkReceiver", null);
		proxy().submitScoreReceiver(0, 120, "tag");
		proxy().submitScoreReceiver(0, 90, null);
		game("getMyScoreForLeaderboardReceiver", "{leaderboard: 0}");
		JSONObject myScore = last("didGetMyScore");
		assertTrue(myScore.getBoolean("status"));
		assertEquals(120, myScore.getLong("score"));
		assertEquals(RBAppConstants.kLeaderboardsIDAndroid[0], myScore.getString("leaderboardId"));
	}

	@Test
	public void withoutAScoreTheGameGetsNoReply() throws Exception {
		signIn();
		game("getMyScoreForLeaderboardReceiver", "{leaderboard: 0}");
		assertNull(last("didGetMyScore"));
	}

	@Test
	public void openLeaderboardSignsInFirstThenShowsIt() throws Exception {
		start();
		proxy().openLeaderboardReceiver(0);
		assertTrue(activity.isSignedIn());
		// The first call only signs in; no activity is started yet.
		assertNull(nextStarted());
		proxy().openLeaderboardReceiver(0);
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		// The leaderboard is started for a result with request code 10001, and its id goes in the
		// leaderboard_id extra.
		assertEquals(10001, shown.requestCode);
		assertEquals(RBAppConstants.kLeaderboardsIDAndroid[0], shown.intent.getStringExtra("leaderboard_id"));
	}

	@Test
	public void friendsScoresAreAnsweredOnceRetrieved() throws Exception {
		signIn();
		proxy().submitScoreReceiver(0, 300, null);
		// Before retrieveFriendsScores the reply is an empty list, even though a score was just
		// submitted.
		assertEquals("{\"status\":true,\"scores\":[]}", proxy().getFriendsScoreAndNamesReceiver(0));
		proxy().retrieveFriendsScores();
		idle();
		assertEquals("{\"status\":true,\"scores\":[{\"name\":\"Player\",\"score\":300}]}", proxy().getFriendsScoreAndNamesReceiver(0));
	}
}
