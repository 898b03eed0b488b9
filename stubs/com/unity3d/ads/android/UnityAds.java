/*
 * Stand-in for the Unity Ads 1.x SDK, an ad service not rebuilt here. init fetches an ad and
 * reports it on the main thread; an ad can be shown once fetched; show plays the video through:
 * shown, started, completed without a skip, hidden.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

	private static IUnityAdsListener listener;
	private static boolean fetched = false;

	public static void init(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
		listener = unityAdsListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fetched = true;
				listener.onFetchCompleted();
			}
		});
	}

	public static boolean canShow() {
		return fetched;
	}

	public static boolean show() {
		if (!fetched) return false;
		listener.onShow();
		listener.onVideoStarted();
		listener.onVideoCompleted("rewardedVideo", false);
		listener.onHide();
		return true;
	}
}
