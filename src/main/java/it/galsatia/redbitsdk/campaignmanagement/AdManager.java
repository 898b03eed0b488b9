/*
 * Loads a list of interstitial campaigns, either from a JSON copy kept in the default shared
 * preferences or from a server request, keeps their pictures in the app's files directory, and
 * decides when and which one to show as a full-screen dialog. The constructor reads the cache or
 * starts the request; parseJson fills _adList and starts a DownloadImageAsyncTask for each missing
 * picture, whose successful completion calls cacheAd to set that ad's picFile.
 * showInterstitialIfNeeded applies pause, first-run and thirty-minute checks, picks an ad through
 * getInterstitialToShow and canShowInterstitial, then posts showInterstitial. Shared preferences
 * hold the state that outlives this object: the cached JSON and its date, the first-run flag, the
 * last-picked timestamp and one repeat counter per campaign id.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.R;
import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class AdManager {
	
	// ====================================================================
	// Constants
	// ====================================================================
	
	public static final String CACHED_JSON_TAG = "CACHED_JSON";
	/**
	 * Keys in the default shared preferences; the first-run flag reads as true while absent, and
	 * TIMESTAMP holds the time the last interstitial was picked.
	 */
	public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
	public static final String TIMESTAMP_TAG = "TIMESTAMP";
	/**
	 * Prefix for per-campaign show counters, so campaign id 42 is counted under REPEAT_COUNTER_42;
	 * resetRepeatValues clears every key that begins with it.
	 */
	public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
	
	/**
	 * Budget of status "1" entries parseJson accepts from one array: it drops by one per such
	 * entry and parsing stops once it falls below zero, so at most five are kept.
	 */
	public static final int MAX_LIST_COUNTER = 5;
	 
	// ====================================================================
	// Variables declaration
	// ====================================================================
	
	private ArrayList<Ad> _adList;
	/**
	 * Supplies the activity used for preferences, files, package checks, screen size and the
	 * dialog; every method here reaches the platform through it.
	 */
	private RBActivityManager activityManager;
	
	// true while an interstitial is being displayed
	private boolean interstitialOnScreen = false;
	
	// ====================================================================
	// Methods implementation
	// ====================================================================
	
	public AdManager(RBActivityManager activityManager) {
		this.activityManager = activityManager;
		_adList = new ArrayList<Ad>();
		
		// read shared preferences to fetch cached json
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activityManager.getActivity());
		long cachedJsonDate = prefs.getLong("CACHED_JSON_DATE", 0);
		String json = prefs.getString(CACHED_JSON_TAG, "");
		
		// first check json cache
		if(cachedJsonDate != 0 && System.currentTimeMillis() < cachedJsonDate + RBAppConstants.kJsonCacheLimit && !json.isEmpty())
		{
			RBUtils.debugLog("Using cached ads JSON");
			// Passing false keeps cacheJson from running, so the stored date is not renewed and
			// the copy still expires on schedule.
			parseJson(json, false);
		}
		else
		{
			// In this branch _adList stays empty until parseJson is called with a response; the
			// screen size and app version are sent as query parameters.
			DisplayMetrics metrics = new DisplayMetrics();
			this.activityManager.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Stays 0 if the package lookup fails, and is then sent as v=0.
			int versionCode = 0;
			// get version code from the application manifest
			try {
				PackageInfo pInfo = this.activityManager.getActivity().getPackageManager().getPackageInfo(this.activityManager.getActivity().getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				RBUtils.debugLog("AdManager::AdManager " + e.getMessage());
				/* error is not critical, just don't write version code */
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("https://cloud.studio.example/service/1/?");
			sb.append("os_ver=").append(Build.VERSION.SDK_INT);
			sb.append("&").append("os=").append("AND");
			sb.append("&").append("c=").append("YOUR_CLIENT_ID");
			sb.append("&").append("l=").append(Locale.getDefault().getLanguage());
			sb.append("&").append("sdk_ver=").append("1.1.2");
			sb.append("&").append("h=").append(metrics.heightPixels);
			sb.append("&").append("w=").append(metrics.widthPixels);
			sb.append("&").append("v=").append(versionCode);
			sb.append("&").append("cmd=").append("interstitial");
			sb.append("&").append("country=").append(Locale.getDefault().getISO3Country());

			// send http request
			
			new ServerRequestAsyncTask(this).execute(sb.toString());
		}
	}

	// method to parse json and get ads informations; a list fresh from the server is cached once it parses
	public void parseJson(String jsonStr, boolean fromServer)
	{
		// A null string does nothing; malformed JSON or a missing status field is caught below and
		// logged, leaving whatever was already added in _adList and skipping the cache write.
		if(jsonStr != null)
		{
			RBUtils.debugLog(jsonStr);

			try {
				JSONArray jsonArr = new JSONArray(jsonStr);

				int status1counter = MAX_LIST_COUNTER;

				for(int i = 0; i < jsonArr.length(); i++)
				{
					// Status "0" entries are skipped; status "1" entries use up the counter, other
					// statuses are added without using it. Example: with six status "1" entries in
					// a row the first five are added, the sixth takes the counter to -1 and breaks
					// the loop, so later entries of any status are ignored.
					if(!jsonArr.getJSONObject(i).getString("status").equals("0"))
					{
						if (jsonArr.getJSONObject(i).getString("status").equals("1")) {
							status1counter--;
						}
						if (status1counter < 0)
							break;

						_adList.add(new Ad(jsonArr.getJSONObject(i)));
					}
				}
				
				// Runs only after the whole array parsed, so an array that throws part way is not
				// stored.
				if (fromServer)
					cacheJson(jsonStr);
				
				RBUtils.debugLog(_adList.toString());
				
				// An ad whose picture file already exists gets picFile at once; the others get it
				// later from the download task's completion, and until then canShowInterstitial
				// rejects them.
				for(Ad ad : _adList)
				{
					String absPath = activityManager.getActivity().getFilesDir().getAbsolutePath();
					String campId = ad.get_campaignId();
					
					//Here check if file exists on internal memory
					File picFile = new File(absPath + "/" + campId);
					// Rejects campaign ids that would resolve outside the files directory, such as
					// ones containing ../, so no file outside it is read or downloaded to.
					if(!isInsideDirectory(new File(absPath), picFile)) {
						RBUtils.debugLog("AdManager::parseJson Invalid campaign id: " + campId);
						continue;
					}
					if(picFile.exists()){
						RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
						cacheAd(ad.get_campaignId());
						/* picture already saved: nothing to do */
						continue;
					}
					
					DownloadImageAsyncTask downloadTask = new DownloadImageAsyncTask(AdManager.this, campId, absPath);
					
					boolean isLandscape;

					// The URL follows the orientation at parse time, while the file is named by
					// campaign id alone, so either picture is saved under the same name.
					if(activityManager.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						isLandscape = true;
					else
						isLandscape = false;

					downloadTask.execute(isLandscape ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
				}
			} catch (Exception e)
			{
				// An exception in the download loop also stops the remaining ads from being
				// checked or downloaded.
				RBUtils.debugLog("AdManager::parseJson " + e.getMessage());
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator so a
	 * sibling such as files2 does not pass as inside files.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	// called by DownloadImageAsyncTask
	public void cacheAd(String _campaignId) {
		// Only the first ad with a matching id gets the file; an unknown id changes nothing but is
		// still logged as read. The path is built the same way parseJson and the download task
		// build it.
		for(Ad ad : _adList) {
			if(ad.get_campaignId().equals(_campaignId)) {
				ad.picFile = new File(activityManager.getActivity().getFilesDir().getAbsolutePath() + "/" + _campaignId);
				break;
			}
		}
		
		RBUtils.debugLog("Ad " + _campaignId + " succesfully read.");
	}
	
	/**
	 * Both passes keep status 1 ads with a cached picture whose package is not installed. The
	 * first also requires the repeat counter below the ad's limit and returns the earliest match
	 * in list order, counting the show when the network is up and recording the timestamp.
	 * Otherwise the second pass drops the counter check and returns a random match without
	 * touching counter or timestamp; null when even that finds nothing.
	 */
	public Ad getInterstitialToShow() {	
		ArrayList<Ad> tempAdList = new ArrayList<Ad>();
		
		// first create a list of ads passing every check
		for(Ad ad : _adList)
		{
			if(ad.get_status() == 1 && canShowInterstitial(ad, true, true, true))
			{
				tempAdList.add(ad);
			}
		}
		
		if(tempAdList.size() <= 0){
			// fall back to ads ignoring the repeat counter
			for(Ad ad : _adList)
			{
				if(ad.get_status() == 1 && canShowInterstitial(ad, true, true, false))
				{
					tempAdList.add(ad);
				}
			}
			
			// if the list has elements, return a random one
			if(tempAdList.size() > 0)
			{
				Random randomizer = new Random();
				// Example: with three matches nextInt(3) yields 0, 1 or 2 with equal chance.
				return tempAdList.get(randomizer.nextInt(tempAdList.size()));
			}
			else
			{
				return null;
			}
		}
		else
		{
			// select the first element
			Ad ad = tempAdList.get(0);

			// increase repeat counter
			// if no http connection, don't increase the counter
			if(activityManager.isNetworkAvailable())
				shiftRepeatCounter(ad);

			// set the new timestamp
			setTimestamp();
			return ad;
		}
	}
	
	/**
	 * Uses the ad's protocol value as a package name; NameNotFoundException means the app is
	 * absent, which lets canShowInterstitial leave out ads for apps already on the device.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = activityManager.getActivity().getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    
	    return app_installed;
	}
	
	/**
	 * Removes every key with the REPEAT_COUNTER_ prefix, including those of campaigns no longer in
	 * _adList, and commits synchronously before returning.
	 */
	private void resetRepeatValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		
		Map<String, ?> allEntries = prefs.getAll();
		
		// remove repeat counter values
		for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String currentKey = entry.getKey();
			if(currentKey.indexOf(REPEAT_COUNTER_TAG) == 0) {
				editor.remove(currentKey);
				RBUtils.debugLog("map values: " + entry.getKey());
			}
		}
		
		editor.commit();
	}
	
	/**
	 * True when no status 1 ad both targets an app that is not installed and has its counter below
	 * its limit; picture caching is not checked here. An empty list, or one without status 1 ads,
	 * also counts as capped.
	 */
	private boolean areAllRepeatCountersCapped() {
		boolean allCapped = true;
		for(Ad ad : _adList)
		{
			if(ad.get_status() == 1 && canShowInterstitial(ad, false, true, true))
			{
				allCapped = false;
				break;
			}
		}
		
		return allCapped;
	}
	
	/**
	 * True when every ad in the given list has reached its repeat limit; an empty list counts as
	 * capped.
	 */
	private boolean isRepeatValueCapped(ArrayList<Ad> tempAdList){
		boolean isCapped = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		
		for(Ad ad : tempAdList) {
			if(prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat()) {
				isCapped = false;
				break;
			}
		}
		
		return isCapped;
	}
	
	// increase the repeat counter and save it on the shared prefs, unless the limit would be exceeded
	private boolean shiftRepeatCounter(Ad ad) {
		// A missing key counts as 0. Example: with repeat 3, a stored 2 becomes 3 and is saved,
		// returning true; a stored 3 would become 4, which exceeds 3, so nothing is written and
		// false is returned.
		boolean isOk = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		int savedRepeatValue = prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);
		savedRepeatValue++;
		if(savedRepeatValue <= ad.get_repeat()) {
			isOk = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), savedRepeatValue);
			editor.commit();
		}
		
		return isOk;
	}
	
	private boolean isTimeOver() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		long savedTimestamp = prefs.getLong(TIMESTAMP_TAG, 0);
		
		// True when no timestamp was ever written or more than 1800000 ms, thirty minutes, have
		// passed since setTimestamp.
		return (savedTimestamp == 0 || System.currentTimeMillis() > savedTimestamp + 1800000L);
	}
	
	private void setTimestamp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
		editor.commit();
	}
	
	public void setFirstExecution() {
		// Writes only while the flag still reads as true, so later calls skip the commit.
		if(isFirstExecution()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(FIRST_EXECUTION_TAG, false);
			editor.commit();
		}
	}
	
	private boolean isFirstExecution() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		// An absent key reads as true, so a fresh install counts as a first execution.
		return prefs.getBoolean(FIRST_EXECUTION_TAG, true);
	}
	
	private void cacheJson(String json) {
		// Save json in cache with a timestamp
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity()).edit();
		// The date written next is what the constructor compares against kJsonCacheLimit.
		editor.putString(CACHED_JSON_TAG, json);
		editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
		editor.commit();
	}
	
	public void showInterstitialIfNeeded() {
		
		// Check pause interval
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		// ON_PAUSE_TIME is read here but not written by this class; when absent it reads as 0 and
		// the pause check passes.
		long pauseTimeStamp = prefs.getLong("ON_PAUSE_TIME", 0);
		long currentTime = System.currentTimeMillis();
	
		// Nothing is shown within 120000 ms, two minutes, of the stored pause time, or while
		// another interstitial is open.
		if(currentTime < pauseTimeStamp + 120000L || interstitialOnScreen)
			return;
		
		// check if is first time
		if(isFirstExecution())
		{
			// The first call that gets this far only clears the flag, so the very first run shows
			// nothing.
			setFirstExecution();
			return;
		}
		
		// check if overlay is elapsed
		if(!isTimeOver()) {
			// Fewer than thirty minutes have passed since an ad was last picked by the first
			// selection pass.
			return;
		}
		
		// check if list is empty
		// if empty return, otherwise calculate the valid ones
		if(_adList.size() == 0)
			return;
		
		// check if all repeat counters are capped
		if(areAllRepeatCountersCapped())
			resetRepeatValues();
		
		// After a reset the first pass of getInterstitialToShow can match again; selection records
		// the timestamp now, even though display waits for the delay below.
		final Ad adToShow = getInterstitialToShow();
		// show the interstitial after the configured delay
 		if(adToShow != null) {
 			// new Handler() binds to the calling thread's Looper, so this must be called on a
 			// thread that has one, such as the main thread; the delay comes from
 			// rb_internalInterstitialTimeout and defaults to 1500 ms.
 			Handler handler = new Handler();
 			handler.postDelayed(new Runnable() {
 				public void run() {
 					showInterstitial(adToShow);
 					// The flag turns true only when this task runs, after the dialog has been
 					// shown.
 					interstitialOnScreen = true;
 				}
 			}, prefs.getLong("rb_internalInterstitialTimeout", 1500L));
 		}
 		else
 		{
 			RBUtils.debugLog("AdManager: no ad to show");
 		}

	}
	
	private void showInterstitial(final Ad tempCampaign) {
		
		RBUtils.debugLog("RedBitCocosActivity::showInterstitial entering showInterstitial()");
		
		final FrameLayout layout = (FrameLayout)activityManager.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		
		FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		// Ads come from getInterstitialToShow, whose two passes both require picFile, so it is set
		// here; the bitmap's height over width gives the aspect ratio used below.
		Bitmap imageFile = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());		
		final ImageView imageView = new ImageView(activityManager.getActivity());
		imageView.setLayoutParams(framelayout_params);
	    imageView.setImageBitmap(imageFile);
	    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    
	    // calculate ad aspect ratio
	    float imageAspectRatio = (float) imageFile.getHeight() / imageFile.getWidth();
	    
	    // calculate scale factor in pixels for currently supported devices
 		float offsetReductionPortrait = 30.0f;
 		float offsetReductionLandscape = 60.0f;
 		// For screens up to 6 inches, portrait uses (586 - 30) / 640 = 0.86875 of the screen width
 		// and landscape 640 / (586 - 60), about 1.2167, times the screen height; larger screens
 		// use the fixed constants.
 		float currentDeviceImageScale;
 		
 		boolean isPortrait;
 		
 		// Any orientation other than portrait, including undefined, takes the landscape branch.
 		if(activityManager.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
 			isPortrait = true;
 		else
 			isPortrait = false;
 		
 		if(isPortrait) {
	 		if(activityManager.getScreenInches() <= 6.0) {
	 			// Warning: we use a scale factor of 640 becouse the ad artworks will be 640 pixels wide, unless
	 			// correct scale will be picked up for inches <= 6.0
	 			currentDeviceImageScale = (586.0f - offsetReductionPortrait) / 640.0f;
	 		}
	 		else {
	 			// on Tablets image height case is critical, so a good scalefactor has to be chosen
	 			currentDeviceImageScale = 0.68619794f;
	 		}
 		}
 		else {
	 		if(activityManager.getScreenInches() <= 6.0) {
	 			// Warning: we use a scale factor of 640 becouse the ad artworks will be 640 pixels wide, unless
	 			// correct scale will be picked up for inches <= 6.0
	 			currentDeviceImageScale = 640.0f / (586.0f - offsetReductionLandscape);
	 		}
	 		else {
	 			// on Tablets image height case is critical, so a good scalefactor has to be chosen
	 			currentDeviceImageScale = 1.4573056f;
	 		}
 		}
 		
 		// get screen width and height in pixels
 		final int scaledImageWidth;
 		final int scaledImageHeight;

 		// Portrait fixes the width and derives the height from the aspect ratio; landscape fixes
 		// the height and divides by the ratio for the width. Example: screen width 1080 px, scale
 		// 0.86875 and a 640x960 picture (ratio 1.5) give 938 x 1407 px after truncation.
 		if(isPortrait) {
	 		scaledImageWidth = (int)(activityManager.getScreenWidth() * currentDeviceImageScale);
	 		scaledImageHeight = (int)(activityManager.getScreenWidth() * currentDeviceImageScale * imageAspectRatio);
 		}
 		else {
	 		scaledImageWidth = (int)((activityManager.getScreenHeight() * currentDeviceImageScale) / imageAspectRatio);
	 		scaledImageHeight = (int)(activityManager.getScreenHeight() * currentDeviceImageScale);
 		}

 		// setting the image to the calculated resolution
 		imageView.getLayoutParams().width = scaledImageWidth;
 		imageView.getLayoutParams().height = scaledImageHeight;

 		// setting new window for the interstitial ad
 		final Dialog dial = new Dialog(activityManager.getActivity());
 		// The title feature has to be requested before setContentView, which is why this call
 		// comes first.
 		dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		// back or a touch outside cancels it: the next interstitial may show again
 		dial.setOnCancelListener(new DialogInterface.OnCancelListener() {
 			@Override
 			public void onCancel(DialogInterface dialog) {
 				interstitialOnScreen = false;
 			}
 		});
 		dial.setContentView(imageView, imageView.getLayoutParams());
 		
 		// remove top and bottom color bars
	    Window window = dial.getWindow();
	    window.setBackgroundDrawableResource(android.R.color.transparent);
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // The window attributes are copied and widened to fill the screen, so the transparent
	    // dialog covers it and the image sits centered.
	    WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
	    lp.copyFrom(window.getAttributes());
	    lp.width=WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

 		// showing the window
 		dial.show();
		
 		Animation transitionIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_in);
 		
 		Animation fadeIn = new AlphaAnimation(0, 1);
 		fadeIn.setInterpolator(new DecelerateInterpolator());
 		fadeIn.setDuration(800);
 		// false lets the fade keep its own decelerate interpolator next to the XML transition;
 		// both start together right after show.
 		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(transitionIn);
 		imageView.startAnimation(animation);

 		// calculate close button size
 		float scale = activityManager.getActivity().getResources().getDisplayMetrics().density;
 		// One eighth of the image's width in portrait or height in landscape, by integer division,
 		// then raised to at least 0.3 inch: px / (160 × density) is inches, so the floor is 48 ×
 		// density px. Example: density 2 and width 938 give 117 px, about 0.37 inch, kept as is.
 		int closeButtonsize = (int) ((isPortrait ? scaledImageWidth : scaledImageHeight) / 8 + 0.5f);
 		closeButtonsize = (int) ((closeButtonsize / (160 * scale) < 0.3) ? 0.3 * scale * 160 : closeButtonsize);

		FrameLayout.LayoutParams button_params = new FrameLayout.LayoutParams(closeButtonsize, closeButtonsize, Gravity.NO_GRAVITY);
		
		// Both orientations use the same formula, centering the button on the image's top-left
		// corner, with the image taken as centered on a screen of getScreenWidth by
		// getScreenHeight.
		if(isPortrait) {
			button_params.topMargin = (activityManager.getScreenHeight() - scaledImageHeight) / 2 - closeButtonsize / 2;
			button_params.leftMargin = (activityManager.getScreenWidth() - scaledImageWidth) / 2 - closeButtonsize / 2;
		}
		else {
			button_params.topMargin = (activityManager.getScreenHeight() - scaledImageHeight) / 2 - closeButtonsize / 2;
			button_params.leftMargin = (activityManager.getScreenWidth() - scaledImageWidth) / 2 - closeButtonsize / 2;
		}
		
		// showing close button
		final ImageView closeButton = new ImageView(activityManager.getActivity());
		closeButton.setId(R.id.close_button_id);
		closeButton.setLayoutParams(button_params);
		closeButton.setImageResource(R.drawable.rb_close);
		closeButton.bringToFront();
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 800 ms fade finishes before the 1000 ms dismiss; hiding and disabling the
				// button at once stops a second tap from posting another dismiss.
				Animation transitionOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				fadeOut.setDuration(800);
				AnimationSet animation = new AnimationSet(false);
				animation.addAnimation(fadeOut);
				animation.addAnimation(transitionOut);
				imageView.startAnimation(animation);
				
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						dial.dismiss();
						// dismiss does not fire the cancel listener, so the flag is cleared here
						// by hand.
						interstitialOnScreen = false;
					}
				}, 1000);
				
				closeButton.setVisibility(View.INVISIBLE);
				closeButton.setEnabled(false);
			}
		});
		
		
		// A confirmed single tap records the click through trackCrossPromotion with the ad's
		// protocol value, closes the dialog and opens the store URL in a new task.
		final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

		    /**
		     * Single tap detected
		     */
		    @Override
		    public boolean onSingleTapConfirmed(MotionEvent e) {
		    	// Cleared by hand for the same reason as in the close button: dismiss skips the
		    	// cancel listener.
		    	interstitialOnScreen = false;
		    	RBUtils.trackCrossPromotion(activityManager.getActivity(), "Interstitial", tempCampaign.get_protocol());
		    	dial.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempCampaign.get_storeUrl()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityManager.getActivity().startActivity(intent);
		        return true;
		    }
		    
		});
		
		// show close button only after 2 seconds
		final Handler buttonHandler = new Handler();
		// For the first 2000 ms the dialog has no close button and the image has no touch
		// listener; both arrive together when this runs.
		buttonHandler.postDelayed(new Runnable() {
			public void run() {
				// addContentView places the button over the image inside the dialog's own window,
				// using the margins computed above.
				dial.addContentView(closeButton, button_params);
				
				// setting onTouchListener to show link to appstore
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// redirect to interstitial URL (used in the store)
						return !gestureDetector.onTouchEvent(event);
					}
				});
			}
		}, 2000L);
		
 		RBUtils.debugLog("RedBitCocosActivity::showInterstitial Showing interstitial: " + tempCampaign.toString());
	}
	
	// method to discriminate if the repeat has been reached or not.
	private boolean validRepeatCounter(Ad ad) {
		// True while the stored count, 0 when absent, is below the ad's repeat limit; a limit of 0
		// makes the ad fail this check from the start.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityManager.getActivity());
		
        RBUtils.debugLog("repeat counter: " +  prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
		
		return prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat();
	}
	
	/**
	 * Each flag switches one check on; a switched-off check counts as passed, and the result is
	 * the AND of the three. The selection passes use all three or drop the counter check, while
	 * areAllRepeatCountersCapped drops only the picture check.
	 */
	private boolean canShowInterstitial(Ad ad, boolean considerImageCaching, boolean considerAppInstallation, boolean considerRepeatCounter){
		boolean imageCachingCond = true;
		boolean appInstallationCond = true;
		boolean repeatCounterCond = true;
		
		if(considerImageCaching)
			imageCachingCond = (ad.picFile != null);

		if(considerAppInstallation)
			appInstallationCond = !isPackageInstalled(ad.get_protocol());

		if(considerRepeatCounter)
			repeatCounterCond = validRepeatCounter(ad);
		
		return (imageCachingCond && appInstallationCond && repeatCounterCond);
	}
}
