/*
 * Checks the popups and remote config fetched at start. GameServer.answer sets each URL's reply
 * before start(), and latestAlert(), click() and nextStarted() inspect the dialogs and intents
 * that follow. The POPUP_CHECK request is gated by rb_lastInternalPopupRequestDate, a time in
 * seconds set by lastPopupCheck, while the ALERT_VIEW popup shows on the first run. popup() builds
 * the reply from the id, one-time flag, cancel flag and delay in seconds, all as strings.
 */
package it.galsatia.redbitsdk;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerPopupsTest extends GameHarness {

	private static final String POPUP_CHECK = "https://cloud.gamestudio.example/product/checkver.php";
	private static final String ALERT_VIEW = "https://cloud.vendor.example/product/checkver.php";
	private static final String REMOTE_CONFIG = "https://cloud.gamestudio.example/product/generic/remote_config.php";

	private static String popup(String id, String oneTime, String cancel, String delay) {
		return "{status: 'OK', data: {STATUS: '1', DATA: '" + id + "', ONETIME: '" + oneTime + "', OK: '1', CANCEL: '" + cancel
				+ "', DELAY: '" + delay + "', TITLE: 'News', TXT: 'A new galaxy', URL: 'https://example.org/galaxy'}}";
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void lastPopupCheck(long secondsAgo) {
		prefs().edit().putLong("rb_lastInternalPopupRequestDate", System.currentTimeMillis() / 1000 - secondsAgo).commit();
	}

	@Test
	public void theFirstRunOnlyStoresItsTime() throws Exception {
		GameServer.answer(POPUP_CHECK, popup("p1", "0", "1", "0"));
		start();
		assertNull(latestAlert());
		assertTrue(GameServer.requests.stream().noneMatch(u -> u.startsWith(POPUP_CHECK)));
		// With no stored time, the start only stores the current second (within 2 of the test's
		// clock) and does not call POPUP_CHECK.
		assertEquals(System.currentTimeMillis() / 1000, prefs().getLong("rb_lastInternalPopupRequestDate", 0), 2);
	}

	@Test
	public void aLaterRunShowsTheServersPopup() throws Exception {
		GameServer.answer(POPUP_CHECK, popup("p1", "1", "1", "0"));
		// At 301 seconds back the check runs and p1 shows.
		lastPopupCheck(301);
		start();
		AlertDialog popup = latestAlert();
		assertEquals("News", shadowOf(popup).getTitle());
		assertEquals("A new galaxy", shadowOf(popup).getMessage());
		// CANCEL '1' gives a negative button. The positive button opens URL, and the id is saved
		// under lastPopupDate.
		assertTrue(popup.getButton(BUTTON_NEGATIVE).isShown());
		click(popup, BUTTON_POSITIVE);
		assertEquals("https://example.org/galaxy", nextStarted().getDataString());
		assertEquals("p1", prefs().getString("lastPopupDate", ""));

		// After a popup has shown, didInitReceiver puts up no splash.
		game("didInitReceiver", null);
		assertFalse(activity.isSplashOnScreen());
	}

	@Test
	public void aDelayedPopupWaitsItsSeconds() throws Exception {
		GameServer.answer(POPUP_CHECK, popup("p2", "0", "0", "2"));
		lastPopupCheck(400);
		start();
		// With DELAY '2', nothing has shown at 1.9 s, and the alert is up by 2.1 s.
		idleFor(1900);
		assertNull(latestAlert());
		idleFor(200);
		assertEquals("News", shadowOf(latestAlert()).getTitle());
	}

	@Test
	public void aOneTimePopupAlreadySeenIsNotShownAgain() throws Exception {
		GameServer.answer(POPUP_CHECK, popup("p3", "1", "1", "0"));
		lastPopupCheck(400);
		// A one-time popup whose id is already stored under lastPopupDate is skipped.
		prefs().edit().putString("lastPopupDate", "p3").commit();
		start();
		assertNull(latestAlert());
	}

	@Test
	public void theAlertViewWithoutCancelStaysAndItsOkOpensTheUrl() throws Exception {
		GameServer.answer(ALERT_VIEW, popup("a1", "1", "0", "0"));
		start();
		AlertDialog alert = latestAlert();
		assertEquals("News", shadowOf(alert).getTitle());
		// With CANCEL '0', the positive button opens the URL and leaves the alert showing.
		alert.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(alert.isShowing());
		assertEquals("https://example.org/galaxy", nextStarted().getDataString());
		assertEquals("a1", prefs().getString("rb_lastPopupId", ""));
	}

	@Test
	public void theServersInterstitialDelayIsTheOneDisplayUses() throws Exception {
		GameServer.answer(REMOTE_CONFIG, "{status: 'OK', interstitial_delay: 3, interstitial_frequency: 4}");
		start();
		game("loadInterstitial", null);
		game("displayInterstitial", null);
		// interstitial_delay 3 makes the stats request come between 2.9 and 3.1 s after
		// displayInterstitial, carrying d=3.0.
		idleFor(2900);
		assertTrue(GameServer.requests.stream().noneMatch(u -> u.contains("remote_stats.php")));
		idleFor(200);
		assertTrue(GameServer.requests.stream().anyMatch(u -> u.contains("remote_stats.php") && u.contains("&d=3.0")));
	}

	@Test
	public void aConfigNotOkLeavesTheStoredValues() throws Exception {
		SharedPreferences cocos = RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		cocos.edit().putFloat("rb_interstitialDelay", 1.5f).putFloat("rb_interstitialFrequency", 4f).commit();
		GameServer.answer(REMOTE_CONFIG, "{status: 'KO', interstitial_delay: 3, interstitial_frequency: 2}");
		start();
		// A reply with status KO leaves the delay and frequency already stored in
		// Cocos2dxPrefsFile.
		assertEquals(1.5f, cocos.getFloat("rb_interstitialDelay", 0), 0);
		assertEquals(4f, cocos.getFloat("rb_interstitialFrequency", 0), 0);
	}

	@Test
	public void aDelayedAlertViewShowsOnTheActivityThatReplacedAClosedOne() throws Exception {
		GameServer.answer(ALERT_VIEW, popup("a2", "1", "1", "2"));
		start();
		// The first activity is destroyed before the 2-second delay ends. The alert must land on
		// the new one, found by unwrapping ContextWrappers down to the Activity.
		controller.pause().stop().destroy();
		start();
		idleFor(2000);
		Context shownOn = latestAlert().getContext();
		while (!(shownOn instanceof Activity)) shownOn = ((ContextWrapper) shownOn).getBaseContext();
		assertSame(activity, shownOn);
		assertEquals("a2", prefs().getString("rb_lastPopupId", ""));
	}
}
