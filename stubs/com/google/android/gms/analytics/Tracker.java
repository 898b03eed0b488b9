/*
 * Stand-in for Google Analytics, a remote service not rebuilt here. A hit is logged under the tag
 * "GoogleAnalytics", with the tracking id and screen name: that is where the service would receive it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> params = new HashMap<String, String>();

	Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new TreeMap<String, String>(params);
		sent.putAll(hit);
		Log.i("GoogleAnalytics", sent.toString());
	}
}
