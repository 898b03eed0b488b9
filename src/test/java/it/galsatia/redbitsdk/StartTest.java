/*
 * Checks how the activity answers messages sent with game() after start(): the splash put up by
 * didInitReceiver and removed by a tap, alerts, URL intents, the quit prompt and orientation
 * reports.
 */
package it.galsatia.redbitsdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void didInitShowsTheSplashUntilATap() throws Exception {
		start();
		game("didInitReceiver", null);
		// The splash is a view tagged splash under the content view. A click on it takes it away.
		View splash = activity.findViewById(android.R.id.content).findViewWithTag("splash");
		assertNotNull(splash);
		splash.performClick();
		assertFalse(activity.isSplashOnScreen());
	}

	@Test
	public void aRecreatedActivityGetsTheGamesMessages() throws Exception {
		start();
		// Messages from the game still reach the activity built after the first was destroyed.
		controller.pause().stop().destroy();
		start();
		game("didInitReceiver", null);
		assertTrue(activity.isSplashOnScreen());
	}

	@Test
	public void noSplashOnceAPopupWasDisplayed() throws Exception {
		start();
		// Marking a popup as displayed keeps didInitReceiver from showing the splash.
		activity.setPopupDisplayed(true);
		game("didInitReceiver", null);
		assertFalse(activity.isSplashOnScreen());
	}

	@Test
	public void displayAlertShowsTheDialogButNotWithAKeyMissing() throws Exception {
		start();
		// A payload without a title shows no alert. With both title and message, it does.
		game("displayAlertReceiver", "{message: 'no title'}");
		assertNull(latestAlert());
		game("displayAlertReceiver", "{title: 'Hello', message: 'From the game'}");
		assertEquals("Hello", shadowOf(latestAlert()).getTitle());
		assertEquals("From the game", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void openUrlStartsTheViewIntent() throws Exception {
		start();
		game("openUrlReceiver", "{url: 'https://example.org/news'}");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/news", intent.getDataString());
	}

	@Test
	public void backAsksToQuitAndYesFinishes() throws Exception {
		start();
		game("backButtonReceiver", null);
		AlertDialog quit = latestAlert();
		assertEquals("Quit?", shadowOf(quit).getTitle());
		click(quit, BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anOrientationChangeReachesTheGame() throws Exception {
		start();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change keeps the same activity instance and reports the new
		// orientation to the game under orientationChanged.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, last("orientationChanged").getInt("orientation"));
	}
}
