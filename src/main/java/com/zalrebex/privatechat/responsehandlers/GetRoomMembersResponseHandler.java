/*
 * Turns a JSON array of members into PrivateGroupMember records for the handler's group and adds
 * each one through a single PrivateGroupManager. Observers are told of the start in onStart. After
 * the loop successResult runs, or errorResult runs when the array is null.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response Handler for the get members webservice API.
 *
 */

public final class GetRoomMembersResponseHandler extends PrivateJsonHttpResponseHandlerImpl
{
   private static String TAG = "PrivateAPI_GetMembersResponseHandler";

   /**
    * Constructor
    *
    * @param apiObj   Observable API object for notifying activities.
    * @param context   Activity context to get members to. Used for database access.
    */
   public GetRoomMembersResponseHandler(ObservableAPI apiObj, Context context,PrivateGroup group)
   {
      super(apiObj, context, group);
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onStart()
    */
   @Override
   public final void onStart()
   {
      super.onStart();
      mObservableAPI.notifyObserversStart();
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
			PrivateGroupManager pgm = new PrivateGroupManager(mContext);
         for (int i = 0, respLength = response.length(); i < respLength; i++)
         {
            JSONObject jsonMember;
            try
            {
               jsonMember = response.getJSONObject(i);
             
               // Each member starts as joined and not a creator; status is never read from the
               // reply.
               String userPhone = null, groupId= null,status ="joined", isCreator = "false";
               long joinDate = 0;
            
               if(jsonMember.has("ph")){
            	   userPhone = jsonMember.getString("ph");
               }
               // The group id comes from the handler's group, not from the JSON element.
               groupId = mPrivateGroup.getId();
               
               if(jsonMember.has("isCreator")){
            	   isCreator = jsonMember.getString("isCreator");
               }
               if(jsonMember.has("joined")){
            	   joinDate = Long.parseLong( jsonMember.getString("joined") );
               }
               
               // A missing phone, or a join time that is absent or equal to 0, skips the member
               // with only a log line.
               if(userPhone == null || joinDate == 0 || isCreator == null || groupId == null)
               {
            	  Log.e(TAG, "GetRoomMembersResponseHandler:: Response does not contain essential fields");
               }
               else
               {
            	   // Boolean.valueOf is true only for "true" in any letter case, so a value such
            	   // as "yes" or "1" gives a non-creator.
            	   PrivateGroupMember groupMember = new PrivateGroupMember( userPhone,groupId,status,Boolean.valueOf(isCreator),joinDate );
            	   
            	   pgm.addMember( groupMember );
           
               }
            }
            catch (JSONException e)
            {
            	// A JSON error skips only this element; the loop continues with the next one.
            	Log.e(TAG, "GetRoomMembersResponseHandler:: onSuccess: Could not parse JSON response", e);
            }
         }
         // Runs after the loop whatever number of members were skipped.
         successResult();
      }
      else
      {
         errorResult();
      }
   }

   
   
}
