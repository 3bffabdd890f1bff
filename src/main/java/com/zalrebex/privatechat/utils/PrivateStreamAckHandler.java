/*
 * Handles ack events. A "read" ack updates the stored delivery status of its messageId and
 * rebroadcasts the same JSON, marked with messageEvent "update-delivery", through
 * BroadcastPrivateEvents. Other ack types and objects without ackType are ignored, and a missing
 * messageId is caught and printed.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;

import com.zalrebex.privatechat.db.PrivateGroupManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler class for handling ack events
 * 
 * 
 */
public final class PrivateStreamAckHandler implements PrivateStreamEventHandler {

	@Override
	public void handleEvent(final JSONObject jsonObj, Context context) {

		if (null != jsonObj) {

			String debugLog = jsonObj.toString();

			try {
				if (jsonObj.has("ackType")) {
					String ackType = jsonObj.getString("ackType");
					if (ackType.equals("read")) {
						String messageId = jsonObj.getString("messageId");
						new PrivateGroupManager(context).updateMessageDeliveryStatus(messageId);
						jsonObj.put("messageEvent", "update-delivery");
						BroadcastPrivateEvents.sendBroadcastEvent(jsonObj, context);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
