/*
 * Holds one campaign ad parsed from a JSON object, with its fields set once by the constructor and
 * read through getters. Ads sort by status with the highest first, so sorting a list puts the
 * highest-status campaign at the front. Callers can set picFile to attach an image file to the ad.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Comparable<Ad> {
	
	// constants
	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String PROTOCOL = "protocol";
	public static final String STATUS = "status";
	public static final String IMAGE_URL_PORTRAIT = "image_url_portrait";
	public static final String IMAGE_URL_LANDSCAPE = "image_url_landscape";
	public static final String ICON_URL = "icon_url";
	public static final String STORE_URL = "store_url";
	public static final String REPEAT = "repeat";
	
	// members
	private String _campaignId;
	private String _protocol;
	private int _status;
	private String _imageUrlPortrait;
	private String _imageUrlLandscape;
	private String _iconUrl;
	private String _storeUrl;
	private int _repeat;

    //results
	public File picFile = null;

	/**
	 * Every key must be present or getString throws JSONException; status and repeat are parsed
	 * from their string form, so a non-numeric value throws NumberFormatException.
	 */
	public Ad(JSONObject jsonObject) throws JSONException
	{
        _campaignId = jsonObject.getString(CAMPAIGN_ID);
        _protocol = jsonObject.getString(PROTOCOL);
        _status = Integer.parseInt(jsonObject.getString(STATUS));
        _iconUrl = jsonObject.getString(ICON_URL);
        _storeUrl = jsonObject.getString(STORE_URL);
        _imageUrlPortrait = jsonObject.getString(IMAGE_URL_PORTRAIT);
        _imageUrlLandscape = jsonObject.getString(IMAGE_URL_LANDSCAPE);
        _repeat = Integer.parseInt(jsonObject.getString(REPEAT));
	}
	
	// higher status sorts first
	@Override
	public int compareTo(Ad other) 
	{
		// Returns -1 when this status is higher, 1 when it is lower and 0 when they are equal; for
		// example, statuses 3 and 1 give -1, which places the status-3 ad first.
		int result = 0;
		if (_status != other._status) {
			if (_status > other._status) 
				result = -1;
			else if (_status < other._status)
				result = 1;
		}
		return result;
	}

	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}
	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}	
	public String get_campaignId() {
		return _campaignId;
	}
	public int get_status() {
		return _status;
	}
	public int get_repeat() {
		return _repeat;
	}
	public String get_protocol() {
		return _protocol;
	}
	public String get_storeUrl() {
		return _storeUrl;
	}
	
	
}
