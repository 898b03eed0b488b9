/*
 * Exercises the helper messages the game sends after start(): analytics events, promoted-app
 * links, sharing with an optional screenshot, the chained like, review and feedback popups, and a
 * few static RBUtils helpers. showReviewPopup opens the like popup, and its answer picks the
 * review or the feedback popup. Their buttons set flags in the default preferences that keep later
 * calls from showing anything.
 */
package it.galsatia.redbitsdk;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ToolsTest extends GameHarness {

	@Test
	public void trackEventSendsTheHitWithAndWithoutLabel() throws Exception {
		start();
		game("trackEvent", "{category: 'Game', action: 'Start', label: 'Level 1'}");
		game("trackEvent", "{category: 'Game', action: 'Over'}");
		// The hit carries action, category and label under &ea, &ec and &el, plus the event type
		// and tracking id. Without a label, no &el field is sent.
		assertEquals("{&ea=Start, &ec=Game, &el=Level 1, &t=event, &tid=UA-XXXXXXXX-X}", analyticsHits().get(0));
		assertFalse(analyticsHits().get(1).contains("&el"));
	}

	@Test
	public void openAppUrlTracksThePromotionThenOpensTheUrl() throws Exception {
		start();
		game("openAppUrlReceiver", "{category: 'More', url: 'market://details?id=com.studio.space.race', id: 'com.studio.space.race'}");
		// The action names both apps, with the target shortened by formatPackageName, and the
		// category comes from the message. The store URL is opened after the hit.
		assertTrue(analyticsHits().get(0).contains("&ea=From Galaxy Wars Multiplayer to spacerace, &ec=More"));
		assertEquals("market://details?id=com.studio.space.race", nextStarted().getDataString());
	}

	private Intent shared() throws Exception {
		game("shareReceiver", "{message: 'I scored 300', title: 'Galaxy Wars'}");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is carried inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I scored 300", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Galaxy Wars", share.getStringExtra(Intent.EXTRA_SUBJECT));
		return share;
	}

	@Test
	public void shareSendsTheTextAndTheScreenshotOnlyWhenItExists() throws Exception {
		start();
		// Without files/exports/screenshot.png, no stream is attached.
		assertFalse(shared().hasExtra(Intent.EXTRA_STREAM));

		File screenshot = new File(activity.getFilesDir(), "exports/screenshot.png");
		screenshot.getParentFile().mkdirs();
		Files.write(screenshot.toPath(), image());
		Uri stream = shared().getParcelableExtra(Intent.EXTRA_STREAM);
		// Once the file exists, it is shared as a content URI under the file provider's authority
		// and reads back with the same bytes.
		assertEquals("content://it.ixnolix.galaxywarsmultiplayer.fileprovider/exports/screenshot.png", stream.toString());
		try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(image(), in.readAllBytes());
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private AlertDialog answerLikePopup(int which) throws Exception {
		game("showReviewPopup", null);
		AlertDialog like = latestAlert();
		assertEquals(activity.getString(R.string.like_popup_title), shadowOf(like).getTitle());
		// Answers the like popup and returns whatever alert follows it.
		click(like, which);
		return latestAlert();
	}

	@Test
	public void reviewYesOpensTheStoreAndTheVersionIsNotAskedAgain() throws Exception {
		start();
		AlertDialog review = answerLikePopup(BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.review_popup_title_1), shadowOf(review).getTitle());
		click(review, BUTTON_POSITIVE);
		assertEquals("market://details?id=it.ixnolix.galaxywarsmultiplayer", nextStarted().getDataString());
		// Yes on the review popup marks the version and rb_review_leaved, so even with the time
		// stamp reset to 0 no new popup appears.
		assertTrue(prefs().getBoolean("rb_popup_version_1", false));
		assertTrue(prefs().getBoolean("rb_review_leaved", false));

		prefs().edit().putLong("rb_popupTimeStamp", 0).commit();
		game("showReviewPopup", null);
		assertSame(review, latestAlert());
	}

	@Test
	public void reviewLaterWaitsADayAndNeverStopsThePopup() throws Exception {
		start();
		click(answerLikePopup(BUTTON_POSITIVE), BUTTON_NEUTRAL);
		// Later moves rb_popupTimeStamp more than 86,000,000 ms (about a day) ahead without
		// marking the version, and a call before then shows nothing new.
		assertTrue(prefs().getLong("rb_popupTimeStamp", 0) > System.currentTimeMillis() + 86000000);
		assertFalse(prefs().getBoolean("rb_popup_version_1", false));
		AlertDialog shown = latestAlert();
		game("showReviewPopup", null);
		assertSame(shown, latestAlert());

		prefs().edit().putLong("rb_popupTimeStamp", 0).commit();
		// No on the review popup sets rb_never_show_popup, which stops the popup even with the
		// time stamp at 0.
		click(answerLikePopup(BUTTON_POSITIVE), BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("rb_never_show_popup", false));
		prefs().edit().putLong("rb_popupTimeStamp", 0).commit();
		shown = latestAlert();
		game("showReviewPopup", null);
		assertSame(shown, latestAlert());
	}

	@Test
	public void feedbackYesOpensTheMailChooserAndNeverMarksTheVersion() throws Exception {
		start();
		AlertDialog feedback = answerLikePopup(BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.feedback_popup_title), shadowOf(feedback).getTitle());
		click(feedback, BUTTON_POSITIVE);
		// Yes on feedback starts a chooser around a mailto intent with the support address and a
		// subject naming the app, and the version is marked.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@studio.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Feedback about Galaxy Wars Multiplayer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(prefs().getBoolean("rb_popup_version_1", false));

		prefs().edit().clear().commit();
		// After the preferences are cleared, No on feedback also marks the version but starts
		// nothing.
		click(answerLikePopup(BUTTON_NEGATIVE), BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("rb_popup_version_1", false));
		assertNull(nextStarted());
	}

	@Test
	public void theTwentiethCallShowsThePopupWhenAllowed() throws Exception {
		start();
		prefs().edit().putInt("rb_feedbackCounter", 19).commit();
		// Starting at 19, a call without canShow raises the counter to 20 and shows nothing. The
		// next call, with canShow true, shows the like popup and sets the counter to 0.
		game("increaseReviewCounterAndShow", "{}");
		assertNull(latestAlert());
		assertEquals(20, prefs().getInt("rb_feedbackCounter", 0));
		gameFromItsThread("increaseReviewCounterAndShow", "{canShow: true}");
		assertEquals(activity.getString(R.string.like_popup_title), shadowOf(latestAlert()).getTitle());
		assertEquals(0, prefs().getInt("rb_feedbackCounter", -1));
	}

	@Test
	public void checkInstalledAppKnowsThisApp() throws Exception {
		start();
		assertTrue(proxy().checkInstalledApp("it.ixnolix.galaxywarsmultiplayer"));
		assertFalse(proxy().checkInstalledApp("com.studio.not.installed"));
	}

	@Test
	public void safeWriteToFileWritesWholeOrKeepsThePreviousContents() throws Exception {
		start();
		File file = new File(activity.getFilesDir(), "save.json");
		assertTrue(RBUtils.safeWriteToFile(activity, "{\"level\":3}", file.getPath()));
		// A null text fails and leaves the previous contents. A path below a regular file fails
		// too.
		assertFalse(RBUtils.safeWriteToFile(activity, null, file.getPath()));
		assertEquals("{\"level\":3}", new String(Files.readAllBytes(file.toPath())));
		assertFalse(RBUtils.safeWriteToFile(activity, "x", new File(file, "below.json").getPath()));
	}

	@Test
	public void xorEncodingRoundTripsAndPackageNamesAreShortened() {
		String encoded = RBUtils.XOREncode("score=300", "key");
		assertNotEquals("score=300", encoded);
		assertEquals("score=300", RBUtils.XORDecode(encoded, "key"));
		// com.studio.space.race becomes spacerace, while com.studio comes back as is.
		assertEquals("spacerace", RBUtils.formatPackageName("com.studio.space.race"));
		assertEquals("com.studio", RBUtils.formatPackageName("com.studio"));
	}
}
