/*
 * Handles a stream event announcing an added member. The event is stored as a message once the
 * room is brought up to date through PrivateAPI. An unknown room triggers a room-detail fetch, and
 * a known room triggers a member fetch. Only a success callback goes on to save the message, tag
 * the JSON with an add event, broadcast it and refresh the private counter.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;

import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.ui.RefreshPrivateEvents;
import com.zalrebex.replyall.Configuration;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateStreamMemberAddedHandler implements PrivateStreamEventHandler{

	/**
	 * Shared with the callbacks, which read these fields when they fire, so they use whatever the
	 * latest handleEvent stored.
	 */
	PrivateGroupManager pgm;
	PrivateGroup group;
	JSONObject jsonObject;
	Context mContext;
	String roomId;
	
	@Override
	public void handleEvent(final JSONObject jsonObj, final Context context) {
		jsonObject = jsonObj;
		mContext = context;
		try {
			roomId = "";
			try {
				// Falls back to roomId prefixed with the rooms URL, and puts the result under
				// roomUrl. If both keys are missing, the outer catch logs the error and no fetch
				// starts.
				roomId = jsonObj.getString("roomUrl");
			} catch (JSONException e) {
				roomId = jsonObj.getString("roomId");
			    roomId = Configuration.getPrivateRoomsUrl() + roomId;
			    jsonObj.put("roomUrl", roomId);
			} catch (NumberFormatException e){
				
			}
			
			pgm = new PrivateGroupManager(context);
			group = pgm.getGroup(roomId);
			
			// An unknown room needs its details fetched before the message can be attached to a
			// group.
			if(group == null){
				PrivateAPI api = new PrivateAPI(context);
				api.addObservers(new APIResponseListener() {				
					@Override
					public void onSuccess(Map<String, Object> data) {
						updateMessageAndSendBroadCast(jsonObject, mContext, pgm);					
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
				
				api.fetchRoomDetail(roomId);
			} else {
				//call api to fetch new members for this room
				PrivateAPI api = new PrivateAPI(context);
				api.addObservers(new APIResponseListener() {				
					@Override
					public void onSuccess(Map<String, Object> data) {
						//send message to ui in callback
						updateMessageAndSendBroadCast(jsonObject, mContext, pgm);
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
				
				api.fetchRoomMembers(group);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateMessageAndSendBroadCast(JSONObject jsonObj, final Context context, PrivateGroupManager pgm)
	{
		// Re-reads the group because handleEvent found none for this room before the room-detail
		// fetch.
		if(group == null)
			group = pgm.getGroup(roomId);
		
		PrivateMessage msg = PrivateParserUtils.buildPrivateMessage(context, jsonObj);
		
		if(msg != null){
			// The message counts as newer only if its server date exceeds the group's last message
			// time. For example, 2000 against 1999 gives true.
			pgm.saveMessage(msg, group.getLastMsgTime() < msg.getServerDate());
			
			try {
	    		// A failed put is only logged, and the broadcast still goes out.
	    		jsonObj.put("messageEvent", "add");
	    		
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
			BroadcastPrivateEvents.sendBroadcastEvent(jsonObj, context);
		}
		
    	// The counter refresh uses the stored mContext and runs whether or not a message was
    	// built.
    	RefreshPrivateEvents.refreshPrivateCounter(mContext);
	}

}
