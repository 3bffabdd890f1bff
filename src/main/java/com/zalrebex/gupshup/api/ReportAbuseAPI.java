/*
 * Sends a report-abuse request for one message and turns the JSON reply into a map for the
 * observers of ObservableAPI. The constructor keeps the Context and Handler and sets the shared
 * static URL from Configuration. reportAbuse issues a GET through RestClient with an anonymous
 * JsonHttpResponseHandler. Handler messages 2 and 3 show and hide the progress dialog, and
 * observers hear of start, finish, the result or a connection failure.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportAbuseAPI extends ObservableAPI {

    /**
     * Static, so each construction overwrites the URL for every instance.
     */
    private static String API_REPORT_ABUSE = null;
    
    private Context mContext= null;
    
    Handler mHandler = null;
    
    public ReportAbuseAPI(Context context, Handler handler) {
        super(context);
        mContext = context;
        mHandler = handler;
        API_REPORT_ABUSE = Configuration.getGupShupBaseUrl();
    }

    /**
     * The token is read from preferences on each call, and msgId is sent unchanged.
     */
    public final void reportAbuse(String msgId) {
        
        /****** CREATE PARAMS FOR API *****/
        RequestParams params = new RequestParams(); 
        params.put("v", VERSION);
        params.put("method", "gupshup.reportAbuse");
        params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

        params.put("flagType", "OTHER");
        params.put("msgId", msgId);
        params.put("text", "");

        // RestClient.get sends nothing when offline and calls onConnectionFailure instead. Since
        // the params hold a token, this handler is wrapped so that a reply asking for a token
        // refresh re-sends the request with the new token.
        RestClient.get(mContext,API_REPORT_ABUSE, params, new JsonHttpResponseHandler() {
            @Override
            public final void onStart() {
            	// show the progress dialog
            	mHandler.sendEmptyMessage(2);
                notifyObserversStart();
            }

            @Override
            public final void onFinish() {
            	// hide the progress dialog
            	mHandler.sendEmptyMessage(3);
                notifyObserversFinish();
            }

            @Override
            public final void onFailure(Throwable error, String content) {
            	// On failure only the dialog is hidden; observers get no result.
            	mHandler.sendEmptyMessage(3);
            }

            @Override
            public final void onSuccess(JSONObject data) { 
            	// Hiding first keeps the dialog closed even if parsing throws below.
            	mHandler.sendEmptyMessage(3);
                // HANDLE THE RESPONSE
            	try {
            	    // A reply without "response" produces no observer notice at all.
            	    if(data.has("response")){
            	        // Any "success" key counts, whatever its value.
            	        if(data.getJSONObject("response").has("success")){
            	            // THIS MEANS THE MESSAGE IS REPORTED AS ABUSE SUCCESSFULLY
            	            // BROADCAST THE SUCCESSFULL RESULT TO THE OBSERVERS.
            	            Map<String,Object> dataVector = new HashMap<String,Object>();
            	            dataVector.put("SUCCESS", 1);
            	            notifyObservers(dataVector);
            	        }
            	        else {
            	            // The error is read from the top level of the reply, not from inside
            	            // "response".
            	            if(data.has("error")){
            	                JSONObject oError = data.getJSONObject("error");
            	                if(oError.has("msg")){
            	                    String msg = oError.getString("msg");
            	                    Map<String,Object> dataVector = new HashMap<String,Object>();
                	                dataVector.put("ERROR", msg);
                	                notifyObservers(dataVector);
                	                // Returning here keeps the generic message below from being
                	                // sent as well.
                	                return;
            	                }
            	            }
            	            // Fallback used when there is no "error" object or it lacks "msg".
            	            Map<String,Object> erroVector = new HashMap<String,Object>();
            	            erroVector.put("ERROR", "Could not report as abuse.");
            	            notifyObservers(erroVector);
            	        }
            	    }
				} catch (JSONException e) {
					// Parse errors are only logged; observers are not told.
					Log.e("ReportAbuseAPI", "Report Abuse::", e);
				}
            }
            
            @Override
            public final void onResponseError(String error) {
                Log.e("ReportAbuseAPI", "Error parsing JSON: "+ error);
            }
            
            /**
             * MESSAGE NOTIFY FROM MAIN UI.
             */        
            @Override
            public final void onConnectionFailure(){
                mHandler.sendEmptyMessage(3);
                mHandler.sendEmptyMessage(0);
                // Observers are notified after the dialog is hidden and the UI is told.
                notifyObserversConnectionFailure();
            }
        });
    }
}
