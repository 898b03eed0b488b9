/*
 * Helpers for an Android game host: checks whether an app is installed, shortens package names,
 * writes files atomically, fires share, alert and browser intents, sends Google Analytics events,
 * and XOR-and-Base64 encodes strings. Four AsyncTask classes each fetch JSON from the server on a
 * background thread in doInBackground. onPostExecute then acts on the UI thread: it shows a promo
 * dialog, adds cross-promotion icon buttons, stores interstitial settings, or overlays a
 * full-screen interstitial image. Request throttling uses second-based timestamps in the default
 * SharedPreferences, while button positions and interstitial settings live in Cocos2dxPrefsFile.
 * The tasks cast the Context they are given to Activity or RedBitCocosActivity, so they must be
 * executed with the host activity.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBUtils {

	/**
	 * Reports whether a package is installed by asking PackageManager for its info. The result
	 * depends only on whether the lookup throws NameNotFoundException, so the GET_ACTIVITIES flag
	 * only widens the info that is discarded.
	 */
	public static boolean checkInstalledApp(Context ctx, String package_name) {
		PackageManager pm = ctx.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(package_name,PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch(PackageManager.NameNotFoundException e){
			app_installed = false;
		}
		return app_installed;
	}
	
	// Logging is disabled
	public static void debugLog(String text) {
    }

    /**
     * Drops the first two dot-separated segments and joins the rest with no separator, e.g.
     * "com.example.puzzle.game" gives "puzzlegame". A name with fewer than three segments, such as
     * "com.game", is returned unchanged.
     */
    public static String formatPackageName(String p_name) {
        String[] segments = p_name.split("\\.");
        if (segments.length >= 3) {
            StringBuilder shortName = new StringBuilder();
            for (int i=2; i<segments.length; i++) {
                shortName.append(segments[i]);
            }
            p_name = shortName.toString();
        }

        return p_name;
    }
	
	/**
	 * AtomicFile writes to a separate file and only replaces dest_path in finishWrite, so readers
	 * see either the old or the new content whole. Returns true only when finishWrite was reached.
	 * The text is encoded with the platform default charset.
	 */
	public static boolean safeWriteToFile(Context ctx, String text, String dest_path) {
		debugLog("safeWriteToFile: "+dest_path+" - text: "+text);
    	   AtomicFile atomic_file = new AtomicFile(new File(dest_path));
    	   FileOutputStream fos = null;
    	   boolean result = false;

    	   try {
    		   fos = atomic_file.startWrite();
    		   fos.write(text.getBytes());                       
    		   atomic_file.finishWrite(fos);
    		   result = true;
    	   } catch(IOException e) {
    		   // failWrite discards the partial new file and leaves any previous content at
    		   // dest_path in place.
    		   atomic_file.failWrite(fos);
    		   debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: "+e.getMessage());
    	   } catch (Exception e) {
    		   atomic_file.failWrite(fos);
    		   debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: "+e.getMessage());
    		   debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: "+e.getMessage());
    	   }
    	   
    	   return result;

	}
	
	/**
	 * Shares files/exports/screenshot.png from internal storage through a FileProvider content
	 * URI. If that file is absent, only the subject and text are sent.
	 */
	public static void shareScreenshot(Context ctx, String share_text, String share_subject) {
		    File imagePath = new File(ctx.getFilesDir(), "exports");
		    File newFile = new File(imagePath, "screenshot.png");

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);

			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, share_subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, share_text);
			if (newFile.exists()) {
				// The authority is the package name plus ".fileprovider" and must match a provider
				// declared by the app, or getUriForFile throws.
				sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, ctx.getPackageName()+".fileprovider", newFile));
			}

            ctx.startActivity(Intent.createChooser(sharingIntent, "Share your score with"));

	}
	
	// The game may ask from its own thread: the dialog is built on the UI thread.
	public static void displayAlert(final Context ctx, final String title, final String text) {
		((Activity)ctx).runOnUiThread(new Runnable() {
			// Runs on the UI thread because dialogs can only be built and shown there.
			public void run() {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	    bld.setTitle(title);
	    bld.setMessage(text);
	    // A null listener makes the button simply dismiss the dialog.
	    bld.setNeutralButton("OK", null);    
	    bld.create().show();
			}
		});
	}
	
	public static void openUrl(Context ctx, String url) {		    				
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // FLAG_ACTIVITY_NEW_TASK lets the browser intent start from a non-activity Context.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    ctx.startActivity(intent);
	}
	
	/**
	 * Sends one analytics event through a tracker created on each call. The action reads "From
	 * <app name> to <destination>", where an empty dest becomes "More Games" and any other value
	 * is shortened by formatPackageName.
	 */
	public static void trackCrossPromotion(Context ctx, String cat, String dest) {
	    Tracker mTracker = GoogleAnalytics.getInstance(ctx).newTracker("UA-XXXXXXXX-X");
	    mTracker.setScreenName("Home Screen");
	    String destination = "More Games";
	    if (!dest.isEmpty()) {
	    	destination = RBUtils.formatPackageName(dest);
	    }
	    mTracker.send(new HitBuilders.EventBuilder()
	    .setCategory(cat)
	    .setAction("From "+ ctx.getResources().getString(R.string.app_name) +" to "+destination)
	    .setLabel("")
	    .build());
		
	}
	
	public static String XOREncode(String s, String key) {
		// XORs the string's default-charset bytes with the key and Base64-encodes the result so it
		// stays printable. XORDecode undoes this with the same key, because XOR with the same byte
		// restores the original.
		return base64Encode(xorWithKey(s.getBytes(), key.getBytes()));
	}
	
	public static String XORDecode(String s, String key) {
		return new String(xorWithKey(base64Decode(s), key.getBytes()));
	}
	
	// XORs every byte with the key, repeating the key as needed
	private static byte[] xorWithKey(byte[] data, byte[] key) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key index wraps with the modulo: with a 3-byte key, data byte 4 uses key[1]. An
			// empty key makes the modulo divide by zero and throw ArithmeticException.
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}
	
	private static byte[] base64Decode(String s) {
		return Base64.decodeBase64(s);
	}
	
	private static String base64Encode(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}
	
	/**
	 * Asks the server whether a promo popup is active, at most once per 300 seconds. The request
	 * runs in the background and the dialog is shown from onPostExecute.
	 */
	public static class PopupCheckTask extends AsyncTask<Context, Void, JSONObject> {
		
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes writes from the
         * background step visible to the UI-thread step.
         */
        Context context;

		protected JSONObject doInBackground(Context... contexts) {
			
			this.context = contexts[0];
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

			// Timestamps are seconds since the epoch. A missing key reads as 0, meaning the task
			// has never run.
			long last_internal_click = settings.getLong("rb_lastInternalPopupRequestDate", 0);
			long now = System.currentTimeMillis() / 1000;
			int realInterval = 300;
			
			// On the very first run the time is only recorded and nothing is requested. The first
			// real check therefore comes on a later run more than 300 s after.
			if (last_internal_click == 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("rb_lastInternalPopupRequestDate", now);
				editor.commit();
				
				return null;
			}
			else
			{
				// E.g. last = 1000 and now = 1250 gives 250 ≤ 300, so no request is made. At now =
				// 1301 the gap is 301 and the request proceeds.
				if ((now - last_internal_click) <= realInterval) {
					return null;
				}
			}
			
			// If the version lookup fails, an empty v parameter is sent.
			String current_version = "";
			try {
				current_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			}
			catch (android.content.pm.PackageManager.NameNotFoundException e) {
			}
									
			String url = "https://cloud.gamestudio.example/product/checkver.php?os=AND&n=GLXMTP&v="+current_version;
			JSONObject json = null;
			
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);

				HttpEntity entity = response.getEntity();
				InputStreamReader isr = new InputStreamReader(entity.getContent());
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder stringBuilder = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// Lines are joined without separators. This is harmless for JSON, where
					// newlines are only whitespace.
					stringBuilder.append(line);
				}
				
				String JSONResp = new String(stringBuilder.toString());		
				json = new JSONObject(JSONResp);
			}
			catch(Exception e) {
				
			}
			finally {
				// Runs on every path and releases the client's connections.
				client.getConnectionManager().shutdown();
			}
		 return json;
		}
    
	    protected void onPostExecute(JSONObject json) {

	    	 if (json != null) {
	    		 ((RedBitCocosActivity)context).setPopupDisplayed(true);

				try {
					String status = json.getString("status");
					if (status.equals("OK")) {
						JSONObject data = json.getJSONObject("data");
						String app_status = data.getString("STATUS");
						// A popup is considered only when the top-level status is "OK" and
						// data.STATUS is "1".
						if (app_status.equals("1")) {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
							String last_popup_id = settings.getString("lastPopupDate", "");
							String current_popup_id = data.getString("DATA");
							String single_delivery = data.getString("ONETIME");
							String ok = data.getString("OK");
							String cancel = data.getString("CANCEL");
							// DELAY is in seconds, e.g. "1.5" later becomes 1500 ms. A non-numeric
							// value throws NumberFormatException, which the generic catch below
							// absorbs.
							float delay = Float.parseFloat(data.getString("DELAY"));
							String title = data.getString("TITLE");
							String text = data.getString("TXT");
							String url = data.getString("URL");
	
							boolean trigger_popup = false;
	
							// If ONETIME is not "1", the popup shows on every eligible check. If
							// it is "1", it shows only when DATA differs from the id stored in
							// lastPopupDate, so each popup id appears once.
							if (!single_delivery.equals("1")) {
								trigger_popup = true;
	
							} else {
								if (single_delivery.equals("1") && !last_popup_id.equals(current_popup_id)) {
									trigger_popup = true;
								}
							}
							
							if (trigger_popup) {
								if (delay > 0) {
									// The Handler is created in onPostExecute, so it binds to the
									// main looper and the delayed dialog is built on the UI
									// thread.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										public void run() {
											AlertDialog.Builder bld = new AlertDialog.Builder(context);
										    bld.setTitle(title);
										    bld.setMessage(text);
										    // OK "1" adds a button that opens URL in a new task,
										    // and CANCEL "1" adds a plain dismiss button. With
										    // neither, the dialog has no buttons.
										    if (ok.equals("1")) {
										    	bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										            @Override
										            public void onClick(DialogInterface dialog, int which) {     
										            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										            	context.startActivity(intent);
										            }
										        });
										    }
										    if (cancel.equals("1")) {
										    	 bld.setNegativeButton("CANCEL", null);
										    } 
										    bld.create().show();
										}
									}, ((long)(delay * 1000)));

								}
								else
								{
									AlertDialog.Builder bld = new AlertDialog.Builder(this.context);
								    bld.setTitle(title);
								    bld.setMessage(text);
								    if (ok.equals("1")) {
								    	 bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								            @Override
								            public void onClick(DialogInterface dialog, int which) {
								            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								            	context.startActivity(intent);
								            }
								        });
								    }
								    if (cancel.equals("1")) {
								    	 bld.setNegativeButton("CANCEL", null);
								    } 
								    
								    bld.create().show();		   	
	
								}
								
								// Recorded as soon as the popup is triggered, so with a delay the
								// id and time are saved before the dialog appears. The 300 s
								// window also restarts only here.
								long now = System.currentTimeMillis() / 1000;
	
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("lastPopupDate", current_popup_id);
								editor.putLong("rb_lastInternalPopupRequestDate", now);
						        editor.commit();
							}	
						}
				}
			} catch (JSONException e) {
				RBUtils.debugLog("RBUtils::onPostExecute PopupCheckTask: "+e.getMessage());
			} catch (Exception e) {
				RBUtils.debugLog("RBUtils::onPostExecute PopupCheckTask: "+e.getMessage());
			}
	     }
	   }
	}
	
	/**
	 * Fetches a list of promoted apps, drops those already installed, and pins at most two icon
	 * buttons over the activity's content view.
	 */
	public static class RBAppButtons extends AsyncTask<Context, Void, ArrayList<?>> {
		Context context;
		
		// Raccogli i button View
		private static ArrayList<ImageView> buttonList;

		public static void hideButtons() {
			Iterator<ImageView> i = buttonList.iterator();
		    while (i.hasNext()) {
		       ImageView el = i.next();
		       // GONE also removes the views from layout, not just from sight.
		       el.setVisibility(View.GONE);
		    }
		}
				
		public static void showButtons() {
			Iterator<ImageView> i = buttonList.iterator();
		    while (i.hasNext()) {
		       ImageView el = i.next();
		       el.setVisibility(View.VISIBLE);
		    }

		}
		
		protected ArrayList<AppButton> doInBackground(Context... contexts) {
						
			this.context = contexts[0];
			
			// Reset before fetching, so only views added by this run are tracked.
			buttonList = new ArrayList<ImageView>();
			
	        String current_version = "";
			try {
				current_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			}
			catch (final PackageManager.NameNotFoundException e) {}
			
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			
			// The request carries app version, language code, ISO3 country and screen pixel size,
			// letting the server choose buttons for this device.
			String url_buttons = "https://cloud.gamestudio.example/product/generic/app_buttons.php?os=AND&c=GLXMTP&v="+current_version+"&l="+Locale.getDefault().getLanguage()+"&sdk_ver=1.1.2&country="+Locale.getDefault().getISO3Country()+"&w="+metrics.widthPixels+"&h="+metrics.heightPixels;
			
			// One AppButton per item of the answer's data; null on any failure, so none shows.
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(new HttpGet(url_buttons));
				JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
				if (!json.getString("status").equals("OK")) {
					return null;
				}
				JSONArray data = json.getJSONArray("data");
				ArrayList<AppButton> buttons = new ArrayList<AppButton>();
				for (int k = 0; k < data.length(); k++) {
					// Each AppButton constructor also downloads its icon, which is why
					// construction happens here off the UI thread.
					buttons.add(new AppButton(data.getJSONObject(k)));
				}
				return buttons;
			}
			catch (Exception e) {
				RBUtils.debugLog("RBUtils::RBAppButtons.doInBackground "+e.getMessage());
				return null;
			}
		}
		
		/** Moves the buttons on screen to the positions now stored in Cocos2dxPrefsFile. */
		public static void updatePositions(Context context) {
			for (int k = 0; k < buttonList.size(); k++) {
				// Index k is the same position passed to inflateImage, so each button keeps its
				// slot when stored coordinates change.
				buttonList.get(k).setLayoutParams(buttonLayoutParams(context, k));
			}
		}
		
	    protected void onPostExecute(ArrayList<?> appList) {
	    	
	    	 // A null list means a failed request or a non-OK status, so no buttons appear.
	    	 if (appList != null) {
		    	// REMOVE INSTALLED APPS
		    	ArrayList<AppButton> list = new ArrayList<AppButton>();
		    	Iterator<?> i = appList.iterator();
		    	while (i.hasNext()) {
			       AppButton el = (AppButton)i.next();
			       // Promoting an app the user already has is skipped by checking its
			       // package_name.
			       if (!checkInstalledApp(this.context, el.map.get("package_name"))) {
			    	   list.add(el);
			       }
		    	}
		    	// MAX 2
		    	
		    	int stop_point = 2;
		    	if (list.size() < 2) {
		    		stop_point = list.size();
		    	}
		    	
		    	// Controlla se è attivo il cocos splash
		    	boolean is_cocos_splash = ((RedBitCocosActivity)context).isSplashOnScreen();
		    	
		    	// While the host reports its splash on screen, this run adds no buttons at all.
		    	if (!is_cocos_splash) {
			    	for(int k=0;k<stop_point;k++) {
	                    inflateImage(list.get(k), k);
			       }
		    	}

	    	 }
	     
	   }
		
		// Where the button at this position goes, from the positions stored in Cocos2dxPrefsFile.
		private static FrameLayout.LayoutParams buttonLayoutParams (Context context, int position) {
						
	    	// Requires the host activity for its screen size getters.
	    	RedBitCocosActivity red_bit_host = (RedBitCocosActivity)context;    
	    	
			SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

	    	// Stored values are floats written by the game. Without them, defaults derived from
	    	// screen width and height apply.
	    	int top = (int)settings.getFloat("rb_appButtonsPositionY", red_bit_host.getScreenWidth()/5);
	    	int left = (int)settings.getFloat("rb_appButtonsPositionX", red_bit_host.getScreenWidth()/25);
	    	int tot_height = (int)settings.getFloat("rb_visibleScreenHeight", red_bit_host.getScreenHeight());
	    	int tot_width = (int)settings.getFloat("rb_visibleScreenWidth", red_bit_host.getScreenWidth());

	    	int padd = red_bit_host.getScreenWidth()/40;

	    	int width = red_bit_host.getScreenWidth()/9;
	        FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(width, width, Gravity.NO_GRAVITY);	        	        		
	        	        	        
	        // Assuming no stored values on a 1080×1920 screen: top = 216, left = 43, width = 120,
	        // padd = 27. Then icon_y = 1920·(1920−216)/1920 − 60 = 1644, so the stored Y counts up
	        // from the bottom, and icon_x = 1080·43/1080 − 60 = −17.
	        final float icon_y = (red_bit_host.getScreenHeight()*(tot_height-top)/tot_height)-(width/2);
	        final float icon_x = (red_bit_host.getScreenWidth()*left/tot_width)-(width/2);
	        
	        if (position == 0) {
		        framelayout_params.setMargins((int)icon_x, (int)icon_y, 0, 0);
	        } else {
		        // Later buttons step right by one icon width plus padding from the unscaled left
		        // value: in the example, position 1 gets a left margin of 120 + 43 + 27 = 190.
		        framelayout_params.setMargins((width*position)+left+((padd)*position), (int)icon_y, 0, 0);
	        }
	        return framelayout_params;
		}
		
		private void inflateImage (AppButton button, int position) {
						
			// android.R.id.content is the activity's root FrameLayout, so margins act as absolute
			// offsets from its top-left corner.
			FrameLayout layout =  (FrameLayout)((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
	    	ImageView iconButton = new ImageView(context);
	    	iconButton.setLayoutParams(buttonLayoutParams(context, position));
	        
	    	// icon is null if its download failed, in which case the view shows no image.
	    	iconButton.setImageBitmap(button.icon);
		    iconButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

		    // onSingleTapConfirmed fires only once a double tap is ruled out, so a quick double
		    // tap does not open the store twice.
		    final GestureDetector gestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener()
	        {
	            @Override
	            public boolean onSingleTapConfirmed(MotionEvent e)
	            {
	            	// The analytics destination is the shortened package name when one exists, and
	            	// otherwise the store link.
	            	String trackDestination = button.map.get("link_store");
	            	if (!button.map.get("package_name").isEmpty()) {
	            		trackDestination = RBUtils.formatPackageName(button.map.get("package_name"));
	            	}
	        	    RBUtils.trackCrossPromotion(context, "App Buttons", trackDestination);

	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.map.get("link_store")));
	            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	context.startActivity(intent);

	                return true;
	            }
	        });
		    
		    iconButton.setOnTouchListener(new OnTouchListener()
	        {
	            @Override
	            public boolean onTouch( final View v, final MotionEvent event )
	            {
	            	gestureDetector.onTouchEvent( event );
	                // Returning true claims the whole touch sequence, so the detector also
	                // receives the later events it needs to recognise a tap.
	                return true;
	            }
	        });
		    
		    layout.addView(iconButton);
		    // Keeps the icon above views already in the content layout, such as the game surface.
		    iconButton.bringToFront();

	        // Registered here so hideButtons, showButtons and updatePositions reach this view.
	        buttonList.add(iconButton);

	    }
		
	    private Bitmap loadRemoteImage(String url) throws ClientProtocolException, IOException {
	        HttpClient httpClient = new DefaultHttpClient();	   
	        HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			final HttpEntity entity = response.getEntity();
			
		    // BufferedHttpEntity reads the whole body into memory before decoding. decodeStream
		    // returns null if the bytes are not an image.
		    BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
		    
		    InputStream input = b_entity.getContent();
		    Bitmap image = BitmapFactory.decodeStream(input); 
		    
		    return image;
	    }
	    
		/**
		 * A non-static inner class so its constructor can call the enclosing task's
		 * loadRemoteImage. Building one blocks on the network.
		 */
		class AppButton {
		    public HashMap<String, String> map = new HashMap<String, String>();
		    public Bitmap icon;
		    
		    public AppButton(JSONObject json_item) {
				// recupera i dati dal json_item

		    	try {
		    		// A missing key throws and stops the copying there: keys already read stay in
		    		// map and later ones are absent.
		    		map.put("package_name", json_item.getString("package_name"));
		    		map.put("link_icona", json_item.getString("link_icona"));
		    		map.put("link_store", json_item.getString("link_store"));
		    		map.put("ifa_key", json_item.getString("ifa_key"));
				} catch (JSONException e) {
					RBUtils.debugLog("RBUtils::AppButton "+e.getMessage());
				}
		    	   
		    	try {
		    		icon = loadRemoteImage(map.get("link_icona"));
		    	} catch (ClientProtocolException e) {
					RBUtils.debugLog("RBUtils::AppButton "+e.getMessage());
				} catch (IOException e) {
					RBUtils.debugLog("RBUtils::AppButton "+e.getMessage());
				}
		    }  
		    
		}
	}
	
	/**
	 * Makes sure interstitial settings exist in Cocos2dxPrefsFile, then replaces them with values
	 * from the server when it answers OK.
	 */
	public static class RBRemoteConfigTask extends AsyncTask<Context, Void, JSONObject> {
		private Context context;
		
		protected JSONObject doInBackground(Context... contexts) {
			this.context = contexts[0];
    		SharedPreferences settings = this.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

			// A missing key reads as 0, which triggers the defaults below.
			float interstitial_delay = settings.getFloat("rb_interstitialDelay", 0);
			float interstitial_frequency = settings.getFloat("rb_interstitialFrequency", 0);

			// If either stored value is 0 or missing, defaults of 0.5 and 5 are written. The values
			// live in Cocos2dxPrefsFile, where RBAdMobManager and the game's UserDefault read them.
			if (interstitial_delay == 0 || interstitial_frequency == 0) {
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putFloat("rb_interstitialDelay", 0.5f);
	            editor.putFloat("rb_interstitialFrequency", 5f);
	            editor.commit();
			}
	        
	        String language = Locale.getDefault().getLanguage();
	        String locale = Locale.getDefault().getISO3Country();
	        
	        String current_version = "";
			try {
				current_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			}
			catch (final PackageManager.NameNotFoundException e) {}		
			
			WindowManager w = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			Display d = w.getDefaultDisplay();
			d.getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// Sends the same app, locale and screen details as the other requests, with os in
			// lower case here.
			String url_internal = "https://cloud.gamestudio.example/product/generic/remote_config.php?"+
	                                    "os=and&" +
	                                    "c=GLXMTP&" +
	                                    "v="+current_version+"&" +
	                                    "l="+language+"&" +
	                                    "sdk_ver=1.1.2&" +
	                                    "country="+locale+"&" +
	                                    "w="+width+"&" +
	                                    "h="+height;
	        JSONObject json = null;
	        
	        // Any failure while fetching or parsing leaves json null, so the defaults written
	        // above stay in effect.
	        HttpClient client = new DefaultHttpClient();
	        try {
	                HttpGet request = new HttpGet(url_internal);
	                HttpResponse response = client.execute(request);
	                
	                HttpEntity entity_internal = response.getEntity();
	                InputStreamReader isr = new InputStreamReader(entity_internal.getContent());
	                BufferedReader reader = new BufferedReader(isr);
	                StringBuilder stringBuilder = new StringBuilder();
	                
	                String line = null;
	                while ((line = reader.readLine()) != null)
	                {
	                    stringBuilder.append(line);
	                }

	                String JSONResp = new String(stringBuilder.toString());
	                json = new JSONObject(JSONResp);

	        }
	        catch(Exception e) {

	        }
	        finally {
	                client.getConnectionManager().shutdown();
	        }

			return json;
		}
		
		protected void onPostExecute(JSONObject json) {

	        try {
	                if (json != null) {
	                        String status = json.getString("status");
	                        if (status.equals("OK")) {
	                                // getDouble also accepts numeric strings. A missing key throws
	                                // JSONException, which is logged and leaves the stored values
	                                // unchanged.
	                                float interstitial_delay = (float) json.getDouble("interstitial_delay");
	                                float interstitial_frequency = (float) json.getDouble("interstitial_frequency");

	                        		SharedPreferences settings = this.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	                                SharedPreferences.Editor editor = settings.edit();
	                                editor.putFloat("rb_interstitialDelay", interstitial_delay);
	                                editor.putFloat("rb_interstitialFrequency", interstitial_frequency);
	                        		editor.commit();
	
	                                return;
	                        }
	                }
	        }
	        catch (JSONException e) {
	                RBUtils.debugLog("RBUtils::RBRemoteConfigTask.onPostExecute " + e.getMessage());
	        }

		}
	}
	
	/**
	 * Fetches an internal interstitial description and its image in the background, then overlays
	 * the image full screen. A close button appears after a server-set delay.
	 */
	public static class InternalInterstitialTask extends AsyncTask<Context, Void, JSONObject> {
		
        Context context;
        
        /**
         * Written by loadRemoteImage on the background thread and read in onPostExecute. It stays
         * null if no image was loaded.
         */
        private Bitmap image;

        protected JSONObject doInBackground(Context... contexts) {
			
			this.context = contexts[0];
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

			long last_internal_interstitial = settings.getLong("rb_lastInternalInterstitialRequestDate", 0);
			long now = System.currentTimeMillis() / 1000;
			
			// Requests closer together than 10 seconds reuse the cached data instead of asking the
			// server.
			int realInterval = 10;
			
			JSONObject final_json = null;
			
			// On the first run the time is recorded but, unlike PopupCheckTask, the method still
			// falls through. final_json stays null, so nothing is shown.
			if (last_internal_interstitial == 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("rb_lastInternalInterstitialRequestDate", now);
				editor.commit();
			}
			else
			{
				// Within the window, the cached data is reused and its image is downloaded again.
				// If the cache is empty or the load throws, the result is null.
				if ((now - last_internal_interstitial) <= realInterval) {
					// Prende l'ultimo oggetto salvato e ri-triggera loadRemoteImage(last_json.url);
					// con l'immagine precedente
					String oldData = settings.getString("rb_lastInternalInterstitialLocalData", "");
					if (oldData.length() > 0) {
						try {
							JSONObject local_json = new JSONObject(oldData);
							loadRemoteImage(local_json.getString("image_url"));		// Load dell'immagine
							final_json = local_json;	// Popola il risultato
							
						} catch (Exception e) {
							
						}
					}
				} else {
			        String language = Locale.getDefault().getLanguage();
			        String locale = Locale.getDefault().getISO3Country();

			        String current_version = "";
					try {
						current_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
					}
					catch (final PackageManager.NameNotFoundException e) {}		
					
					WindowManager w = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
					
					DisplayMetrics metrics = new DisplayMetrics();
					Display d = w.getDefaultDisplay();
					d.getMetrics(metrics);

					int width = metrics.widthPixels;
					int height = metrics.heightPixels;

					String url_internal = "https://cloud.gamestudio.example/product/generic/internal_interstitial.php".replace("{{APPNAME}}", "GLXMTP")+"?os=AND&c=GLXMTP&v="+current_version+"&l="+language+"&sdk_ver=1.1.2&country="+locale+"&w="+width+"&h="+height;
					
			        JSONObject json = null;
			        
			        // Fetched the same way as the popup check, and any failure leaves json null.
			        HttpClient client = new DefaultHttpClient();
			        try {
			                HttpGet request = new HttpGet(url_internal);
			                HttpResponse response = client.execute(request);
			                
			                HttpEntity entity_internal = response.getEntity();
			                InputStreamReader isr = new InputStreamReader(entity_internal.getContent());
			                BufferedReader reader = new BufferedReader(isr);
			                StringBuilder stringBuilder = new StringBuilder();
			                
			                String line = null;
			                while ((line = reader.readLine()) != null)
			                {
			                    stringBuilder.append(line);
			                }

			                // The response body is read line by line and joined with no
			                // separators, so line breaks are dropped; JSON parsing is unaffected
			                // because newlines are only whitespace between tokens. Any failure
			                // along the way leaves json null.
			                String JSONResp = new String(stringBuilder.toString());
			                json = new JSONObject(JSONResp);

			        }
			        catch(Exception e) {
			        	RBUtils.debugLog("RBUtils::InternalInterstitialTask.doInBackground "+e.getMessage());
			        }
			        finally {
			        	client.getConnectionManager().shutdown();
			        }
			        
			        if (json == null) {
			        	return null;
			        }
			        
			        // Blocca la chiamata allo SplashScreen
			        ((RedBitCocosActivity)this.context).setInterstitialDisplayed(true);
			        
			        // The host is flagged as showing an interstitial as soon as any JSON arrives,
			        // before status is checked, and this call runs on the background thread.
			        try {
				          String status = json.getString("status");
				          if (status.equals("OK")) {
				        	  JSONObject data = json.getJSONObject("data");
	
				        	  // Save nel db
							  SharedPreferences.Editor editor = settings.edit();
				        	  // Caching data with the current time lets a request within the next
				        	  // 10 s reuse it without contacting the server.
				        	  editor.putString("rb_lastInternalInterstitialLocalData", data.toString());
				        	  editor.putLong("rb_lastInternalInterstitialRequestDate", now);
					          editor.commit();
					          
					          // A failed download throws into the catch below, which returns null
					          // even though the data was already cached.
					          loadRemoteImage(data.getString("image_url"));
					          
					          final_json = data;

				          } else {
				        	  // status not OK, return null so the SplashScreen can be displayed
				        	  return null;
				          }
				          
			        } catch (Exception e) {
			              RBUtils.debugLog("RBUtils::InternalInterstitialTask.doInBackground "+e.getMessage());
			              return null;
			        }
				}
			}
			
		 return final_json;
		}
    
	    protected void onPostExecute(JSONObject json) {

	    	 if (json != null) {		 
				try {
					
					// Without a decoded image nothing is shown and the stored date is not updated.
					if (image == null) {
						return;
					}
	
					final String url = json.getString("link");
					
					// dismiss_min_interval is in whole seconds. getInt also accepts numeric
					// strings.
					int timer = json.getInt("dismiss_min_interval");
					String date = json.getString("date");
					
		    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);					
					String last_popup_id = settings.getString("rb_lastInterstitialDate", "");
	
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("rb_lastInterstitialDate", date);
			        editor.commit();
					
				    final FrameLayout layout = (FrameLayout)((Activity) this.context).getWindow().getDecorView().findViewById(android.R.id.content);
					
					// MATCH_PARENT in both directions makes the image cover the whole content
					// area.
					FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams (
				    		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
					
			    	final ImageView imageView = new ImageView(this.context);
			    	imageView.setLayoutParams(framelayout_params);

			        imageView.setImageBitmap(image);
				    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				        
				    final GestureDetector gestureDetector = new GestureDetector( new GestureDetector.SimpleOnGestureListener()
			        {
			            @Override
			            public boolean onSingleTapConfirmed(MotionEvent e)
			            {
			            	
			            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	context.startActivity(intent);

			                return true;
			            }
			            
			            @Override
			            public boolean onDoubleTap( MotionEvent e )
			            {
			                // Consuming double taps means only a confirmed single tap opens the
			                // link.
			                return true;
			            }
			        });
				    
				    imageView.setOnTouchListener(new OnTouchListener()
			        {
			            @Override
			            public boolean onTouch( final View v, final MotionEvent event )
			            {
			                gestureDetector.onTouchEvent( event );
			                return true;
			            }
			        });
				    
				    layout.addView(imageView);
				    imageView.bringToFront();
				    
					float scale = this.context.getResources().getDisplayMetrics().density;

					// Converts 40 dp to pixels, rounding to nearest: at density 2.0, 40·2 + 0.5 =
					// 80.5 gives 80 px.
					int dpAsPixels = (int) (40*scale + 0.5f);
					
				    // Gravity.RIGHT with no vertical gravity places the close button in the
				    // top-right corner.
				    FrameLayout.LayoutParams framelayout_params_close = new FrameLayout.LayoutParams (
				    		dpAsPixels, dpAsPixels, Gravity.RIGHT);
				    
			    	final ImageView imageViewClose = new ImageView(this.context);
			    	imageViewClose.setLayoutParams(framelayout_params_close);

			    	imageViewClose.setImageResource(R.drawable.rb_close);
			    		        
			        imageViewClose.bringToFront();
			        imageViewClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes both the close button and the interstitial image, which
							// returns the screen to the game.
							layout.removeView(v);
							layout.removeView(imageView);
						}
				    });
				
					// The close button appears only after the minimum dismiss interval
					Handler handler = new Handler();
				      // E.g. timer 3 adds the close button after 3000 ms. With 0 it is added on
				      // the next main-loop pass.
				      handler.postDelayed(new Runnable() {
				        public void run() {
				        	layout.addView(imageViewClose);
				        }
				      }, timer*1000L);
				} catch (JSONException e) {
					RBUtils.debugLog("RBUtils::InternalInterstitialTask.onPostExecute "+e.getMessage());
				}
				}
				    
	     }
		
		private void loadRemoteImage(String url) throws ClientProtocolException, IOException {
	        HttpClient httpClient = new DefaultHttpClient();	   
	        HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			final HttpEntity entity = response.getEntity();
			
		    BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
		    
		    InputStream input = b_entity.getContent();
		    // Stores the bitmap in the image field rather than returning it. A body that is not an
		    // image leaves image null.
		    image = BitmapFactory.decodeStream(input); 
	    }
	}
}
