/*
 * Wraps a JSON event as a string "message" extra on an intent with ActivityMessageReceiver's
 * action and sends it as a broadcast.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.privatechat.ui.eventreceiver.ActivityMessageReceiver;

import org.json.JSONObject;

/**
 * Broadcast the Callback events to the application ActivityMessageRecievers
 * 
 * 
 */
public final class BroadcastPrivateEvents {

	public static void sendBroadcastEvent(JSONObject event, Context context) {

		Intent newIntent = new Intent();
		newIntent.putExtra("message", event.toString());

		newIntent.setAction(ActivityMessageReceiver.INTENT_FILTER_PRIVATE_EVENT);
		// Limiting the broadcast to this app's package keeps it from reaching other apps.
		newIntent.setPackage(context.getPackageName());
		context.sendBroadcast(newIntent);
	}

}
