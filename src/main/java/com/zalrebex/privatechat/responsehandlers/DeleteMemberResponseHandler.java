package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response Handler for the delete rooms webservice API.
 *
 */

public final class DeleteMemberResponseHandler extends PrivateJsonHttpResponseHandlerImpl
{
   private static String TAG = "PrivateAPI_DeleteMemberResponseHandler";

   /**
    * Constructor
    * 
    * @param apiObj   Observable API object for notifying activities.
    * @param context   Activity context to delete rooms from. Used for database access.
    */
   public DeleteMemberResponseHandler(ObservableAPI apiObj, Context context, String groupId)
   {
      super(apiObj, context, groupId);
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onSuccess(org.json.JSONObject)
    */
   @Override
   public final void onSuccess(JSONObject response)
   {
      super.onSuccess(response);
      if (response != null)
      {
       /* A non-empty group id is handled as a single-room response,
        * otherwise the response is handled for all rooms. */
    	boolean success;
    	// A null or empty group id selects the delete-all-rooms path.
    	if(mGroupId!=null && mGroupId.length()>0)
    		success = ResponseUtils.handleDeleteRoomResponse(mContext, TAG, response, mGroupId);
    	else
        	success = ResponseUtils.handleDeleteAllRoomsResponse(mContext, TAG, response);
   	
         // When handling fails, observers receive no notification from this method.
         if (  success )
         {
            Map<String, Object> result = new HashMap<String, Object>();
            try
            {
                // A missing "successful" key is logged, and observers still get the empty result.
                result.put("success", response.get("successful"));
            }
            catch (JSONException e)
            {
               Log.e(TAG, "DeleteMemberResponseHandler::onSuccess: Could not get json object from Response: ", e);
            }

            mObservableAPI.notifyObservers(result);
         }
      }
   }
   
  
}
