/*
 * Connects a Cocos2d-x game's native side to Android services: the ad managers, in-app billing
 * through RBIABManager, Google Play Games leaderboards, analytics, screenshot sharing and a review
 * prompt. One process-wide instance, made by getInstance, registers itself with AndroidNDKHelper
 * and subscribes to a set of local broadcasts. Most public methods take a JSONObject of
 * parameters, move to the UI thread when they touch views or dialogs, and hand the work to a
 * manager class. Replies go back as a callback name plus a JSON message, wrapped in a
 * CocosRunnable and posted to the GL thread. Results that arrive later, such as purchases, ad
 * loads and the local player's score, come in as local broadcasts whose receivers forward them
 * under fixed callback names.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedBitFWProxy {
	
	/**
	 * Replaced on every getInstance call, so it tracks the most recent activity. Methods cast it
	 * to Activity, RedBitCocosActivity or RedBitCocosGameActivity, and a context of another kind
	 * makes those casts throw ClassCastException.
	 */
	private Context context;
	
	/**
	 * Request code given to startActivityForResult when openLeaderboardReceiver opens the
	 * leaderboard screen, so the activity can tell that result apart from others.
	 */
	private static final int REQUEST_LEADERBOARD = 10001;
	
	/**
	 * Set by loginGameNetworkReceiver the first time it starts a sign-in. Nothing in this class
	 * clears it, so later login requests are ignored here unless other code resets this public
	 * flag.
	 */
	public boolean loginGameNetworkRequested= false;
	/**
	 * Friends' scores per leaderboard, keyed by the Android leaderboard id string.
	 * retrieveLeaderboardFriendsScores fills it asynchronously and getFriendsScoreAndNamesReceiver
	 * reads it.
	 */
	private HashMap<String, ArrayList<Bundle>> scores = new HashMap<String, ArrayList<Bundle>>();

    /**
     * Serves as both the broadcast action that retrieveLocalPlayerScore sends and the filter that
     * localPlayerScoreRetrievedReceiver listens on, so the two always match.
     */
    public final static String localPlayerScoreRetrieved = "localPlayerScoreRetrieved";
	
    /**
     * The BroadcastReceiver fields are declared further down but are set by Java instance
     * initializers, which run before this body. They are therefore non-null when registered here.
     */
    private RedBitFWProxy(Context context) {

    	this.context= context;
    	// Gives this object to AndroidNDKHelper as its receiver. The same helper carries replies
    	// back in CocosRunnable.run.
    	AndroidNDKHelper.SetNDKReceiver(this);

    	// The constructor runs once, so each receiver is registered once for the life of the
    	// process. Each action string must match the one its sender broadcasts, or the message is
    	// never delivered.
    	LocalBroadcastManager.getInstance(this.context).registerReceiver(adMobBannerLoadReceiver,  
				  new IntentFilter("AdMobBannerLoad"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(adMobInterstitialLoadReceiver,
				new IntentFilter("AdMobInterstitialLoad"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(failedTransactionReceiver,
				new IntentFilter("failedTransaction"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(productPurchasedReceiver,
				new IntentFilter("productPurchased"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(localPlayerScoreRetrievedReceiver,
				new IntentFilter(localPlayerScoreRetrieved));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(unityAdsFetchCompletedReceiver,
				new IntentFilter("unityAdsFetchCompleted"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(unityAdsFetchFailedReceiver,
				new IntentFilter("unityAdsFetchFailed"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(unityAdsRewardReceiver,
				new IntentFilter("unityAdsReward"));
		
    }
    
    
    /**
     * Null until the first getInstance call. getJniInstance returns it as it stands.
     */
    private static RedBitFWProxy mInstance;
    
    /**
     * This uses double-checked creation of a process-wide instance, registered once. Each call
     * hands it the caller's context, so a recreated activity replaces the one that is gone.
     */
    static RedBitFWProxy getInstance(Context context){

        // The unsynchronized check skips the lock once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if (mInstance == null) {
            synchronized (RedBitFWProxy.class) {
                    if (mInstance == null) mInstance = new RedBitFWProxy(context);
            }
        }
        mInstance.context = context;
        return mInstance;
        
    }
    
    /**
     * Returns null if getInstance has not been called yet.
     */
    public static Object getJniInstance(){
    	return mInstance;
    }
   
    /*******************************************************/    
  	/*				GENERAL TOOLS RECEIVERS				   */  
    /*******************************************************/ 
    
    public void didInitReceiver(JSONObject params) {
    	
    	RBUtils.debugLog("RedBitFWProxy::didInitReceiver()");
    	// The cast assumes the current context is a RedBitCocosActivity. checkSplash runs on the
    	// UI thread because this call can come from the game's thread.
    	final RedBitCocosActivity activity = (RedBitCocosActivity)context;
	    activity.runOnUiThread(new Runnable() {
              public void run() {
            	  activity.checkSplash();
              }
        });

    }
    
    public void displayAlertReceiver(JSONObject params) {
    	
    	try{
    		
    		// If either key is missing, getString throws JSONException, the error is logged and no
    		// alert is shown.
    		final String title= params.getString("title");
    		final String message= params.getString("message");
    		((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	RBUtils.displayAlert(context, title, message);
                }
            });
    		
    	}catch(JSONException e){

    		RBUtils.debugLog("RedBitFWProxy::displayAlertReceiver" + e.getMessage());
    		
    	}
    	
    }
    
    public void openUrlReceiver(JSONObject params) {
    	
    	try{
    		
    		// The URL is read here, on the calling thread. Only the opening is posted to the UI
    		// thread.
    		final String url= params.getString("url");
    		((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RBUtils.openUrl(context, url);
                }
            });

    	}catch(JSONException e){
            
            RBUtils.debugLog("RedBitFWProxy::openUrlReceiver" + e.getMessage());
    		
    	}
    	
    }

    public void openAppUrlReceiver(JSONObject params) {

        try{

            // All three keys are required. If any is missing, nothing is tracked or opened.
            final String category= params.getString("category");
            final String url= params.getString("url");
            final String id= params.getString("id");

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cross-promotion is tracked before the URL opens, inside the same
                    // UI-thread task.
                    RBUtils.trackCrossPromotion(context, category, id);
                    RBUtils.openUrl(context, url);
                }
            });

        }catch(JSONException e){

            RBUtils.debugLog("RedBitFWProxy::openAppUrlReceiver" + e.getMessage());

        }

    }

    public void backButtonReceiver(JSONObject params) {

        RedBitCocosActivity activity = (RedBitCocosActivity)context;
        // While an interstitial is on screen, back presses its close button instead of asking to
        // quit.
        if (activity.isInterstitialOnScreen()) {

            activity.findViewById(R.id.close_button_id).performClick();
        } else {


            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder bld = new AlertDialog.Builder(context);
                    bld.setTitle("Quit?");
                    bld.setMessage("Are you sure you want to quit the game?");
                    // Yes finishes the current activity. The null listener on No just lets the
                    // dialog dismiss.
                    bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ((Activity) context).finish();
                        }

                    });
                    bld.setNegativeButton("No", null);
                    bld.create().show();
                }
            });
        }

    }

    /**
     * Sends the game {"orientation": n} under the callback name "orientationChanged", e.g.
     * {"orientation": 2}.
     */
    public void orientationChanged(int orientation) {

        try {

            JSONObject message = new JSONObject();
            message.put("orientation", orientation);
            Cocos2dxHelper.runOnGLThread(new CocosRunnable("orientationChanged", message));
        } catch (JSONException e) {

            RBUtils.debugLog(e.getMessage());
        }
    }
    
    
	/********************************************************/		
	/*                  GAME NETWORK RECEIVERS				*/
	/********************************************************/
	
    public void loginGameNetworkReceiver(JSONObject params) {

    	final RedBitCocosGameActivity activity = (RedBitCocosGameActivity)context;
    	// A sign-in starts only when the player is signed out and no earlier request set the flag.
    	if(!activity.isSignedIn() && !loginGameNetworkRequested){

    	    loginGameNetworkRequested= true;
    	    
            activity.beginUserInitiatedSignIn();
    	}
    }

    /**
     * The parameter named context hides the field, so the activity is reached through this.context
     * below.
     */
    public void submitScoreReceiver(int leaderboard_id,int score,String context) {

    	String scoreTag = "";
    	// A null tag becomes the empty string before it is submitted.
    	if(context != null){
    		scoreTag = context;
    	}
    	
    	RedBitCocosGameActivity activity = (RedBitCocosGameActivity)this.context;
        // When the player is not signed in, the score is dropped without any reply or retry.
        if (activity.isSignedIn()) {
        	Log.d("fork", "new best score: " + score);
            // leaderboard_id is an index into kLeaderboardsIDAndroid. An out-of-range index throws
            // ArrayIndexOutOfBoundsException.
            Games.Leaderboards.submitScore(activity.getApiClient(), RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id], score, scoreTag);
        }
    }
    
    public void openLeaderboardReceiver(int leaderboard_id) {

        RedBitCocosGameActivity activity = (RedBitCocosGameActivity)context;

        RBUtils.debugLog("Open leaderboard " + leaderboard_id);

        // When signed out, this starts sign-in instead. Once sign-in finishes, the leaderboard
        // screen does not open without another call.
        if (activity.isSignedIn()) {
            
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(activity.getApiClient(), RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id]), REQUEST_LEADERBOARD);
            
        }else{
            
            activity.beginUserInitiatedSignIn();
        }
    }
    
    public String getFriendsScoreAndNamesReceiver(int leaderboard_id) {
        
    	// Stays null, and is returned as null, if building the JSON throws.
    	String jsonResponse = null;
    	
    	try{
        	// The reply lists the friends' scores that retrieveFriendsScores keeps for this
        	// leaderboard, as {name, score} items: an empty list until they are retrieved.
        	String leaderboard_id_android= RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id];
        	
        	JSONArray scoresArray = new JSONArray();
        	ArrayList<Bundle> leaderboardScores = scores.get(leaderboard_id_android);
        	if (leaderboardScores != null) {
        		for (Bundle b : leaderboardScores) {
        			JSONObject s = new JSONObject();
        			s.put("name", b.getString("name"));
        			s.put("score", b.getLong("score"));
        			scoresArray.put(s);
        		}
        	}
        	
        	// For example, one cached friend gives
        	// {"status":true,"scores":[{"name":"A","score":1200}]}. status is true even when the
        	// list is empty.
        	JSONObject o = new JSONObject();
    		o.put("status", true);
    		o.put("scores", scoresArray);
    		jsonResponse = o.toString();
        	
    	}catch(JSONException e){
            
    		RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
    	}

    	return jsonResponse;
        
    }

    public void getMyScoreForLeaderboardReceiver(JSONObject params) {

        try {
            // The score is not returned here. retrieveLocalPlayerScore broadcasts it, and the
            // receiver sends it to the game as "didGetMyScore".
            int leaderboard_id = params.getInt("leaderboard");

        	this.retrieveLocalPlayerScore(RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id]);

        } catch(JSONException e) {

            RBUtils.debugLog("RedBitFWProxy"+e.getMessage());

        }

    }
    
    /***************************************************/
    /*				ADMOB RECEIVERS				   	   */  
    /***************************************************/ 
    
    private class DisplayBannerRunnable implements Runnable{
    	
    	private boolean atBottom;
    	
    	public DisplayBannerRunnable(boolean atBottom){
    		
    		this.atBottom= atBottom;
    	}
    	
		@Override
		public void run() {

			RBAdMobManager.getInstance(context).displayBanner(atBottom);
		}
    }
    
    /**
     * Loading starts on the UI thread. The "AdMobInterstitialLoad" broadcast then triggers
     * "interstitialLoadCallback".
     */
    public void loadInterstitial(JSONObject params) {

    	((Activity)context).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	RBAdMobManager.getInstance(context).loadInterstitial();
	        }
	    });
    }
    
    public void displayInterstitial(JSONObject params) {
    	
    	((Activity)context).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	RBAdMobManager.getInstance(context).displayInterstitial();
	        }
	    });
        
    }
    
    public void displayBanner(JSONObject params) {

    	boolean atBottom= false;
    	
    	try{
    		
    		// A missing "bottom" key throws before the task is posted, so no banner is shown.
    		atBottom= params.getBoolean("bottom");
    		((Activity)context).runOnUiThread(new DisplayBannerRunnable(atBottom));
    		
    	}catch(JSONException e){
    		
            RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
    	}
    }
    
    public void hideBanner(JSONObject params) {
    	
    	((Activity)context).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	RBAdMobManager.getInstance(context).hideBanner();
	        }
	    });
    	
    }
    
    public void getBannerH(JSONObject params) {
    	
    	try{
    		
    		// The callback name comes from the request. The reply {"h": height} is posted to the
    		// GL thread under that name.
    		String callback= params.getString("callback");
    		
    		JSONObject message= new JSONObject();
    		// The height is read on the calling thread, not on the UI thread.
    		double h= RBAdMobManager.getInstance(context).getBannerHPoints();
    		message.put("h", h);
    		Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
    		
    	}catch(JSONException e){
    		
    		RBUtils.debugLog(e.getMessage());
    	}
    }
    
    /***************************************************/
    /*				IN APP BILLING RECEIVERS		   */  
    /***************************************************/ 
    
    public void retrieveProducts(JSONObject params) {
    	
    	try{
    		
    		String callback= params.getString("callback");
    		// The callback name is stored in the listener, so the reply reaches the name the game
    		// gave once the products arrive.
    		RBIABManager.getInstance(context).retrieveProducts(new OnProductsRetrievedListenerCallback(callback));
    		
    	}catch(JSONException e){
    		
    		RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
    	}
    	
    }
    
    /**
     * Turns the product list into JSON for the game's callback. Each request gets its own instance
     * holding its own callback name.
     */
    private class OnProductsRetrievedListenerCallback implements RBIABManager.OnProductsRetrievedListener{

    	private String callback;
    	
    	public OnProductsRetrievedListenerCallback(String callback){
    		 
    		this.callback= callback;
    	}
    	
		@Override
		public void onProductsRetrieved(boolean status, ArrayList<SkuDetails> products) {
			
			try{
				
	    		JSONObject message= new JSONObject();
	    		
	    		// On success the reply is {"status":true,"products":[{"title","id","price"},...]}.
	    		// On failure it is {"status":false} with no products key.
	    		if(status){
	    		
		    		message.put("status", true);

		    		JSONArray productsArray= new JSONArray();
		    		
		    		for(SkuDetails s : products){
		    			
		    			JSONObject o= new JSONObject();
		    			o.put("title", s.getTitle());
		    			o.put("id", s.getSku());
		    			o.put("price", s.getPrice());
		    			productsArray.put(o);
		    		}
		    		
		    		message.put("products", productsArray);
		    		
	    		}else{
	    			
	    			message.put("status", false);
	    		}
	    		
	    		Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
	    		
	    	}catch(JSONException e){
	    		
	    		RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
	    	}
		}
    }
 
    /**
     * Checks connectivity and that the product id is known before starting a purchase. Either
     * failure shows an alert and replies at once with status false and an error text.
     */
    public void buyProduct(JSONObject params) {
    	
    	try{
    		
    		String callback= params.getString("callback");
    		String product_id= params.getString("product_id");

    		//VERIFY INTERNET CONNECTION
    		boolean isConnected;
    		ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    		// A network that is still connecting counts as available.
    		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
    		  isConnected= true;
    		}else{
    			isConnected= false;
    		}
    		
    		if(!isConnected){
    			
    			RBUtils.displayAlert(context, "Warning", "Internet connection not available");
    			
    			try{
    				
    				JSONObject message= new JSONObject();
    				message.put("status", false);
    				message.put("error", "Internet connection not available");
    				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
    				
    			}catch(JSONException e){
    				
    				RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
    			}
    		}else{

    			boolean contains= false;
    			
                // The id is looked up in kIABCItemsIDs first, then in kIABNCItemsIDs only if the
                // first list lacks it. Matching uses String.equals, so case matters.
                for (String s : Arrays.asList(RBAppConstants.kIABCItemsIDs)) {
                	
                	if(s.equals(product_id)){
                		
                		contains= true;
                		break;
                	}
                }
                
                if(!contains){
                
	                for (String s : Arrays.asList(RBAppConstants.kIABNCItemsIDs)) {
	                	
	                	if(s.equals(product_id)){
	                		
	                		contains= true;
	                		break;
	                	}
	                }
                
                }
                
	    		// An id found in neither list is refused here, before RBIABManager is involved.
	    		if(!contains){
	    			
	    			RBUtils.displayAlert(context, "Warning", "Product not available");
	    			
	    			try{
	    				
	    				JSONObject message= new JSONObject();
	    				message.put("status", false);
	    				message.put("error", "Product not available");
	    				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
	    				
	    			}catch(JSONException e){
	    				
	    				RBUtils.debugLog("RedBitFWProxy::buyProduct "+e.getMessage());
	    			}
	    			
	    		}else{
	    			
	    			// No reply is sent on this path. The outcome reaches the game through the
	    			// "productPurchased" or "failedTransaction" broadcasts, which this class
	    			// forwards under fixed callback names.
	    			RBIABManager.getInstance(context).buyProduct(product_id);
	    		}
	    		
    		}
    		
    	}catch(JSONException e){
    		
    		RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
    	}
    }
    
    /**
     * Uses the same connectivity check and error reply as buyProduct, but does not check any
     * product list.
     */
    public void restoreProducts(JSONObject params) {
    	
        RBUtils.debugLog("RedBitFWProxy: restoreProducts");
        
    	try{
    		
    		String callback= params.getString("callback");
    		
            RBUtils.debugLog("RedBitFWProxy: restoreProducts callback " + callback);
            
    		boolean isConnected;
    		ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
    		  isConnected= true;
    		}else{
    			isConnected= false;
    		}
    		
    		if(!isConnected){
    			
    			RBUtils.displayAlert(context, "Warning", "Internet connection not available");
    			
    			try{
    				
    				JSONObject message= new JSONObject();
    				message.put("status", false);
    				message.put("error", "Internet connection not available");
    				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
    				
    			}catch(JSONException e){
    				
    				RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
    			}
    		}else{
    		
	    		// The status-true reply below is sent as soon as this call returns, not when the
	    		// restore finishes.
	    		RBIABManager.getInstance(context).restoreProducts();
	    		
	    		try{
	    			
	    			JSONObject message= new JSONObject();
	    			message.put("status", true);
	    			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
	    			
	    		}catch(JSONException e){
	    			
	    			RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
	    		} 
    		}
    		
    	}catch(JSONException e){
    		
    		RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
    	}
    }
    
    
    /**
     * Forwards a failed purchase as "failedTransactionCallback". The message carries no product,
     * so product_id is the empty string.
     */
    private BroadcastReceiver failedTransactionReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			try{
				
				JSONObject message= new JSONObject();
				message.put("status", false);
				message.put("product_id", "");
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("failedTransactionCallback", message));
				
			}catch(JSONException e){
				
				RBUtils.debugLog("RedBitFWProxy::failedTransactionReceiver"+ e.getMessage());
			}
		}
	};
	
	/**
	 * Forwards a completed purchase as "productPurchasedCallback" with the product and transaction
	 * ids from the intent extras. finishTransaction expects that transaction_id back.
	 */
	private BroadcastReceiver productPurchasedReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			try{
				
				JSONObject message= new JSONObject();
				message.put("product_id", intent.getExtras().getString("product_id"));
				message.put("transaction_id", intent.getExtras().getString("transaction_id"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("productPurchasedCallback", message));
				
			}catch(JSONException e){
				
				RBUtils.debugLog("RedBitFWProxy::productPurchasedReceiver"+ e.getMessage());
			}
		}
	};

	/**
	 * Reports the banner's height once it loads. The receiver's own context argument is passed to
	 * the manager here, not the field.
	 */
	private BroadcastReceiver adMobBannerLoadReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				
				JSONObject message= new JSONObject();
				double h= RBAdMobManager.getInstance(context).getBannerHPoints();
				message.put("h", h);
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("bannerLoadCallback", message));
				
			} catch (JSONException e) {
				
				RBUtils.debugLog("RedBitFWProxy::adMobBannerLoadReceiver " + e.getMessage());
				
			}
			
		}
	};
	
	/**
	 * The load event carries no data, so the game gets an empty JSON object.
	 */
	private BroadcastReceiver adMobInterstitialLoadReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			JSONObject message= new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("interstitialLoadCallback", message));
			
		}
	};
	
	
    /***************************************************/
    /*				UNITY ADS RECEIVERS			   	   */  
    /***************************************************/ 
	
    public void finishTransaction(JSONObject params) {
    	
    	try{
    		
    		String transaction_id= params.getString("transaction_id");
    		// A missing "transaction_id" key is logged and nothing is finished.
    		RBIABManager.getInstance(context).finishTransaction(transaction_id);
    		
    	}catch(JSONException e){
    	
    		RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
    	}
    	
    }
    
    public void IAPReady(JSONObject params){
    	
    	((Activity)context).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// checkConsumable runs on the UI thread, posted there from whatever thread called
	        	// IAPReady.
	        	RBIABManager.getInstance(context).checkConsumable();
	        }
	    });
    }
    
    public void trackEvent(JSONObject params){
    	
    	try{
    		
	    	String category= params.getString("category");
	    	String action= params.getString("action");
	    	
	    	// label is optional. With it, the event carries category, action and label; without
	    	// it, only category and action.
	    	if(params.has("label")){
	    		
	    		String label= params.getString("label");

	    		// The tracker comes from the Application, which must be a RedBitApp for this cast
	    		// to succeed.
	    		Tracker t = ((RedBitApp)((Activity)context).getApplication()).getGlobalTracker();
	    		t.send(new HitBuilders.EventBuilder()
	    		.setCategory(category)
	    		.setAction(action)
	    		.setLabel(label)
	    		.build());
	    		
	    	}else{
	    		
	    		
	    		Tracker t = ((RedBitApp)((Activity)context).getApplication()).getGlobalTracker();
	    		t.send(new HitBuilders.EventBuilder()
	    		.setCategory(category)
	    		.setAction(action)
	    		.build());
	    	}
	    	
    	}catch(JSONException e){
    		
    		RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
    	}
    }
    
    public void canShowAds(JSONObject params) {
    	
    	try{
    		
    		String callback= params.getString("callback");
    		
    		JSONObject message= new JSONObject();
    		// Replies {"canShowAds": true|false} under the caller's callback name.
    		message.put("canShowAds",RBUnityAdsManager.getInstance(this.context).canShowAds());
    		Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, message));
    		
    	}catch(JSONException e){
    		
    		RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
    	}
    }
    
    public void showIncentVideo(JSONObject params) {
    	
    	// Unlike most calls here, this is not posted to the UI thread.
    	RBUnityAdsManager.getInstance(this.context).showIncentVideo();
    }

    private BroadcastReceiver unityAdsFetchCompletedReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// Fetch completion carries no data and is forwarded as an empty object.
			JSONObject message= new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsFetchCompletedCallback", message));
		}
	};
	
	private BroadcastReceiver unityAdsFetchFailedReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			JSONObject message= new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsFetchFailedCallback", message));

		}
	};
	
	private BroadcastReceiver unityAdsRewardReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			JSONObject message= new JSONObject();
			try {
				
				// When the intent has no "reward" extra, the reward sent is 50.
				message.put("reward", intent.getFloatExtra("reward", 50f));
				
			} catch (JSONException e) {
				
				RBUtils.debugLog("RedBitFWProxy::unityAdsRewardReceiver"+ e.getMessage());
			}
			// The message is sent even if adding the reward failed. In that case the game receives
			// an empty object.
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsRewardCallback", message));
		}
	};
    
	/*************************************************/
    /*						SHARE        		     */  
    /*************************************************/
	
    public void shareReceiver(JSONObject params){
    	
    	try {
    		
	    	// Both keys must be present, or nothing is shared.
	    	final String message= params.getString("message");
	    	final String title= params.getString("title");
	    	
	    	((Activity)context).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	
	            	RBUtils.shareScreenshot(context, message, title);
	            }
	        });
	    	
		} catch (JSONException e) {
			
			RBUtils.debugLog("RedBitFWProxy::shareReceiver" + e.getMessage());
			e.printStackTrace();
		}
    }
    
    /**
     * Shows a two-step review prompt, gated by SharedPreferences. The prompt appears only if the
     * player never chose Never, the stored next-allowed time has passed, at least an hour has
     * passed since "rb_appExecutionTime", and the current version code is not yet marked as
     * answered. params is unused, so increaseReviewCounterAndShow passes null.
     */
    public void showReviewPopup(JSONObject params){
    	
    	SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this.context);
    	
    	// Set by the Never button in reviewPopup. Once true, this method never shows anything
    	// again.
    	boolean neverShow= settings.getBoolean("rb_never_show_popup", false);
    	
    	if(!neverShow){
    	
	    	// The earliest time the prompt may show again. It defaults to 0, so a fresh install
	    	// passes this check.
	    	long popupTimestamp= settings.getLong("rb_popupTimeStamp", 0L);
	    	
	    	if(System.currentTimeMillis()>= popupTimestamp){
		    	
		    	// The popup waits at least one hour past the stored "rb_appExecutionTime". With no
		    	// stored value the base is 0, so this check passes at once.
		    	long appExecutionTime= settings.getLong("rb_appExecutionTime", 0L)+DateUtils.HOUR_IN_MILLIS;
		    	
		    	if(System.currentTimeMillis()>= appExecutionTime){
		    		
		    		// Stays 0 if the package lookup fails. All versions then share the key
		    		// "rb_popup_version_0".
		    		int currentVersionCode= 0;
		    		try {
		    		    PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
		    		    currentVersionCode = pInfo.versionCode;
		    		} catch (PackageManager.NameNotFoundException e1) {
		    		    e1.printStackTrace();
		    		    
		    		}
		    		
		    		// Becomes true for a version code once the player reviews or answers the
		    		// feedback dialog. After that, each later call for that version stops here.
		    		boolean isNewVersion= settings.getBoolean("rb_popup_version_"+Integer.toString(currentVersionCode), false);
			    	
		    		if(!isNewVersion){
			    	
				    	// The reply wording depends on whether a review was left before. With
				    	// none, the first pair of strings is used; otherwise the second.
				    	boolean hasReviewLeft= settings.getBoolean("rb_review_leaved", false);
				    	
				    	boolean messageVer2;
				    	if(!hasReviewLeft){
				    		messageVer2= true;
				    	}else{
				    		messageVer2= false;
				    	}
			    		
			    		// This copy is final so the dialog's anonymous listeners can capture it.
			    		final int fCurrentVersionCode= currentVersionCode;
			    		
			    		// The game may ask from its own thread: the dialog is built on the UI thread.
			    		((Activity)context).runOnUiThread(new Runnable() {
			    			public void run() {
			    		new AlertDialog.Builder(context)
			            .setTitle(R.string.like_popup_title)
			            .setMessage(R.string.like_popup_message)
			            .setPositiveButton(R.string.show_yes, new DialogInterface.OnClickListener() {
	
			                public void onClick(DialogInterface dialog, int which) {
			                	// Yes leads to the review dialog, with wording chosen by
			                	// messageVer2.
			                	if(messageVer2){
			                		
			                		reviewPopup(context.getString(R.string.review_popup_title_1),context.getString(R.string.review_popup_message_1), fCurrentVersionCode);
			                		
			                	}else{
			                		
			                		reviewPopup(context.getString(R.string.review_popup_title_2),context.getString(R.string.review_popup_message_2), fCurrentVersionCode);
			                	}
			                }
			             })
			            .setNegativeButton(R.string.show_no, new DialogInterface.OnClickListener() {
	
			                public void onClick(DialogInterface dialog, int which) {
			                	// No leads to the feedback dialog.
			                	feedbackPopup(fCurrentVersionCode);
			                }
			             })
			            .setIcon(android.R.drawable.ic_dialog_info)
			            .show();
			    			}
			    		});
			    	}
		    	}
	    	}
    	}
    }
    
    /**
     * Second step after the player says they like the game, run from a click listener on the UI
     * thread. Each button writes to SharedPreferences with commit, and versionCode names the
     * per-version flag.
     */
    private void reviewPopup(String title, String message, final int versionCode){
    	
    	new AlertDialog.Builder(this.context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                // Marks this version as answered, so showReviewPopup skips it from now on.
                editor.putBoolean("rb_popup_version_"+Integer.toString(versionCode), true);
                
                // The popup is held back for one day from now.
                long popupTimestamp= System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS;
                editor.putLong("rb_popupTimeStamp", popupTimestamp);
                
                // Switches future prompts to the second wording pair in showReviewPopup.
                editor.putBoolean("rb_review_leaved", true);
                editor.commit();
                
                // to market!
                
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                // Opens the app's page through the market: URI scheme.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                	
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                	
                    // If no activity handles the market: scheme, the same page opens as a web URL
                    // instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + context.getPackageName())));
                }
            }
        })
        .setNeutralButton(R.string.show_later, new DialogInterface.OnClickListener() {

            // Later only postpones the prompt by a day. It marks no version and sets no never
            // flag.
            public void onClick(DialogInterface dialog, int which) {
            	
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                
                long popupTimestamp= System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS;
                editor.putLong("rb_popupTimeStamp", popupTimestamp);
                editor.commit();
               	
            }
        })
        .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {

            // Never sets the flag that showReviewPopup checks first, turning the prompt off on
            // every later call.
            public void onClick(DialogInterface dialog, int which) {
            	
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rb_never_show_popup", true);
                editor.commit();
            }
         })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();
    }
    
    /**
     * Second step after the player says they don't like the game. Both buttons mark this version
     * as answered and push the prompt back by a day.
     */
    private void feedbackPopup(final int versionCode){
    	
    	new AlertDialog.Builder(this.context)
    	.setTitle(R.string.feedback_popup_title)
        .setMessage(R.string.feedback_popup_message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rb_popup_version_"+Integer.toString(versionCode), true);
                long popupTimestamp= System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS;
                editor.putLong("rb_popupTimeStamp", popupTimestamp);
                editor.commit();
                
                // Builds a mailto: intent with a subject and body from string resources. The
                // chooser below lets the player pick a mail app.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.fromParts("mailto","support@studio.example", null));
            	String object;
            	object= context.getString(R.string.email_object)+"Galaxy Wars Multiplayer";
            	
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, object);
            	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.email_text));
            	
                // NEW_TASK lets the chooser start even if the stored context is not an activity.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	
            	// If no activity can handle the chooser, a contact web page opens instead.
            	try {
            		context.startActivity(Intent.createChooser(emailIntent, "Send Email")); 
            	} catch (ActivityNotFoundException e) {
            		
            		context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.studio.example/contact-us")));
                }
            }
         })
        .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {

            // Unlike Never in reviewPopup, this does not set "rb_never_show_popup". It only
            // retires the prompt for this version and delays it by a day.
            public void onClick(DialogInterface dialog, int which) {
            	
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rb_popup_version_"+Integer.toString(versionCode), true);
                long popupTimestamp= System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS;
                editor.putLong("rb_popupTimeStamp", popupTimestamp);
                editor.commit();
            	
            }
         })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();
    	
    }
    
    /**
     * Counts calls in "rb_feedbackCounter" and tries the review prompt from the twentieth call on.
     */
    public void increaseReviewCounterAndShow(JSONObject params){
    	
    	boolean canShow= false;
    	
    	try {
			// A missing or non-boolean "canShow" leaves canShow false, so the count still grows
			// but nothing is shown.
			canShow= params.getBoolean("canShow");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this.context);
    	
    	int counter= settings.getInt("rb_feedbackCounter", 0);
    	counter++;
    	
    	// Example: a stored 19 becomes 20. With canShow true, showReviewPopup runs and 0 is
    	// stored. With canShow false, 20 is stored, and the next call with canShow true tries
    	// again.
    	if(counter>=20){
    		
    		if(canShow){
    			
    			this.showReviewPopup(null);
        		// The counter resets even when showReviewPopup's own checks keep the dialog
        		// hidden.
        		counter= 0;
    		}
    	}
    	
    	// The updated count is written back on every call, whether or not the prompt was tried.
    	SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rb_feedbackCounter", counter);
        editor.commit();
    	
    }
    
    // The app buttons' views are only touched on the UI thread, whichever thread the game asks from.
    public void showAppButtons(JSONObject params){
    	
    	((Activity)context).runOnUiThread(new Runnable() {
    		public void run() {
    	// The buttons stay hidden while the splash is on screen.
    	if(!((RedBitCocosActivity)context).isSplashOnScreen())
    		RBUtils.RBAppButtons.showButtons();
    		}
    	});
    }
    
    public void hideAppButtons(JSONObject params){
    	
    	((Activity)context).runOnUiThread(new Runnable() {
    		public void run() {
    	RBUtils.RBAppButtons.hideButtons();
    		}
    	});
    	
    }
    
    public void updateButtonsPositions(JSONObject params){
    	
    	((Activity)context).runOnUiThread(new Runnable() {
    		public void run() {
    	// The new positions are worked out from the current context on the UI thread.
    	RBUtils.RBAppButtons.updatePositions(context);
    		}
    	});
    }
    
    /**
     * Carries a callback name and its JSON message to the game. Callers post it through
     * Cocos2dxHelper.runOnGLThread, so run executes on the GL thread.
     */
    private class CocosRunnable implements Runnable{
    	
    	private JSONObject params;
    	private String callback;
    	
    	public CocosRunnable(String callback, JSONObject params){
    		
    		this.params= params;
    		this.callback= callback;
    	}
    	
		@Override
		public void run() {
			
			// The callback name picks the game-side handler, and params is the message it
			// receives.
			AndroidNDKHelper.SendMessageWithParameters(callback, params);		
		}
    	
    }
    
    public boolean checkInstalledApp(String packageName){
    	
    	// The lookup is handed to RBUtils with the current context.
    	return RBUtils.checkInstalledApp(this.context, packageName);
    }
    
    /**
     * Asks Play Games for the signed-in player's all-time public score on the given leaderboard.
     * The result arrives later in the callback below.
     */
    public void retrieveLocalPlayerScore(final String leaderboardId){
    	
        RBUtils.debugLog("Getting my score for leaderboard " + leaderboardId);
        
        RedBitCocosGameActivity activity = (RedBitCocosGameActivity)this.context;
        
        // The cast assumes the current context is a RedBitCocosGameActivity whose getApiClient
        // supplies the client.
        PendingResult<Leaderboards.LoadPlayerScoreResult> score = Games.Leaderboards.
        		loadCurrentPlayerLeaderboardScore(activity.getApiClient(), 
        				leaderboardId, // leaderboard id
        				LeaderboardVariant.TIME_SPAN_ALL_TIME, // timespan
        				LeaderboardVariant.COLLECTION_PUBLIC);
        
        score.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
        	
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                    
                        // get the score object if it is valid
                        LeaderboardScore score = scoreResult.getScore();
                        
                        // When the player has no score, nothing is broadcast, so the game gets no
                        // "didGetMyScore" reply for this request.
                        if (score != null) {
                        
                        	RBUtils.debugLog("My score retrieved: " + score.getRawScore());
                        	
                            // A local broadcast routes the result to
                            // localPlayerScoreRetrievedReceiver, which forwards it to the game.
                            // Messages from here always have status true.
                            Intent intent= new Intent(localPlayerScoreRetrieved);
                            intent.putExtra("status", true);
                            intent.putExtra("score", score.getRawScore());
                            intent.putExtra("leaderboardId", leaderboardId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent); 
                        }
                    }

                });

    }
    
    /**
     * Forwards the broadcast score to the game as "didGetMyScore" with status, score and
     * leaderboardId. Missing extras become false and 0.
     */
    private BroadcastReceiver localPlayerScoreRetrievedReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			RBUtils.debugLog("Local player score retrieved: " + intent.getLongExtra("score",0));

			JSONObject message= new JSONObject();
			try{
				
				message.put("status", intent.getBooleanExtra("status", false));
				message.put("score", intent.getLongExtra("score", 0));
                message.put("leaderboardId", intent.getStringExtra("leaderboardId"));
				
			}catch(JSONException e){
				
				RBUtils.debugLog("RedBitFWProxy::localPlayerScoreRetrievedReceiver"+ e.getMessage());
			}
			// Sent even if building the message failed partway, in which case the game gets
			// whatever fields were added.
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didGetMyScore", message));
		}
	};

    /**
     * Starts one asynchronous query per configured leaderboard. The cached lists fill in as the
     * results arrive, in no fixed order.
     */
    public void retrieveFriendsScores(){
        
        //get scores for each leaderboard
    	
        for (int i=0;i<RBAppConstants.kLeaderboardsIDAndroid.length;i++){
        
        	retrieveLeaderboardFriendsScores(RBAppConstants.kLeaderboardsIDAndroid[i]);
        }
        
    }
    
    /**
     * Caches the friends' scores for one leaderboard in the scores map. The query asks for up to
     * 25 entries.
     */
    public void retrieveLeaderboardFriendsScores(final String leaderboard){
        
        RedBitCocosGameActivity activity = (RedBitCocosGameActivity)this.context;
        
        // This queries the all-time social leaderboard (the player's friends) and keeps one
        // Bundle (name, score) per score.
        Games.Leaderboards.loadTopScores(activity.getApiClient(), leaderboard,
        		LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL, 25)
        		.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
        	
                    @Override
                    public void onResult(Leaderboards.LoadScoresResult scoresResult) {
                    
                        // A fresh list for each result replaces, rather than merges with, anything
                        // cached before.
                        ArrayList<Bundle> leaderboardScores = new ArrayList<Bundle>();
                        LeaderboardScoreBuffer buffer = scoresResult.getScores();
                        // Name and raw score are copied into Bundles because the score objects
                        // belong to the buffer, which is released right after the loop.
                        for (LeaderboardScore score : buffer) {
                        	Bundle b = new Bundle();
                        	b.putString("name", score.getScoreHolderDisplayName());
                        	b.putLong("score", score.getRawScore());
                        	leaderboardScores.add(b);
                        }
                        buffer.release();
                        // The key is the Android leaderboard id, the same key
                        // getFriendsScoreAndNamesReceiver looks up.
                        scores.put(leaderboard, leaderboardScores);
                    }
                });
    }
    
}
