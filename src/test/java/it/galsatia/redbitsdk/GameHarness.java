/*
 * Base for the app's tests. Before each test the static state of the singletons and test services
 * is wiped, the test server is emptied, and AsyncTask work is set to run inline, so a task's
 * background and post-execute steps finish within the next idle of the main looper. A test then
 * starts the launcher activity, sends messages as the game would, and reads back what reached the
 * game. Further helpers advance the looper clock, tap views, collect views, read dialogs and build
 * small image bodies.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.games.leaderboard.LocalLeaderboards;
import com.unity3d.ads.android.UnityAds;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.iabhelperutils.IabHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the launcher does, plays the game's side of the bridge and reads what the game
 * received. Background tasks run inline; the servers are the test-side GameServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameServer.class, instrumentedPackages = "org.apache.http.impl.client")
public abstract class GameHarness {

	protected ActivityController<RedBitCocosGameActivity> controller;
	protected RedBitCocosGameActivity activity;

	@Before
	public void newProcess() throws Exception {
		// one process per test: the singletons and the stand-ins' services start afresh
		for (Class<?> c : new Class<?>[] { RedBitFWProxy.class, RBAdMobManager.class, RBCustomAlertView.class,
				RBIABManager.class, RBUnityAdsManager.class, LocalBroadcastManager.class, LocalLeaderboards.class,
				IabHelper.class, UnityAds.class }) {
			// Static fields outlive a single test, so for each listed class every static map is
			// cleared, every static boolean is set false and every static field of the class's own
			// type is nulled. Other static fields are left as they are.
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				// Maps are cleared in place rather than replaced, so this works on a final map
				// field too.
				if (Map.class.isAssignableFrom(f.getType())) ((Map<?, ?>) f.get(null)).clear();
				else if (f.getType() == boolean.class) f.set(null, Boolean.FALSE);
				else if (f.getType() == c) f.set(null, null);
			}
		}
		GameServer.reset();
		// Inline execution runs doInBackground on the calling thread, so a server request and its
		// result happen while the test waits.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	protected RedBitCocosGameActivity start() {
		// setup runs the activity through create, start, post-create, resume and visible, so
		// onResume's work is already queued; idle drains it.
		controller = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected RedBitFWProxy proxy() {
		return (RedBitFWProxy) RedBitFWProxy.getJniInstance();
	}

	/** The game sends a message through the bridge. */
	protected void game(String method, String params) throws Exception {
		// Idling afterwards runs whatever the message posted to the main looper, so the test can
		// read the replies right away.
		com.easyndk.classes.AndroidNDKHelper.RecieveCppMessage(message(method, params));
		idle();
	}

	/** The same, from the game's own thread, which has no looper: what it throws there would end the game. */
	protected void gameFromItsThread(String method, String params) throws Exception {
		String message = message(method, params);
		Throwable[] thrown = new Throwable[1];
		// A plain Thread has no Looper, as on the game's side. An exception there would otherwise
		// be lost, so the handler captures it and it is rethrown as a test failure after join.
		Thread thread = new Thread(() -> com.easyndk.classes.AndroidNDKHelper.RecieveCppMessage(message));
		thread.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		thread.start();
		thread.join();
		if (thrown[0] != null) throw new AssertionError("the game's thread failed", thrown[0]);
		idle();
	}

	private static String message(String method, String params) throws Exception {
		JSONObject message = new JSONObject().put("calling_method_name", method);
		// org.json parses leniently, so tests can write params such as {bottom: true} without
		// quoting keys.
		if (params != null) message.put("calling_method_params", new JSONObject(params));
		return message.toString();
	}

	/** The params of each message the game received under that name. */
	protected static List<JSONObject> received(String method) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		// Each log line under this tag must be a full JSON message. A match must also carry
		// calling_method_params, or getJSONObject throws.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
			JSONObject message = new JSONObject(item.msg);
			if (message.getString("calling_method_name").equals(method)) found.add(message.getJSONObject("calling_method_params"));
		}
		return found;
	}

	protected static JSONObject last(String method) throws Exception {
		List<JSONObject> all = received(method);
		// Gives null instead of throwing when the game got no such message, which lets tests
		// assert that a message was not sent.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	protected static List<String> analyticsHits() {
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) hits.add(item.msg);
		return hits;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		// Advances the paused looper's clock by that many milliseconds and runs the tasks due by
		// then; posts delayed beyond that stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** A finger's tap, confirmed as a single tap once the double-tap time is over. */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up 20 ms apart at (5,5) in the view's coordinates. A gesture detector confirms
		// a single tap only after the double-tap timeout has passed, hence the extra 50 ms of
		// idling.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	/** The views of that class in a tree, in drawing order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Pre-order: a parent is listed before its children, and children in index order, which is
		// drawing order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	protected static byte[] image() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64x48 ARGB image compressed to PNG, for tests that need a decodable image body.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A 2x2 BMP: Android decodes it, and the JDK's URL content sniffing does not take it for an image. */
	protected static byte[] bmpImage() {
		// 70 bytes: a 14-byte file header and a 40-byte info header end at offset 54. Then come
		// two rows of two 3-byte pixels, each padded from 6 to 8 bytes, giving the 16 bytes of
		// pixel data, which are left zero.
		ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54);
		bmp.putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(16).putInt(2835).putInt(2835).putInt(0).putInt(0);
		return bmp.array();
	}
}
