package com.zalrebex.privatechat.utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.receive.handler.MessageReceiveHandler;
import com.zalrebex.message.receive.handler.MessageReceiveHandlerFactory;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.ui.RefreshPrivateEvents;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles an incoming chat message: updates counts, saves it, sets up media, acknowledges it in
 * one-to-one rooms and broadcasts it.
 */
public final class PrivateStreamMessageEventHandler implements PrivateStreamEventHandler{
	
	Context context;
	PrivateGroupManager pgManager;
	PrivateGroup group;
	JSONObject jsonObject;		
	PrivateMessage msg;
	
	@Override
	public void handleEvent(final JSONObject jsonObj, final Context mContext) {
		this.context = mContext;
		RefreshPrivateEvents.refreshPrivateCounter(mContext);
		
		// Fields hold state for the fetch callback, so one instance handles only one event at a
		// time.
		pgManager = new PrivateGroupManager(context);
		
		msg = PrivateParserUtils.buildPrivateMessage(context, jsonObj);
		if(msg != null) {
			group = pgManager.getGroup(msg.getGroupId());
			jsonObject = jsonObj;
			// When the room is unknown it is fetched first. The message is processed only if the
			// room is then present, and its broadcast is forced.
			if(group != null) {
				updateMsgAndSendBroadCast(context, msg, group, pgManager, false);
			} else {
				PrivateAPI cpapi = new PrivateAPI(context);
				cpapi.addObservers(new APIResponseListener() {				
					@Override
					public void onSuccess(Map<String, Object> data) {
						// The group is looked up again because the fetch is what stores it.
						group = pgManager.getGroup(msg.getGroupId());
						if(group != null)
							updateMsgAndSendBroadCast(context, msg, group, pgManager, true);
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
				
				cpapi.fetchRoomDetail(msg.getGroupId());
			}
		}
	}
	
	private void updateMsgAndSendBroadCast(final Context context, final PrivateMessage msg, 
			final PrivateGroup group, final PrivateGroupManager pgManager, boolean ignoreMsgPresentFlag) {
		
		// A message from the logged-in user is treated as its own send coming back from the
		// server.
		String sender = msg.getFromPhone();
		String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(context, "account_username");
		boolean isOwnMessage = false;
		if(sender != null && loggedUserName != null && sender.equals(loggedUserName)) 
			isOwnMessage = true;
		// Messages from "system" and the user's own messages never add to the unread total. Other
		// messages add only when newer than the group's last message time.
		if(!sender.equalsIgnoreCase("system") 
				&& !isOwnMessage) {
			if (msg.getServerDate() > group.getLastMsgTime()) {
				pgManager.checkAndIncrementTotalMessageCount(msg, group.getId());
			}
		}
		
		// When an own message carries "seqId", this matches the pending local copy so it becomes
		// an update instead of a second add.
		boolean ifUpdateEvent = false;
		//Check if current message is own message successfully sent to server
    	if(isOwnMessage && jsonObject.has("seqId")) {
    		try {
    			String clientId = jsonObject.getString("seqId");    		
    			PrivateMessage pmsg = pgManager.getMessageByClientId(clientId);    			
                // A pending local copy takes the server id and date and is marked SUCCESS. The
                // broadcast is then forced even if the save adds nothing.
                if(pmsg != null && !pmsg.getStatus().equals("SUCCESS")){
                    String statusMessage="own message receivd with status: " + pmsg.getStatus();
                    pmsg.setStatus("SUCCESS");
                    pmsg.setServerId(msg.getServerId());
                    pmsg.setServeDate(msg.getServerDate());
                    pgManager.updateMessageStatusOnSuccess(pmsg);
                    
                    pgManager.incrementTotalAndReadMessageCount(pmsg.getGroupId());
                    ifUpdateEvent = true;
                    ignoreMsgPresentFlag = true;
                    
                } else if(pmsg == null) {
                	pgManager.incrementTotalAndReadMessageCount(group.getId());
                	ifUpdateEvent = true;
                }
    		} catch(Exception e) {
    			Log.e("[PrivateStreamMessageEventHandler]", "unable to get clientId");
    		}
    	}
    	
    	// isAdded is false when saveMessage does not add the message, for example when it is
    	// already stored.
    	boolean isAdded = pgManager.saveMessage(msg, group.getLastMsgTime() < msg.getServerDate());
    	if(isAdded) {
    		try {
    			// "newMsgRcvFlow" marks a new arrival, which an update does not carry.
    			if(!ifUpdateEvent) { 
	    			jsonObject.put("messageEvent", "add");
	    			jsonObject.put("newMsgRcvFlow", true);
    			} else {
    				jsonObject.put("messageEvent", "update");
    			}
	    	} catch (JSONException e) {
	    		Log.e("[PrivateStreamMessageEventHandler]", "unable to get clientId");
	    	}
    	}
    	
    	/** [Start] Appending media information to message **/
		MessageReceiveHandler handler = MessageReceiveHandlerFactory.getReceiveHandler(
				msg.getMessageContextType());
		if(msg.isMediaMessage()){
			// The media status decides the handler call. A null or TOBE_DOWNLOADED status counts
			// as a plain arrival, and DOWNLOAD_INITIATED also starts the download of the returned
			// file id.
			Pair<Integer, MediaFileInfoTuple.MediaStatus> setupResultPair = MediaUtils.setupMediaInfoInMessage(msg,
					isOwnMessage, new MediaFileInfoTableManager(context));
			if(setupResultPair != null){
				if(setupResultPair.second == null ||
						setupResultPair.second == MediaFileInfoTuple.MediaStatus.TOBE_DOWNLOADED){
					handler.onMessageArrival(context, msg.getMessageGroupId(), msg);
				} else if(setupResultPair.second == MediaFileInfoTuple.MediaStatus.DOWNLOAD_INITIATED){
					handler.onDownloadInitiated(context, msg.getMessageGroupId(), msg);
					MessageService.initiateDownload(msg.getMessageContextType(), setupResultPair.first.intValue(), context);
				} else if(setupResultPair.second == MediaFileInfoTuple.MediaStatus.DOWNLOAD_COMPLETE){
					handler.onDownloadComplete(context, msg.getMessageGroupId(), msg);
				}
			}
			
		} else {
			handler.onMessageArrival(context, msg.getMessageGroupId(), msg);
		}
		/** [End] Appending media information to message **/
    	
    	//acknowledge messages from others in one-to-one rooms
    	if(!isOwnMessage && group.isP2P())
    		sendAckMessage(context, jsonObject, pgManager);

    	// Refresh and broadcast only for a new save or a forced one, so a duplicate event stays
    	// silent.
    	if(ignoreMsgPresentFlag || isAdded) {
    		RefreshPrivateEvents.refreshPrivateCounter(context);
    	   	BroadcastPrivateEvents.sendBroadcastEvent(jsonObject, context);
    	}
	}
	
	/**
	 * Sends an ack only for media or text events that have "_id" and "ackUrl", and only when the
	 * stored message is not yet acked.
	 */
	public static void sendAckMessage(Context context, JSONObject jsonObj, PrivateGroupManager pgManager) {
		PrivateAPI pApi = new PrivateAPI(context); 		
		if (pgManager == null)
			pgManager = new PrivateGroupManager(context);
		
		try {
			if(jsonObj.has("_id") && jsonObj.has("type") 
					&& PrivateMessage.isMediaOrTextMessage(jsonObj.getString("type"))
					&& jsonObj.has("ackUrl")) {
				String messageId = jsonObj.getString("_id");
				PrivateMessage privateMessage = pgManager.getMessageById(messageId);
				if(privateMessage != null && !privateMessage.isAckd()) {
					pApi.ackMessage(privateMessage, jsonObj.getString("ackUrl"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
