/*
 * Stores each message from a get-messages JSON array for the handler's group and, in one-to-one
 * rooms, acknowledges messages from others that are not yet acknowledged. Each element is built
 * into a PrivateMessage and saved through one PrivateGroupManager, with a flag saying whether it
 * is newer than the group's last known message. It is then looked up again by server id to check
 * its sender and ack state. A bad element is logged and skipped; successResult runs after the
 * loop, errorResult runs for a null array, and failures reach observers as error maps.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.utils.PrivateParserUtils;
import com.zalrebex.privatechat.utils.PrivateStreamMessageEventHandler;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response Handler for the getmessages webservice API.
 *
 */

public final class GetMessagesResponseListener extends PrivateJsonHttpResponseHandlerImpl
{
   private static String TAG = "PrivateAPI_GetMessagesResponseHandler";

   /**
    * Constructor
    *
    * @param apiObj   Observable API object for notifying activities.
    * @param context   Activity context to get messages to. Used for database access.
    */
   public GetMessagesResponseListener(ObservableAPI apiObj, Context context, PrivateGroup group)
   {
      super(apiObj, context, group);
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onSuccess(org.json.JSONArray)
    */
   @Override
   public final void onSuccess(JSONArray response)
   {
      super.onSuccess(response);
      if (response != null)
      {

  		// One manager instance is shared by every save, lookup and ack in the loop.
  		PrivateGroupManager pgm = new PrivateGroupManager (
				mContext);

         for (int i = 0, respLength = response.length(); i < respLength; i++)
         {
            JSONObject jsonMessage;
            // The try sits inside the loop, so one unreadable element does not stop the rest.
            try
            {
               jsonMessage = response.getJSONObject(i);
               PrivateMessage privateMessage = PrivateParserUtils.buildPrivateMessage(mContext, jsonMessage);
               long messageDate = Long.parseLong(jsonMessage.getString("date"));

              // The flag is true only when the message date is strictly later than the group's
              // last message time: with a last time of 1000, a date of 1200 gives true and a date
              // of 1000 gives false.
              if( !pgm.saveMessage( privateMessage,mPrivateGroup.getLastMsgTime()<messageDate) )
	        	     Log.e(TAG, "Failed to insert message into database" );

              // Replaced by the copy found by server id, so the checks below use that copy's
              // sender and ackd state.
              privateMessage = pgm.getMessageById(jsonMessage.getString("_id"));
              // The logged-in account name is compared against the message's fromPhone to skip
              // acknowledging one's own messages.
              String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
               
              // An ack is sent only when the message, the account name and the sender are all
              // present, the sender differs from the account name, the room is one-to-one and the
              // message is not yet acked.
              if(privateMessage!=null && loggedUserName!=null && privateMessage.getFromPhone()!=null && 
            		  !privateMessage.getFromPhone().equals(loggedUserName) 
            		  && mPrivateGroup!=null && mPrivateGroup.isP2P() && !privateMessage.isAckd()){
            	  
                  PrivateStreamMessageEventHandler.sendAckMessage(mContext,jsonMessage,pgm);
              }
              
            }
            catch (Exception e)
            {
               Log.e(TAG, "Could not parse JSON response: " + e.getMessage());
            }
         }
         // Runs even if some or all elements failed, since those failures were only logged.
         successResult();
      }
      else
      {
         errorResult();
      }
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onFinish()
    */
   @Override
   public final void onFinish()
   {
      mObservableAPI.notifyObserversFinish();
      super.onFinish();
   }

   /**
    * Handles <code>Exception</code> received from loopJ webservice call.
    * @param error - <code>Throwable</code> error received from call
    * @param paramString - response from server
    */
   @Override
   public final void onFailure(Throwable error, String paramString)
   {
      super.onFailure(error, paramString);
      // Only HTTP status errors are reported, carrying the status code and message.
      if (error instanceof HttpResponseException)
      {
         String errorDetails = ((HttpResponseException) error).getStatusCode() + " | " + error.getMessage() + " | " + paramString;

         Map<String, Object> result = new HashMap<String, Object>();
         result.put("error", ((HttpResponseException) error).getStatusCode());
         result.put("errorReason", error.getMessage());
         mObservableAPI.notifyObserversError(result);
      }
   }

   /**
    * Handles any response errors not handled by original loopJ webservice call.
	* @param paramString - response from server
    */
   @Override
   public final void onResponseError(String paramString)
   {
      // Error code 1, with no reason attached.
      Map<String, Object> result = new HashMap<String, Object>();
      result.put("error", 1);
      mObservableAPI.notifyObserversError(result);
   }

   /**
    * Handles connection failure to server.
    */
   @Override
   public final void onConnectionFailure()
   {
      mObservableAPI.notifyObserversConnectionFailure();
   }
   
}
