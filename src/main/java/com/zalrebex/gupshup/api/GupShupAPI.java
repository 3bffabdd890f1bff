/*
 * Requests a session token for the stored account username and returns whether the token handler
 * reports success. A static flag on JsonTokenResponseHandler stops a second fetch from starting
 * while one is in progress. That flag is set before the POST and cleared after the result is read.
 * No request is made when the username is missing or blank.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;

import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public final class GupShupAPI {
	
	
	/**
	 * Returns false without a request when there is no usable username or another fetch holds the
	 * flag.
	 */
	public static boolean getToken(final Context mContext) {
		
			boolean success = false;
			final String username = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
						
			if(username != null && username.trim().length() != 0) {
				
				// The flag is checked and then set, so a fetch already in progress makes this call
				// return false.
				if(!JsonTokenResponseHandler.isFetchingToken()) {
					JsonTokenResponseHandler.setFetchingToken(true);	
					final JsonTokenResponseHandler jresponseHandler = new JsonTokenResponseHandler(mContext);
					
					final String baseURL = Configuration.getGupShupBaseUrl(); 

					final Map<String,String> params = new HashMap<String, String>();
					params.put("v","1.2");
					params.put("method","client.getToken");
					params.put("phone",username);
					params.put("medium", mContext.getString(R.string.android_medium));
					params.put("deviceType", "ANDROID");
					// The device id from Utils is sent together with the phone number.
					params.put("deviceId", Utils.getDeviceID(mContext));	
					params.put("mode", mContext.getString(R.string.json));										
					
					RestClient.post(mContext,baseURL, params, jresponseHandler);
				
					// The result is read from the handler right after RestClient.post returns, and
					// the flag is cleared only after that.
					success = jresponseHandler.getResult();
					
					JsonTokenResponseHandler.setFetchingToken(false);
				}
				
			}
		return success;
}

}
