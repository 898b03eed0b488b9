package it.galsatia.redbitsdk;

import android.app.Activity;

/**
 * What the campaign AdManager needs from the activity that hosts it.
 */
public interface RBActivityManager {

	/**
	 * RedBitCocosActivity returns itself here, so the manager always works on the live activity.
	 */
	public Activity getActivity();

	// the screen's diagonal in inches
	public double getScreenInches();

	// the screen's size in pixels
	public int getScreenWidth();
	public int getScreenHeight();

	public boolean isNetworkAvailable();
}
