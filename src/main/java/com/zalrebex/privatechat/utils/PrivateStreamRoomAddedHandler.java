/*
 * Reacts to a room-added stream event. It requests that room's details through PrivateAPI and
 * broadcasts the unchanged event JSON only after the request succeeds. Errors and connection
 * failures produce no broadcast.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;

import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateStreamRoomAddedHandler implements PrivateStreamEventHandler {
	Context context;
	JSONObject jsonObject;
	
	@Override
	public void handleEvent(final JSONObject jsonObj, final Context mContext) {
		try {
			
			this.context = mContext;
			this.jsonObject = jsonObj;
			// Only roomUrl is accepted here. If it is missing, the catch logs the error and no
			// request is made.
			String groupId = jsonObj.getString("roomUrl");
			
			PrivateAPI api = new PrivateAPI(context);
			api.addObservers(new APIResponseListener() {				
				@Override
				public void onSuccess(Map<String, Object> data) {
					// Reads the fields, so the broadcast uses the context and JSON from the latest
					// handleEvent call.
					BroadcastPrivateEvents.sendBroadcastEvent(jsonObject, context);
				}				
				@Override
				public void onStart() { }				
				@Override
				public void onFinish() { }				
				@Override
				public void onError(Map<String, Object> error) {}				
				@Override
				public void onConnectionFailure() { }
			});			
			api.fetchRoomDetail(groupId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
