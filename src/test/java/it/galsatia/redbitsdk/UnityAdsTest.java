/*
 * Checks the ad callbacks sent to the game after start(): the fetch result, the canShowAds answer
 * under the callback name it was given, and a reward of 50 for a watched video.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnityAdsTest extends GameHarness {

	@Test
	public void theAdFetchedAtStartReachesTheGame() throws Exception {
		start();
		assertNotNull(last("unityAdsFetchCompletedCallback"));
	}

	@Test
	public void canShowAdsAnswersTheNamedCallback() throws Exception {
		start();
		game("canShowAds", "{callback: 'adsReady'}");
		assertTrue(last("adsReady").getBoolean("canShowAds"));
	}

	@Test
	public void aWatchedVideoRewardsFifty() throws Exception {
		start();
		game("showIncentVideo", null);
		assertEquals(50, last("unityAdsRewardCallback").getDouble("reward"), 0);
	}
}
