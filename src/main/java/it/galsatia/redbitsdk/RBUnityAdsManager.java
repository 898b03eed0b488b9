/*
 * Holds one Unity Ads session per process. The first getInstance initialises the SDK with this
 * object as its listener, and the listener callbacks become local broadcasts for fetch results and
 * earned rewards. Showing is gated on UnityAds.canShow, so a request made while no video is ready
 * does nothing.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/**
 * Rewarded videos through Unity Ads. What the SDK reports reaches the proxy as local broadcasts.
 */
public class RBUnityAdsManager implements IUnityAdsListener {

	public static final String unityAdsFetchCompleted = "unityAdsFetchCompleted";
	public static final String unityAdsFetchFailed = "unityAdsFetchFailed";
	public static final String unityAdsReward = "unityAdsReward";

	private Context context;

	private static RBUnityAdsManager mInstance= null;

	private RBUnityAdsManager(Context context) {
		this.context = context;
		// The first context must be an Activity. Creating the instance is what starts the SDK.
		UnityAds.init((Activity)context, "YOUR_UNITY_ADS_GAME_ID", this);
	}

	public static RBUnityAdsManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (RBUnityAdsManager.class) {
				if (mInstance == null) mInstance = new RBUnityAdsManager(context);
			}
		}
		return mInstance;
	}

	public boolean canShowAds() {
		return UnityAds.canShow();
	}

	public void showIncentVideo() {
		// A show request while no video is ready is dropped silently, and no broadcast follows it.
		if (UnityAds.canShow()) {
			UnityAds.show();
		}
	}

	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	/** IUnityAdsListener */

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		// only a video watched to the end earns the reward
		if (!skipped) {
			broadcast(unityAdsReward);
		}
	}

	@Override
	public void onFetchCompleted() {
		broadcast(unityAdsFetchCompleted);
	}

	@Override
	public void onFetchFailed() {
		broadcast(unityAdsFetchFailed);
	}
}
