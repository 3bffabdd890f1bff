/*
 * Contract for classes that react to one JSON stream event.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;

import org.json.JSONObject;

public interface PrivateStreamEventHandler {

	public void handleEvent(JSONObject jsObj, Context context);
}
