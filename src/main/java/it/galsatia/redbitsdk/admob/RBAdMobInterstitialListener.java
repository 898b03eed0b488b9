package it.galsatia.redbitsdk.admob;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import it.galsatia.redbitsdk.RBUtils;

public class RBAdMobInterstitialListener extends AdListener {
    private RBAdMobManager manager;
    // set when the interstitial is opened, so stats are sent only once per display
    private boolean shouldSendInterstitialInfo = false;
    
	public RBAdMobInterstitialListener(RBAdMobManager manager) {
		super();
		this.manager = manager;
	}

	// called when the ad is loaded 
	@Override
    public void onAdLoaded() {
		RBUtils.debugLog("AdMob interstitial loaded");
		// post broadcast message
		Intent intent = new Intent(RBAdMobManager.AdMobInterstitialLoad);
		// Broadcasts go through the local broadcast manager, so only receivers inside this app get
		// the load notification.
		LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(intent);

    }		

    // Called when an ad request failed
    @Override
    public void onAdFailedToLoad(int errorCode) {
        String message = String.format("InterstitialAdFailedToLoad (%s)",
                getErrorReason(errorCode));
        RBUtils.debugLog(message);
    }

    // Called when the user is about to return to the application after
    // clicking on an ad.
    @Override
    public void onAdClosed() {
        RBUtils.debugLog("InterstitialAdClosed");
        // Only the first of close or leave-application after an open sends stats, so one display
        // is reported once with its click result.
        if (shouldSendInterstitialInfo) {
            shouldSendInterstitialInfo = false;
            manager.sendInterstitialInfo(false);
        }
    }

    // Called when an ad leaves the application (e.g., to go to the browser).
    @Override
    public void onAdLeftApplication() {
    	RBUtils.debugLog("InterstitialLeftApplication");
        // Leaving the app counts as a click, so stats are sent with clicked set to true; a later
        // close finds the flag cleared and sends nothing.
        if (shouldSendInterstitialInfo) {
            shouldSendInterstitialInfo = false;
            manager.sendInterstitialInfo(true);
        }
    }

    // Called when an Activity is created in front of the app (e.g., an
    // interstitial is shown, or an ad is clicked and launches a new Activity).
    @Override
    public void onAdOpened() {
    	RBUtils.debugLog("InterstitialAdOpened");
        // Arms the one-shot stats send that close or leave-application consumes.
        shouldSendInterstitialInfo = true;
    }

    /**
     * Maps the four known request error codes to text; any other code gives an empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            errorReason = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            errorReason = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            errorReason = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            errorReason = "No fill";
            break;
        }
        return errorReason;
    }
}
