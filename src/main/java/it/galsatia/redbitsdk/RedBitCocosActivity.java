/*
 * Hosts the Cocos2d-x game and ties the app's services to its lifecycle. onCreate starts the
 * proxy, the server-driven background tasks, the campaign AdManager and Unity Ads. onResume
 * resumes AdMob, prepares the custom alert view and lets AdManager decide on its interstitial.
 * onPause pauses AdMob and stores the pause time in the default shared preferences. The popup and
 * interstitial flags decide whether checkSplash lays the splash over the content view, and the
 * RBActivityManager queries are answered from display metrics and the connectivity service.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RedBitCocosActivity extends Cocos2dxActivity implements RBActivityManager {

	private AdManager adManager;

	// set when a server popup or an interstitial has been displayed: the splash is then skipped
	private boolean popupDisplayed = false;
	/**
	 * Neither flag is cleared here; once set true it stays so until its setter is called with
	 * false.
	 */
	private boolean interstitialDisplayed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the game's receiver
		RedBitFWProxy.getInstance(this);

		// server-driven features
		new RBUtils.RBRemoteConfigTask().execute(this);
		new RBUtils.PopupCheckTask().execute(this);
		new RBUtils.InternalInterstitialTask().execute(this);
		new RBUtils.RBAppButtons().execute(this);
		// Built in onCreate, so onResume, which always follows it, finds adManager set.
		adManager = new AdManager(this);

		// Unity Ads start fetching early
		RBUnityAdsManager.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RBAdMobManager.getInstance(this).onResume();
		RBCustomAlertView.getInstance(this).init();
		adManager.showInterstitialIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RBAdMobManager.getInstance(this).onPause();

		// AdManager reads it to skip its interstitial after a short pause
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Wall-clock milliseconds. commit writes synchronously, so the value is stored before the
		// activity can resume.
		editor.putLong("ON_PAUSE_TIME", System.currentTimeMillis());
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RedBitFWProxy.getInstance(this).orientationChanged(newConfig.orientation);
	}

	public void setPopupDisplayed(boolean displayed) {
		popupDisplayed = displayed;
	}

	public void setInterstitialDisplayed(boolean displayed) {
		interstitialDisplayed = displayed;
	}

	/** Lays the splash over the game, unless a popup or an interstitial has been displayed. A tap removes it. */
	public void checkSplash() {
		if (popupDisplayed || interstitialDisplayed) {
			return;
		}
		// The content FrameLayout holds the game's view, so the splash added last draws above it
		// and takes its taps.
		final FrameLayout layout = (FrameLayout)findViewById(android.R.id.content);
		ImageView splash = new ImageView(this);
		splash.setImageResource(R.drawable.rb_splash);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// isSplashOnScreen finds the splash by this tag, and the splash's own click removes it
		// from the layout.
		splash.setTag("splash");
		splash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeView(v);
			}
		});
		layout.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public boolean isSplashOnScreen() {
		return findViewById(android.R.id.content).findViewWithTag("splash") != null;
	}

	public boolean isInterstitialOnScreen() {
		// Any view with the close_button_id id in the activity's hierarchy counts as an
		// interstitial on screen.
		return findViewById(R.id.close_button_id) != null;
	}

	/** RBActivityManager */

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public double getScreenInches() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Pixels divided by dots per inch gives inches on each axis, and the diagonal follows by
		// Pythagoras. Example: 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, so about 4.59
		// inches.
		double x = metrics.widthPixels / metrics.xdpi;
		double y = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	@Override
	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives false, as does a network that exists but is not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
