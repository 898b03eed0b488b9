/*
 * Stand-in for EasyNDK's bridge between Java and the native game, which is not here.
 * A message to the game is logged under the tag "AndroidNDKHelper" as
 * {"calling_method_name": ..., "calling_method_params": ...}: that is where the game would receive
 * it. RecieveCppMessage is the call the native side makes with the same JSON: it invokes the
 * receiver's public method of that name with the params object.
 */
package com.easyndk.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNDKHelper {

	private static final String TAG = "AndroidNDKHelper";
	private static final String CALLED_METHOD_NAME = "calling_method_name";
	private static final String CALLED_METHOD_PARAMS = "calling_method_params";

	private static Object callHandler = null;

	public static void SetNDKReceiver(Object receiver) {
		callHandler = receiver;
	}

	public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
		try {
			JSONObject message = new JSONObject();
			message.put(CALLED_METHOD_NAME, methodToCall);
			message.put(CALLED_METHOD_PARAMS, paramList);
			Log.i(TAG, message.toString());
		} catch (JSONException e) {
			Log.e(TAG, "SendMessageWithParameters: " + e.getMessage());
		}
	}

	public static void RecieveCppMessage(String json) {
		try {
			JSONObject message = new JSONObject(json);
			String methodName = message.getString(CALLED_METHOD_NAME);
			JSONObject params = message.optJSONObject(CALLED_METHOD_PARAMS);
			callHandler.getClass().getMethod(methodName, JSONObject.class).invoke(callHandler, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			Log.e(TAG, "RecieveCppMessage: " + e);
		}
	}
}
