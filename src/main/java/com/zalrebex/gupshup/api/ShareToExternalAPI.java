/*
 * Tells the server that a message was shared through an external medium, as a one-way GET whose
 * reply is ignored.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

public final class ShareToExternalAPI extends ObservableAPI {
    
    /**
     * Static, and reset by every constructor call.
     */
    private static String BASE_API_URL = null;
    
    private Context mContext = null;
    
    public ShareToExternalAPI(Context context) {
        super(context);
        mContext = context;
        BASE_API_URL = Configuration.getGupShupBaseUrl();
    }
    
    /**
     * REPORTS A MESSAGE SHARED THROUGH AN EXTERNAL MEDIUM.
     */
    public final void sendShareExternalData(String shareMessageId, String shareMediumUsed){
        // Both the message id and the medium are required, otherwise nothing is sent.
        if(shareMessageId != null && shareMediumUsed != null){
            
            /****** CREATE PARAMS FOR API *****/
            RequestParams params = new RequestParams();
            params.put("method", "message.shareToTP");
            params.put("v", VERSION);
            params.put("medium", "MC_ANDROID");
            params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
            params.put("msgId", shareMessageId);
            params.put("dest", shareMediumUsed);
            
            // With a null handler there is no offline callback and no token-refresh wrapper,
            // because null is not a JsonHttpResponseHandler.
            RestClient.get(mContext, BASE_API_URL, params, null);
        }
    }
}
