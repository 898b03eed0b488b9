/*
 * Drives the overlays fed by the server through start() and the harness helpers: the internal
 * interstitial, whose fetch depends on the stored time of the last request; the row of app
 * buttons, which the game can hide, show and move; and the campaign dialog, which shows only once
 * the list and its picture are cached and the activity resumes after a long enough pause.
 * GameServer.answer sets what a URL returns before start(), and GameServer.requests then tells
 * which URLs were asked for. Default preferences are written before start() to place a run in
 * time.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ServerOverlaysTest extends GameHarness {

	/**
	 * INTERNAL and CAMPAIGNS are checked with startsWith against GameServer.requests, so any
	 * request that begins with them counts.
	 */
	private static final String INTERNAL = "https://cloud.gamestudio.example/product/generic/internal_interstitial.php";
	private static final String BUTTONS = "https://cloud.gamestudio.example/product/generic/app_buttons.php";
	private static final String CAMPAIGNS = "https://cloud.studio.example/service/1/";
	/**
	 * The dismiss_min_interval of 3 is why the close button appears between 2.9 and 3.1 seconds in
	 * the second test.
	 */
	private static final String INTERNAL_DATA = "{image_url: 'https://img.example/promo', link: 'https://example.org/promo', dismiss_min_interval: 3, date: 'd1'}";

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private List<ImageView> onScreen() {
		return views(activity.findViewById(android.R.id.content), ImageView.class);
	}

	/**
	 * True when the drawable was loaded from R.drawable.rb_close, which tells the close button
	 * apart from the promo among the ImageViews.
	 */
	private static boolean isClose(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.rb_close;
	}

	@Test
	public void theInternalInterstitialsFirstRunOnlyStoresItsTime() throws Exception {
		GameServer.answer(INTERNAL, "{status: 'OK', data: " + INTERNAL_DATA + "}");
		start();
		// With no stored request time, the start only records the time in seconds: it neither
		// fetches nor shows anything.
		assertTrue(onScreen().isEmpty());
		assertTrue(GameServer.requests.stream().noneMatch(u -> u.startsWith(INTERNAL)));
		assertTrue(prefs().getLong("rb_lastInternalInterstitialRequestDate", 0) > 0);
	}

	@Test
	public void aLaterRunShowsTheInterstitialItsCloseButtonLaterAndATapOpensTheLink() throws Exception {
		GameServer.answer(INTERNAL, "{status: 'OK', data: " + INTERNAL_DATA + "}");
		GameServer.answer("https://img.example/promo", image());
		// The stored time is in seconds. At 11 seconds back a fresh fetch runs, while the 5
		// seconds of the next test keep the cached data.
		prefs().edit().putLong("rb_lastInternalInterstitialRequestDate", System.currentTimeMillis() / 1000 - 11).commit();
		start();
		ImageView promo = onScreen().get(0);
		// The promo fills the width of its parent.
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, promo.getLayoutParams().width);
		// Once an interstitial has shown, didInitReceiver leaves the splash off.
		game("didInitReceiver", null);
		assertFalse(activity.isSplashOnScreen());

		// At 2.9 s only the promo is on screen. By 3.1 s the close button has been added, matching
		// dismiss_min_interval 3.
		idleFor(2900);
		assertEquals(1, onScreen().size());
		idleFor(200);
		ImageView close = onScreen().get(1);
		assertTrue(isClose(close));

		// A tap on the promo starts an intent for its link. Clicking close then removes both
		// views.
		tap(promo);
		assertEquals("https://example.org/promo", nextStarted().getDataString());
		close.performClick();
		assertTrue(onScreen().isEmpty());
	}

	@Test
	public void within10SecondsTheCachedInterstitialIsReused() throws Exception {
		GameServer.answer("https://img.example/promo", image());
		// With the request 5 seconds old and the data cached, the image comes from
		// rb_lastInternalInterstitialLocalData and INTERNAL is never requested.
		prefs().edit().putLong("rb_lastInternalInterstitialRequestDate", System.currentTimeMillis() / 1000 - 5)
				.putString("rb_lastInternalInterstitialLocalData", INTERNAL_DATA).commit();
		start();
		assertEquals(1, onScreen().size());
		assertTrue(GameServer.requests.stream().noneMatch(u -> u.startsWith(INTERNAL)));
	}

	private static String button(String pkg) {
		// One app entry whose icon URL and store link are built from the package name.
		return "{package_name: '" + pkg + "', link_icona: 'https://img.example/" + pkg + "', link_store: 'market://details?id=" + pkg + "', ifa_key: ''}";
	}

	private List<ImageView> appButtons() throws Exception {
		// Four apps are listed, the first being this app's own package. Icons are answered only
		// for the other three.
		GameServer.answer(BUTTONS, "{status: 'OK', data: [" + button("it.ixnolix.galaxywarsmultiplayer") + ", "
				+ button("com.studio.space.race") + ", " + button("com.studio.star.miner") + ", " + button("com.studio.moon.golf") + "]}");
		for (String pkg : new String[] { "com.studio.space.race", "com.studio.star.miner", "com.studio.moon.golf" }) {
			GameServer.answer("https://img.example/" + pkg, image());
		}
		start();
		return onScreen();
	}

	@Test
	public void atMostTwoAppButtonsOfAppsNotInstalledAndATapOpensTheStore() throws Exception {
		List<ImageView> buttons = appButtons();
		// This app's own package is left out, and of the three others only two buttons appear. The
		// second is com.studio.star.miner.
		assertEquals(2, buttons.size());
		tap(buttons.get(1));
		assertEquals("market://details?id=com.studio.star.miner", nextStarted().getDataString());
		// The hit names the target through formatPackageName (com.studio.star.miner becomes
		// starminer) under the App Buttons category.
		assertTrue(analyticsHits().get(0).contains("&ea=From Galaxy Wars Multiplayer to starminer, &ec=App Buttons"));
	}

	@Test
	public void theGameHidesShowsAndMovesTheAppButtons() throws Exception {
		List<ImageView> buttons = appButtons();
		gameFromItsThread("hideAppButtons", null);
		assertEquals(View.GONE, buttons.get(0).getVisibility());
		gameFromItsThread("showAppButtons", null);
		assertEquals(View.VISIBLE, buttons.get(0).getVisibility());

		// Worked case: with w 720 and h 1280, size is 80. The first button gets left 100 - 40 = 60
		// and top 1280 - 200 - 40 = 1040, so Y counts from the bottom. The second gets left 80 +
		// 100 + 18 = 198.
		int w = activity.getScreenWidth(), h = activity.getScreenHeight(), size = w / 9;
		// Position and visible screen size are read from the Cocos2dxPrefsFile preferences, not
		// the default ones.
		activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putFloat("rb_appButtonsPositionX", 100).putFloat("rb_appButtonsPositionY", 200)
				.putFloat("rb_visibleScreenWidth", w).putFloat("rb_visibleScreenHeight", h).commit();
		gameFromItsThread("updateButtonsPositions", null);
		FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) buttons.get(0).getLayoutParams();
		FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) buttons.get(1).getLayoutParams();
		assertEquals(100 - size / 2, first.leftMargin);
		assertEquals(h - 200 - size / 2, first.topMargin);
		assertEquals(size + 100 + w / 40, second.leftMargin);

		// Once didInitReceiver has put the splash up, showAppButtons leaves the hidden buttons
		// gone.
		game("didInitReceiver", null);
		game("hideAppButtons", null);
		game("showAppButtons", null);
		assertEquals(View.GONE, buttons.get(0).getVisibility());
	}

	@Test
	public void noAppButtonsWhileTheSplashIsOnScreen() throws Exception {
		assertEquals(2, appButtons().size());
		game("didInitReceiver", null);
		int shown = onScreen().size();
		// With the splash up, running RBAppButtons again on the activity adds no view.
		new RBUtils.RBAppButtons().execute(activity);
		idle();
		assertEquals(shown, onScreen().size());
	}

	/** The server lists one campaign whose picture is at that URL (by default a file of the test's). */
	private static void answerCampaign(String url) throws Exception {
		// With no URL, the picture is written to the cache dir and handed over as a file: URI.
		if (url == null) {
			File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "campaign");
			Files.write(picture.toPath(), bmpImage());
			url = picture.toURI().toString();
		}
		// repeat '2' is the cap that cappedRepeatCountersAreReset starts the counter of c1 at.
		GameServer.answer(CAMPAIGNS, "[{campaign_id: 'c1', protocol: 'com.studio.space.race', status: '1', icon_url: '', "
				+ "store_url: 'market://details?id=com.studio.space.race', image_url_portrait: '" + url + "', image_url_landscape: '" + url + "', repeat: '2'}]");
	}

	/** Starts with one campaign fetched and its image cached, past the first execution and a long pause. */
	private void campaignReady() throws Exception {
		answerCampaign(null);
		start();
		assertTrue(new File(activity.getFilesDir(), "c1").exists());
		assertFalse(prefs().getString(AdManager.CACHED_JSON_TAG, "").isEmpty());
		// A zero pause shows nothing. A pause of 121000 ms brings up the campaign dialog.
		resumeAfterPause(0);
		assertNull(ShadowDialog.getLatestDialog());
		resumeAfterPause(121000);
	}

	private void resumeAfterPause(long pausedMillis) {
		controller.pause();
		// ON_PAUSE_TIME is written between pause() and resume(), so the resume reads a pause time
		// pausedMillis in the past. idleFor(1600) then lets the delayed display run.
		prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - pausedMillis).commit();
		controller.resume();
		idleFor(1600);
	}

	private static ImageView campaignImage(Dialog dialog) {
		return views(dialog.getWindow().getDecorView(), ImageView.class).get(0);
	}

	@Test
	public void aCampaignShowsWithItsCloseButtonAfterTwoSecondsAndCloses() throws Exception {
		campaignReady();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The close button is added only after 2 seconds. Clicking it and idling 1 s dismisses the
		// dialog.
		assertNull(shown.findViewById(R.id.close_button_id));
		idleFor(2000);
		shown.findViewById(R.id.close_button_id).performClick();
		idleFor(1000);
		assertFalse(shown.isShowing());

		// then not again within 30 minutes
		resumeAfterPause(121000);
		// Another long pause brings no new dialog: the latest one is still the closed one.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTapOnTheCampaignOpensTheStoreAndTracks() throws Exception {
		campaignReady();
		Dialog shown = ShadowDialog.getLatestDialog();
		idleFor(2000);
		tap(campaignImage(shown));
		assertFalse(shown.isShowing());
		Intent store = nextStarted();
		assertEquals("market://details?id=com.studio.space.race", store.getDataString());
		assertTrue(analyticsHits().get(0).contains("&ea=From Galaxy Wars Multiplayer to spacerace, &ec=Interstitial"));
	}

	@Test
	public void cappedRepeatCountersAreReset() throws Exception {
		// A counter already at the cap of 2 is reset: the campaign still shows, and the counter
		// ends at 1.
		prefs().edit().putInt("REPEAT_COUNTER_c1", 2).commit();
		campaignReady();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, prefs().getInt("REPEAT_COUNTER_c1", 0));
	}

	@Test
	public void aCampaignCancelledByBackLetsALaterOneShow() throws Exception {
		campaignReady();
		Dialog shown = ShadowDialog.getLatestDialog();
		shown.onBackPressed();
		idle();
		assertFalse(shown.isShowing());

		// half an hour later
		prefs().edit().remove(AdManager.TIMESTAMP_TAG).commit();
		resumeAfterPause(121000);
		assertNotSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aCachedCampaignListIsUsedWithoutRenewingItsDate() throws Exception {
		long cachedAt = System.currentTimeMillis() - 1000;
		// A cached list dated one second ago is used as is. The campaign URL is not requested, and
		// CACHED_JSON_DATE keeps its value.
		prefs().edit().putString(AdManager.CACHED_JSON_TAG, "[]").putLong("CACHED_JSON_DATE", cachedAt).commit();
		answerCampaign(null);
		start();
		assertTrue(GameServer.requests.stream().noneMatch(u -> u.startsWith(CAMPAIGNS)));
		assertEquals(cachedAt, prefs().getLong("CACHED_JSON_DATE", 0));
	}

	@Test
	public void theCampaignPictureIsWrittenInTheBackgroundStep() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTask background steps are collected in the list instead of run, so the test decides
		// when each runs relative to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		answerCampaign(null);
		start();
		while (!background.isEmpty()) background.remove(0).run();
		idle();
		// the list has arrived: the picture's download runs, and the main thread has not run since
		while (!background.isEmpty()) background.remove(0).run();
		assertTrue(new File(activity.getFilesDir(), "c1").exists());
	}

	@Test
	public void aDroppedPictureDownloadLeavesNoFileAndNoCampaign() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// The loop reads the request headers up to the blank line. The reply then
					// announces a chunked body with a chunk of 0x100 bytes and sends the image
					// bytes. Closing the socket without a final zero-size chunk cuts the transfer
					// short.
					while (!request.readLine().isEmpty()) { }
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n".getBytes());
					client.getOutputStream().write(bmpImage());
				} catch (IOException e) {
				}
			}).start();
			answerCampaign("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/c1");
			start();
		}
		// After the broken download no file c1 exists, and even a long pause shows no campaign.
		assertFalse(new File(activity.getFilesDir(), "c1").exists());
		resumeAfterPause(0);
		resumeAfterPause(121000);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
