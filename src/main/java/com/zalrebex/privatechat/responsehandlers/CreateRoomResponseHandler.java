/*
 * Drives the observers of an ObservableAPI through a create-room request: start in onStart, then a
 * result map or an error map, then finish in onFinish. On success the room JSON goes to
 * ResponseUtils.handleRoomResponse. When that yields a group, the local read-message count may be
 * raised to the server's total, and the reply's url is sent to observers under "success". A null
 * reply, an unusable room reply, an HTTP error or a response error each becomes an error map with
 * an error code.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response Handler for the add room webservice API.
 *
 */

public final class CreateRoomResponseHandler extends JsonHttpResponseHandler
{
   private static String TAG = "PrivateAPI_CreateRoomResponseHandler";

   private Context mContext;
   private ObservableAPI apiObj;

   /**
    * Constructor
    *
    * @param apiObj   Observable API object for notifying activities.
    * @param context   Activity context to add room to. Used for database access.
    */
   public CreateRoomResponseHandler(ObservableAPI apiObj, Context context)
   {
      super();
      this.apiObj = apiObj;
      mContext = context;
      
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onStart()
    */
   @Override
   public final void onStart()
   {
      super.onStart();
      apiObj.notifyObserversStart();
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
    	 PrivateGroup group = ResponseUtils.handleRoomResponse(mContext, TAG, response);
    	 if(group != null)
    	 {
           Map<String, Object> result = new HashMap<String, Object>();
            try
            {
        		 PrivateGroupManager pgm = new PrivateGroupManager(mContext);
        		
        		 // The server's total arrives as a string and is parsed to an int.
        		 int totalMessages = Integer.parseInt(response.getString("totalMessages"));
        		 int readMessages = pgm.getNoOfReadMessage(group.getId());
        		 
        		 String declog = "type:" + group.getType() + " totalMsg:"+totalMessages + " readMsgs:"+readMessages;
        		 
        		 // Rooms of type "n" are always marked fully read. Other types are marked read
        		 // only when at most one message is unread: for example, total 10 and read 9 gives
        		 // 1, so the read count becomes 10, while read 8 leaves it unchanged.
        		 if(group.getType().equals("n"))
        			 pgm.setReadMessageCount(group.getId(), totalMessages);
        		 else
        		 {
        			 if( totalMessages-readMessages<=1)
        				  pgm.setReadMessageCount(group.getId(), totalMessages);
        		 }
        		
						result.put("success", response.get("url"));
					 
               
            }
            catch (JSONException e)
            {
               Log.e(TAG, "Could not get json object from Response: " + e.getMessage());
            }
            // This runs even when JSON reading failed; in that case observers get an empty map
            // instead of an error.
            apiObj.notifyObservers(result);
    	 }
    	 else
    	 {
    		 // The group returned by handleRoomResponse was null, so observers get error 1 even
    		 // though the HTTP call succeeded.
    		 Map<String, Object> result = new HashMap<String, Object>();
             result.put("error", 1);
             result.put("errorReason", "Unexpected API Response");
             apiObj.notifyObserversError(result);
    	 }
      }
      else
      {
         Map<String, Object> result = new HashMap<String, Object>();
         result.put("error", 1);
         result.put("errorReason", "Unexpected API Response");
         apiObj.notifyObserversError(result);
         
      }
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onFinish()
    */
   @Override
   public final void onFinish()
   {
      // Observers are told of the finish before the base class's own onFinish runs.
      apiObj.notifyObserversFinish();
      super.onFinish();
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onFailure(java.lang.Throwable, java.lang.String)
    */
   @Override
   public final void onFailure(Throwable error, String paramString)
   {
      super.onFailure(error, paramString);
      // Only HTTP status errors reach observers, carrying the status code and message; other
      // failures send nothing from here.
      if (error instanceof HttpResponseException)
      {
         String errorDetails = ((HttpResponseException) error).getStatusCode() + " | " + error.getMessage() + " | " + paramString;

         Map<String, Object> result = new HashMap<String, Object>();
         result.put("error", ((HttpResponseException) error).getStatusCode());
         result.put("errorReason", error.getMessage());
         apiObj.notifyObserversError(result);
      }
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onResponseError(java.lang.String)
    */
   @Override
   public final void onResponseError(String paramString)
   {
      // Sends error 1 with no errorReason, unlike the other error maps in this handler.
      Map<String, Object> result = new HashMap<String, Object>();
      result.put("error", 1);
      apiObj.notifyObserversError(result);
   }

   /* (non-Javadoc)
    * @see com.loopj.android.http.JsonHttpResponseHandler#onConnectionFailure()
    */
    @Override
   public final void onConnectionFailure()
   {
       apiObj.notifyObserversConnectionFailure();
   }
 
   
}
