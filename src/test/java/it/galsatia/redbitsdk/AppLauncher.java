/*
 * Runs the app once under Robolectric and prints where it ends up: the window's view tree and each
 * message the game side received. It builds the launcher activity, sends the didInitReceiver
 * message as the game would, and drains the main looper so that posted work finishes before
 * printing.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		RedBitCocosGameActivity activity = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		// Sent after setup, because the activity's onCreate is what creates the proxy.
		AndroidNDKHelper.RecieveCppMessage(new JSONObject().put("calling_method_name", "didInitReceiver").toString());
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== On screen:");
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("== The game received:");
		// Messages to the game are read back from log lines under the AndroidNDKHelper tag, as
		// GameHarness.received does.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) System.out.println("  " + item.msg);
	}

	private static void print(View view, String indent) {
		// Depth first: each view with its tag and size, and its children indented two spaces
		// deeper.
		System.out.println(indent + view.getClass().getSimpleName() + (view.getTag() != null ? " tag=" + view.getTag() : "")
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
