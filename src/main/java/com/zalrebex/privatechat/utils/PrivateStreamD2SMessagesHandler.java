/*
 * Handles a stream event that carries a chat message. It resolves the room URL and looks up the
 * local group, then asks PrivateAPI to refresh the room: room details when the group is unknown,
 * members when it is known. Either success callback saves the message and broadcasts it. On an API
 * error or a connection failure, nothing is saved or broadcast.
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

public final class PrivateStreamD2SMessagesHandler implements PrivateStreamEventHandler{

	/**
	 * State from the latest handleEvent call. The API callbacks read these fields when they run,
	 * not when they are registered.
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
				// Prefers a full room URL. A bare id is prefixed with the configured rooms URL and
				// stored back as roomUrl. If neither key is present, the second read throws, and
				// the outer catch ends handling.
				roomId = jsonObj.getString("roomUrl");
			} catch (JSONException e) {
				roomId = jsonObj.getString("roomId");
			    roomId = Configuration.getPrivateRoomsUrl() + roomId;
			    jsonObj.put("roomUrl", roomId);
			} catch (NumberFormatException e){
				
			}
			
			pgm = new PrivateGroupManager(context);
			group = pgm.getGroup(roomId);
			
			if(group == null){
				//call fetch rooms API and add this room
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
		
		// Group is still null when the room was unknown locally, so it is looked up again after
		// the fetch.
		if(group == null)
			group = pgm.getGroup(roomId);
		
		PrivateMessage msg = PrivateParserUtils.buildPrivateMessage(context, jsonObj);
		
		if(msg != null){
			// The flag is true only for a message strictly newer than the group's last one: last
			// time 1000 and server date 1500 give true, while equal times give false.
			pgm.saveMessage(msg, group.getLastMsgTime() < msg.getServerDate());
			
			try {
	    		// Marks the JSON so broadcast receivers treat it as an added message.
	    		jsonObj.put("messageEvent", "add");   	
	    		
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
			BroadcastPrivateEvents.sendBroadcastEvent(jsonObj, context);
		}
		
    	// Runs even when no message could be built from the JSON.
    	RefreshPrivateEvents.refreshPrivateCounter(mContext);
	}

}
