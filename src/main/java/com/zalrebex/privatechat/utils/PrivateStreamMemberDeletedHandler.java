/*
 * Handles a stream event announcing a removed member. An unknown room is fetched first, with its
 * message then saved and always broadcast. For a known room the message is saved at once and
 * broadcast only when saving reports it as added. Each path ends by refreshing the private
 * counter.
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

public final class PrivateStreamMemberDeletedHandler implements PrivateStreamEventHandler{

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
				// Uses roomUrl, or else roomId joined to the configured rooms URL and written back
				// under roomUrl.
				roomId = jsonObj.getString("roomUrl");
			} catch (JSONException e) {
				roomId = jsonObj.getString("roomId");
			    roomId = Configuration.getPrivateRoomsUrl() + roomId;
			    jsonObj.put("roomUrl", roomId);
			} catch (NumberFormatException e){
				
			}
			
			// These reads throw JSONException when text or replacements.target is absent. That
			// ends handling before any group lookup or save.
			String text = jsonObj.getString("text");
			
			String userId = jsonObj.getJSONObject("replacements").getString("target");
			
			pgm = new PrivateGroupManager(context);
			group = pgm.getGroup(roomId);
			
			// Passing true for an unknown room makes the broadcast independent of what saveMessage
			// returns.
			if(group == null) {
				//call fetch rooms API and add this room
				PrivateAPI api = new PrivateAPI(context);
				api.addObservers(new APIResponseListener() {				
					@Override
					public void onSuccess(Map<String, Object> data) {
						updateMessageAndSendBroadCast(jsonObject, mContext, pgm, true);					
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
			} else
				updateMessageAndSendBroadCast(jsonObj, context, pgm, false);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateMessageAndSendBroadCast(JSONObject jsonObj, final Context context, PrivateGroupManager pgm, boolean ignoreMsgPresentFlag)
	{
		if(group == null)
			group = pgm.getGroup(roomId);
		
		PrivateMessage msg = PrivateParserUtils.buildPrivateMessage(context, jsonObj);
		
		if(msg != null){
			// The second argument is true only when the server date is strictly later than the
			// group's last message time.
			boolean isAdded = pgm.saveMessage(msg, group.getLastMsgTime() < msg.getServerDate());
			// For a known room, a message that saveMessage does not report as added is saved but
			// not broadcast. The counter is still refreshed.
			if(ignoreMsgPresentFlag || isAdded){
				try {
		    		jsonObj.put("messageEvent", "add");
		    		
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}		    	
				BroadcastPrivateEvents.sendBroadcastEvent(jsonObj, context);
			}
		}
		
    	RefreshPrivateEvents.refreshPrivateCounter(mContext);
	}

}
