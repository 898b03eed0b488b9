/*
 * Fetches a popup description as JSON on a background thread and, when the reply asks for it,
 * shows it as an alert dialog. getInstance keeps one shared instance and replaces its context on
 * every call. init starts a LoadPopupDataTask, whose onPostExecute stores the reply and its time
 * on that instance and then calls displayAlertViewIfNeeded. That method reads the "data" fields,
 * uses ONETIME and the stored rb_lastPopupId to decide whether to show, and builds the dialog at
 * once or after DELAY seconds through a Handler. The popupDisplayed flag, set by the dialog's show
 * and dismiss listeners, stops a second dialog from being opened over a visible one.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RBCustomAlertView {
	
	/**
	 * Used to build dialogs, read preferences and start activities, so it is the context of the
	 * latest getInstance caller.
	 */
	private Context context;
	
	/**
	 * Set only by onPostExecute, and only for a reply whose "status" is not empty; null until
	 * then.
	 */
	private JSONObject popupData;
	/**
	 * True from a dialog's onShow until its onDismiss.
	 */
	private boolean popupDisplayed;
	
	/**
	 * Seconds since the epoch of the last accepted reply, compared against the current time in
	 * init.
	 */
	private long lastRequestDate = 0l;
	
	/**
	 * Kept so init can tell whether a load is still pending or running.
	 */
	private LoadPopupDataTask loadPopupDataTask;
	
	private RBCustomAlertView(Context context)
	{
		super();
		this.context = context;
		popupDisplayed = false;
	}
	
	private static RBCustomAlertView mInstance= null;
	/**
	 * Double-checked creation under the class lock; only the first caller's context reaches the
	 * constructor, and the line after the block overwrites it on every call.
	 */
	public static RBCustomAlertView getInstance(Context context)
	{
		if(mInstance == null)
		{
			synchronized (RBCustomAlertView.class){
				if(mInstance == null)
				{
					mInstance = new RBCustomAlertView(context);
	     		}
			}
    	}
		// popups are built on the latest activity, not on one that may be gone
		mInstance.context = context;
		return mInstance;
	}
	
	// POPUP DATA ///////////////////////////////////////////////////
	
	public void init(){

		// Reload the popup data when missing or older than five minutes,
		// unless a previous load is still running
		
		long currDate = System.currentTimeMillis() / 1000l;
				
        // Example: with lastRequestDate 1000 and currDate 1301 the age is 301, which is over 300,
        // so a new task starts; at 1300 it does not. A task reports FINISHED only after
        // onPostExecute, so overlapping calls start no second task.
        if (     (popupData == null || ((currDate - lastRequestDate ) > 5*60l)) 
        	&&	 (loadPopupDataTask == null || loadPopupDataTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			loadPopupDataTask = new LoadPopupDataTask();
        	loadPopupDataTask.execute(this);
        }
	}
	
	/**
	 * Static nested task; the instance arrives as the execute parameter and is cached in a field
	 * so that onPostExecute, on the main thread, can write back to it.
	 */
	public static class LoadPopupDataTask extends AsyncTask<RBCustomAlertView,Void,JSONObject>
	{

		private RBCustomAlertView rbCustomAlertView;
		@Override
		protected JSONObject doInBackground(RBCustomAlertView... alertView) {
			JSONObject result = null;
			rbCustomAlertView = alertView[0];
			
			Context context = rbCustomAlertView.context;
			
			String appVersion = "";
			
			try {
				// versionName goes into the query string; if the package lookup fails it stays
				// empty.
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e2) {
				appVersion = "";
			}
			
			String URL = "https://cloud.vendor.example/product/checkver.php?os=AND&n=GLXMTP&v=" + appVersion;
			
		    HttpClient Client = new DefaultHttpClient();
		    try {
		    HttpGet httpget = new HttpGet(URL);
		    // Any failure in the request, reading or parsing falls into the empty catch and leaves
		    // result null.
		    HttpResponse response = Client.execute(httpget);

		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();

		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    // readLine drops line breaks, so lines are joined directly; JSON still parses because
		    // breaks between tokens are only whitespace.
		    while ((line = reader.readLine()) != null) {
		        sb.append(line);
		        }

		    String JSONResp = new String(sb.toString());
		    RBUtils.debugLog(JSONResp);
		    
		    result = new JSONObject(JSONResp);

		    } catch (Exception e) {
		    } finally {
		    	// Runs on success and on failure, releasing the client's connections.
		    	Client.getConnectionManager().shutdown();
		    }
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			
			try {
				// A null result changes nothing: lastRequestDate is not advanced, so the next init
				// call still sees old or missing data and retries.
				if (result != null) {
					// getString throws JSONException when "status" is absent; it is caught below
					// and only logged.
					String status = result.getString("status");
					if (!status.equals("")) {
						
						// Stored in seconds to match the comparison in init.
						rbCustomAlertView.lastRequestDate = System.currentTimeMillis() / 1000l;
						rbCustomAlertView.popupData = result;
						rbCustomAlertView.displayAlertViewIfNeeded();
					}
				
			}}  catch (JSONException e)
			{
				RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
			} catch (Exception e)
			{
				RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
			}
		}
	}
	
	
	public void displayAlertViewIfNeeded()
	{
		try {
			
			// Skips the whole check while a dialog is showing.
			if (!popupDisplayed && popupData != null) {
		
			String status = popupData.getString("status");
		
			// A dialog follows only if status is "OK" and data.STATUS is "1"; any other value does
			// nothing.
			if (status.equals("OK")) {
				
				JSONObject data = popupData.getJSONObject("data");
				
				String popupStatus					= data.getString("STATUS");
				
				if (popupStatus.equals("1")) {
					final SharedPreferences settings		= PreferenceManager.getDefaultSharedPreferences(context);
					String lastPopupId 						= settings.getString("rb_lastPopupId", "");
					final String date						= data.getString("DATA");
					String oneTime 							= data.getString("ONETIME");
					final String ok							= data.getString("OK");
					final String cancel						= data.getString("CANCEL");
					// DELAY is in seconds and may be fractional. For example, 1.5 becomes 1500 ms
					// in postDelayed. A non-numeric value throws, which is caught and logged at
					// the end.
					final float delay						= Float.parseFloat(data.getString("DELAY"));
					final String title						= data.getString("TITLE");
					final String text						= data.getString("TXT");
					final String url						= data.getString("URL");
					
					boolean showPopup = false;
					
					// If ONETIME is not "1", the popup shows on every check. If it is "1", the
					// popup shows only when DATA differs from the id saved after the last showing,
					// so each DATA value appears once.
					if (!oneTime.equals("1")){
						showPopup = true;
					} else {
						if (oneTime.equals("1") && !lastPopupId.equals(date)) {
							showPopup = true;
						}
					}
					
					if (showPopup) {
						
						if (delay > 0) {
							// A Handler built without a looper argument binds to the calling
							// thread's looper, so the caller needs one, as the main thread in
							// onPostExecute has.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
						           public void run() {
						        	   AlertDialog.Builder bld = new AlertDialog.Builder(context);
						        	   bld.setTitle(title);
						        	   bld.setMessage(text);
						        	   // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the
						        	   // context is not an activity.
						        	   if (ok.equals("1")) {
						        		   
						        		   bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        			   public void onClick(DialogInterface dialog, int id) {
						        				   
						        				   Intent i = new Intent(Intent.ACTION_VIEW);
						        				   i.setData(Uri.parse(url));
						        				   i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						                           context.startActivity(i);
						        			   }
						        		   });
						        	   }
						        	   
						        	   // Without a cancel button, back and outside touches cannot
						        	   // close the dialog. The positive button set here replaces
						        	   // any set above, and onShow then gives it the URL-opening
						        	   // listener.
						        	   if (cancel.equals("1")) {
						        		   bld.setNegativeButton("CANCEL",null);
						        	   } else {
						        		   bld.setCancelable(false);
						        		   bld.setPositiveButton("OK", null);
						        	   }
						        	   final AlertDialog alert = bld.create();
						               alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface arg0) {
												popupDisplayed = false;
											}
										});
						               alert.setOnShowListener(new DialogInterface.OnShowListener() {
										@Override
										public void onShow(DialogInterface dialog) {
											popupDisplayed = true;
											// Without a cancel button the OK button opens the URL and keeps the dialog open
			    							if (!cancel.equals("1")) {
			    								// A View listener set after show replaces the
			    								// dialog's own click handling, which would otherwise
			    								// dismiss the dialog.
			    								Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			    								b.setOnClickListener(new View.OnClickListener() {
			    									@Override
			    									public void onClick(View v) {
			    										Intent i = new Intent(Intent.ACTION_VIEW);
			    										i.setData(Uri.parse(url));
			    										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    										context.startActivity(i);
			    									}
			    								});
			    							}
										}
									});
						               
						               // Checked again when the delay ends, because another dialog
						               // may have appeared in the meantime.
						               if (!popupDisplayed) {
						            	   alert.show();
						            	   SharedPreferences.Editor editor = settings.edit();
						            	   // Saving DATA under rb_lastPopupId is what the ONETIME
						            	   // check compares against on the next run.
						            	   editor.putString("rb_lastPopupId", date);
						            	   editor.commit();
						               }
						           }
						       }, (long) (delay * 1000l));
							
						} else {
						// show popup
						AlertDialog.Builder bld = new AlertDialog.Builder(context);
	        	   // Same dialog as the delayed branch, built at once when DELAY is 0 or less.
	        	   bld.setTitle(title);
	        	   bld.setMessage(text);
	        	   if (ok.equals("1")) {
	        		   
	        		   bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int id) {
	        				   
	        				   Intent i = new Intent(Intent.ACTION_VIEW);
	        				   i.setData(Uri.parse(url));
	        				   i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                           context.startActivity(i);
	        			   }
	        		   });
	        	   }
	        	   
	        	   if (cancel.equals("1")) {
	        		   bld.setNegativeButton("CANCEL",null);
	        	   } else {
	        		   bld.setCancelable(false);
	        		   bld.setPositiveButton("OK", null);
	        	   }
	        	   final AlertDialog alert = bld.create();
	               alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							popupDisplayed = false;
						}
					});
	               alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
    					popupDisplayed = true;
    					if (!cancel.equals("1")) {
    						Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    						b.setOnClickListener(new View.OnClickListener() {
    							@Override
    							public void onClick(View v) {
    								Intent i = new Intent(Intent.ACTION_VIEW);
    								i.setData(Uri.parse(url));
    								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    								context.startActivity(i);
    							}
    						});
    					}
					}
				});

					if (!popupDisplayed)
						alert.show();
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("rb_lastPopupId", date);
						editor.commit();
						}
					}
				} 
				}
			}
			
		}  catch (JSONException e)
		{
			// A missing key or a type mismatch ends the check with only a debug log, and no dialog
			// is shown.
			RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
		} catch (Exception e)
		{
			RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
		}
	}

}
