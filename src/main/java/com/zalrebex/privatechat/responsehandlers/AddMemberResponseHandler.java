/*
 * Handles the server's reply to adding a member. After the base handler's success step, it reads
 * phone, status and join time from the JSON and stores a non-creator member for the handler's
 * group through PrivateGroupManager, then calls successResult.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroupMember;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response Handler for the add member webservice API.
 *
 */

public final class AddMemberResponseHandler extends PrivateJsonHttpResponseHandlerImpl
{
   private static String TAG = "PrivateAPI_AddMemberResponseHandler";

   /**
    * Constructor
    *
    * @param apiObj   Observable API object for notifying activities.
    * @param context   Activity context to add member to. Used for database access.
    */
   public AddMemberResponseHandler(ObservableAPI apiObj, Context context, String groupId)
   {
      super(apiObj, context, groupId);
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onSuccess(org.json.JSONObject)
    */
   @Override
   public final void onSuccess(JSONObject jsonMessage)
   {
      super.onSuccess(jsonMessage);

      // Each field keeps its default when the reply lacks that key; a join time of -1 marks an
      // absent or unparsed value.
      String userPhone = null, status = null;
      long joinDate = -1;
      // A parse error stops reading at that field, so the fields after it keep their defaults.
      try
      {
         if(jsonMessage.has("ph")){
        	  userPhone = jsonMessage.getString("ph");
         }
         if(jsonMessage.has("status")){
        	  status = jsonMessage.getString("status");  
         }
         if(jsonMessage.has("joined")){
        	 joinDate = Long.parseLong( jsonMessage.getString("joined") );  
         }
      }
      catch (JSONException | NumberFormatException e)
      {
    	  Log.e(TAG, "AddMemberResponseHandler:: onSuccess: Could not parse JSON response: " + e);
      }

      // This only logs: the member is still stored, with a null phone, and successResult still
      // runs.
      if(userPhone == null)
      {
    	 Log.e(TAG, "AddMemberResponseHandler:: onSuccess: Response does not contain essential fields");
      }

			PrivateGroupManager pgm = new PrivateGroupManager(mContext);
			
			PrivateGroupMember privateMember = new PrivateGroupMember(userPhone,mGroupId,status,false,joinDate);
			pgm.addMember( privateMember );
        
			successResult();
   }
   
}
