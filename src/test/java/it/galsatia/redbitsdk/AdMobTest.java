/*
 * Checks the AdMob path through the bridge. The interstitial appears only after the delay stored
 * in the game's preferences and sends exactly one stats request. The banner's gravity and its
 * reported height follow the bottom flag.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Test;

public class AdMobTest extends GameHarness {

	private List<String> statsRequests() {
		// Only stats requests are counted, so other server traffic started by the app does not
		// change the counts.
		return GameServer.requests.stream().filter(u -> u.contains("remote_stats.php")).toList();
	}

	@Test
	public void theInterstitialShowsAfterTheStoredDelayAndSendsItsStatsOnce() throws Exception {
		start();
		// A 2-second delay: no request by 1900 ms, exactly one by 2100 ms.
		activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putFloat("rb_interstitialDelay", 2f).commit();
		game("loadInterstitial", null);
		assertNotNull(last("interstitialLoadCallback"));

		game("displayInterstitial", null);
		idleFor(1900);
		assertTrue(statsRequests().isEmpty());
		idleFor(200);
		assertEquals(1, statsRequests().size());
		// The stored float appears in the query as d=2.0.
		assertTrue(statsRequests().get(0).endsWith("&cmd=interstitial&d=2.0&r=0"));

		// shown once: a second display needs a new load
		game("displayInterstitial", null);
		// 3000 ms is well past the delay, so a second stats request would have arrived by now.
		idleFor(3000);
		assertEquals(1, statsRequests().size());
	}

	private AdView banner() {
		FrameLayout content = activity.findViewById(android.R.id.content);
		return views(content, AdView.class).stream().findFirst().orElse(null);
	}

	@Test
	public void theBannerShowsAtTheBottomAndReportsItsHeightUntilHidden() throws Exception {
		start();
		game("displayBanner", "{bottom: true}");
		idleFor(100);
		AdView banner = banner();
		assertEquals(Gravity.CENTER | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertTrue(banner.getHeight() > 0);
		// The height sent to the game must equal the view's own height exactly, with zero
		// tolerance.
		assertEquals(banner.getHeight(), last("bannerLoadCallback").getDouble("h"), 0);

		game("getBannerH", "{callback: 'bannerHeight'}");
		assertEquals(banner.getHeight(), last("bannerHeight").getDouble("h"), 0);

		game("hideBanner", null);
		assertNull(banner());
	}

	@Test
	public void theBannerShowsAtTheTopButNotWithoutBottom() throws Exception {
		start();
		game("displayBanner", "{}");
		// Params without a bottom key show no banner at all; only an explicit false puts it at the
		// top.
		assertNull(banner());
		game("displayBanner", "{bottom: false}");
		assertEquals(Gravity.CENTER | Gravity.TOP, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
	}
}
