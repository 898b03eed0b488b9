package it.galsatia.redbitsdk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class RedBitApp extends Application {

	private Tracker mTracker;

	/** The one analytics tracker of the app, made at the first call. */
	synchronized public Tracker getGlobalTracker() {
		if (mTracker == null) {
			// Built lazily once. The synchronized method keeps two threads from each making a
			// tracker.
			mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
		}
		return mTracker;
	}
}
