/*
 * Shows AdMob banner and interstitial ads from one shared manager and reports how each shown
 * interstitial ended to a remote stats endpoint. loadInterstitial must run before
 * displayInterstitial, which shows the ad only once it has loaded, after a delay read from shared
 * preferences. The interstitial listener calls sendInterstitialInfo, which passes that delay and
 * the click result to a background HTTP GET task. displayBanner adds a hidden banner and either
 * loads it or, when offline, registers this object for connectivity changes so onReceive loads it
 * later.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RBAdMobManager extends BroadcastReceiver {
	
	// members
	private Context context;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Banner height in pixels, set by the banner listener when an ad loads and reset to 0 on a
	 * failed load; getBannerHPoints reports it.
	 */
	private int bannerH = 0;

	// variables
	private static RBAdMobManager mInstance= null;
	
	// notification strings
	public static final String AdMobBannerLoad = "AdMobBannerLoad";
	/**
	 * Local broadcast actions: the banner one is sent on load and when a loaded banner is lost,
	 * the interstitial one when an interstitial finishes loading.
	 */
	public static final String AdMobInterstitialLoad = "AdMobInterstitialLoad";


	/** constructor */
	private RBAdMobManager(Context context)
	{
		// displayBanner casts this context to Activity, so banners need the first getInstance call
		// to pass an Activity.
		this.context = context;
	}
	
	/**
	 * Lazily creates the single instance under a class lock; the context from the first call is
	 * kept, and the argument has no effect on later calls.
	 */
	public static RBAdMobManager getInstance(Context context) {
		if(mInstance == null){
			synchronized(RBAdMobManager.class) {
				if(mInstance == null) {
			        mInstance = new RBAdMobManager(context);
				}
			}
		}
		return mInstance;
	}

	/** returns main application context */
	public Context getContext()
	{
		return context;
	}
	
	/** interstitial	*/
	
	/** sends interstitial stats (delay and click result) to the remote server */
	public void sendInterstitialInfo(boolean clicked)
	{
        // Reads the same preference key that displayInterstitial uses, so the reported delay
        // matches the one applied when the ad was shown; 0.5 seconds is used when the key is
        // absent.
        float interstitialDelay = 0.5f;
        SharedPreferences sharedPref = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        interstitialDelay = sharedPref.getFloat("rb_interstitialDelay", 0.5f);

        RBUtils.debugLog("sendInterstitialInfo");
        
        RemoteStatsTask task = new RemoteStatsTask(context);
        Bundle b = new Bundle();
        b.putFloat("delay", interstitialDelay);
        // 1 when the user left the app through the ad, 0 when the interstitial was simply closed.
        b.putInt("result", clicked ? 1 : 0);
        // execute runs doInBackground off the main thread, where Android does not allow network
        // requests.
        task.execute(b);
	}
	/** Task class */
	public static class RemoteStatsTask extends AsyncTask<Bundle, Void, Void> 
	{
	    private Context context;
	    
	    public RemoteStatsTask(Context context) {
	        this.context = context;
	    }
	    
	    @Override
	    protected Void doInBackground(Bundle... params)
	    {
	        // Only the first bundle is read; sendInterstitialInfo passes exactly one.
	        Bundle bundle = params[0];
	        float d = bundle.getFloat("delay");
	        int r = bundle.getInt("result");
	        
	        // If the package lookup fails, the version stays empty and the request still goes out
	        // with an empty v value.
	        String versionName = "";
	        try {
	        	versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
	        } catch (PackageManager.NameNotFoundException nnfe) {}
	        
	        // The query carries the app version, the delay in seconds and the result; for example,
	        // a delay of 0.5 and a click give d=0.5&r=1.
	        String url = "http://stats.example/product/generic/remote_stats.php?os=AND&c=GLXMTP&v=" + versionName + "&cmd=interstitial&d="+d+"&r="+r;
	        RBUtils.debugLog("RemoteStatsTask: " + url);	        
	        
	        // The response is never read and any exception is swallowed, so a report that fails is
	        // dropped without notice.
	        try {
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet(url);
	            @SuppressWarnings("unused")
				HttpResponse response = httpclient.execute(httpget);
	        } catch (Exception e) {}
			return null;
	    }
	    @Override
	    protected void onPostExecute(Void r)
	    {
	    }
	}
	
	/**
	 * Builds the interstitial and its listener only on the first call, then requests a fresh ad on
	 * every call; the listener broadcasts AdMobInterstitialLoad when the ad arrives.
	 */
	public void loadInterstitial() 
	{	
		// Create the interstitial and its listener
		if (interstitial == null) {
		  interstitial = new InterstitialAd(context);
		  interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		  interstitial.setAdListener(new RBAdMobInterstitialListener(this));
		}
		
		// Create the AdRequest and send async to the interstitial
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		interstitial.loadAd(adRequestBuilder.build());		
		
	}

	/**
	 * Does nothing until an interstitial has loaded. The stored delay is in seconds, so 1.5
	 * becomes a 1500 ms postDelayed; a delay of 0 or below shows the ad at once.
	 */
	public void displayInterstitial() 
	{
		// try to show interstitial
		if ((interstitial != null) && interstitial.isLoaded()) {
	          // read delay time
	          float interstitialDelay = 0.5f;
	          SharedPreferences sharedPref = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	          interstitialDelay = sharedPref.getFloat("rb_interstitialDelay", 0.5f);
	          if (interstitialDelay > 0) {
	        	  // delayed
	              new Handler().postDelayed(new Runnable() {
	                  @Override
	                  public void run() { interstitial.show(); }
	              }, (long)(interstitialDelay*1000));
	          }
	          else {
	        	  interstitial.show();
	          }
		}
	}

    /** banner */

	private class RBAdMobBannerListener extends AdListener {
	    
	    public RBAdMobBannerListener()
	    {
	    }
	
	    @Override
	    public void onAdLoaded() {
	    	if (adView != null) {
	    		// The view stayed INVISIBLE until this point, which keeps its layout slot but
	    		// hides it; the height recorded here is what getBannerHPoints returns.
	    		bannerH = adView.getHeight();
	    		adView.setVisibility(AdView.VISIBLE);
	
	    		// post broadcast message
	    		Intent intent = new Intent(RBAdMobManager.AdMobBannerLoad);
	    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	    	}
	    }
	
	    @Override
	    public void onAdFailedToLoad(int errorCode) {
	    	if (adView != null) {
	    		adView.setVisibility(AdView.INVISIBLE);

	            // Broadcasts only when a banner that took up space is lost, so listeners can
	            // reclaim that space; a failure with no earlier height posts nothing.
	            if (bannerH > 0) {
	    			bannerH = 0;
	
	                // post broadcast message
	                Intent intent = new Intent(RBAdMobManager.AdMobBannerLoad);
	                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	            }
	            else {
	            	bannerH = 0;
	            }
	    	}

	        // On a network error the manager registers for connectivity changes so onReceive
	        // retries. It unregisters first so it is never registered twice, and it ignores the
	        // IllegalArgumentException thrown when it was not registered.
	        switch(errorCode) {
	        case AdRequest.ERROR_CODE_NETWORK_ERROR:
	            try { context.unregisterReceiver(RBAdMobManager.this);
	            } catch (IllegalArgumentException e) { }
	            IntentFilter ift = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	            context.registerReceiver(RBAdMobManager.this, ift); 	    			
	            break;
	        }
	    }
	}

	public void displayBanner(boolean bottom)
	{
	    // A new banner is built only when none exists or the current one is not visible, so
	    // calling again while a banner is showing does nothing.
	    if (null == adView || (adView.getVisibility() != View.VISIBLE)) {
	        // Create an ad.
	        adView = new AdView(context);
	        adView.setAdSize(AdSize.SMART_BANNER);
	        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

	        // Set ad layout
	        Activity activity = (Activity)context;
	        // The banner sits over the activity's content FrameLayout, centred horizontally at the
	        // top or the bottom.
	        FrameLayout layout = (FrameLayout)activity.getWindow().getDecorView().findViewById(android.R.id.content);
	        FrameLayout.LayoutParams adsParams = null;
	        if (bottom) {
	            adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.BOTTOM);
	        }
	        else {
	            adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.TOP);
	        }

	        adView.setLayoutParams(adsParams);
	        // Stays hidden until the listener sees a loaded ad; onReceive uses INVISIBLE to tell
	        // that a load is still pending.
	        adView.setVisibility(View.INVISIBLE);
	        // Set the AdListener.
	        adView.setAdListener(new RBAdMobBannerListener());
	        
	        // add to view
	        layout.addView(adView);

	        // if splash exists bring to front
	        View splash = layout.findViewWithTag("splash");
	        // A view tagged splash is raised above the banner so the banner does not cover it.
	        if (null != splash) {
	            splash.bringToFront();
	        }

	        //Create an ad request.
	        AdRequest adRequest = new AdRequest.Builder().build();

	        // check if online
	        boolean isOnline = false;
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting())
	            isOnline = true;

	        // When offline, the load waits: the manager registers for connectivity broadcasts and
	        // onReceive loads the ad once a network appears.
	        if (isOnline)
	            adView.loadAd(adRequest);
	        else {
	            try { context.unregisterReceiver(this);
	            } catch (IllegalArgumentException e) { }
	            IntentFilter ift = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	            context.registerReceiver(this, ift);
	        }
	    }
	}

	/**
	 * Removes the banner from its parent and drops the reference, so the next displayBanner builds
	 * a new one.
	 */
	public void hideBanner()
	{
	    if (null != adView) {
	        //remove ad
	        ViewGroup parentView = (ViewGroup)adView.getParent();
	        parentView.removeView(adView);
	        //release memory
	        adView = null;
	    }
	}
	
	public double getBannerHPoints()
	{
		return bannerH;
	}
	
	/**
	 * Runs on connectivity changes. It loads only when the device is online and the banner is
	 * still invisible, then unregisters so one reconnect causes one load; while offline it stays
	 * registered for the next change.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    boolean isOnline = false;
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	        isOnline = true;

	    if (isOnline) {
	        if (adView != null && (adView.getVisibility() == AdView.INVISIBLE)) {
	            //Create an ad request.
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);
	            try { context.unregisterReceiver(this);
	            } catch (IllegalArgumentException e) { }
	        }
	    }
	}
	
	public void onPause()
	{
	    // pause adView
	    if (adView != null)
	        adView.pause();

	    // Unregistering stops load retries while paused; onResume does not register again.
	    try { context.unregisterReceiver(this);
	    } catch (IllegalArgumentException e) { }
	}

	public void onResume()
	{
	    // resume adView
	    if (adView != null)
	        adView.resume();
	}
}
