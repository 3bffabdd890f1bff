/*
 * Sends one of three contact actions for a list of contacts: invite to the app, forward a message,
 * or invite to a group. The action string given at construction picks the API method. sendRequest
 * builds a comma-separated list of valid phone numbers, falling back to a synced phone record when
 * the validated one has none. It posts the request through RestClient with a handler from
 * getSharedOrInviteHandler, and sends nothing if no number is found.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserPhone;

import java.util.List;

public final class UserActionAPI extends ObservableAPI {
    
    /**
     * Compared case-insensitively with mAction in sendRequest.
     */
    public static String INVITE = "invite";
    public static String FORWARD = "forward";
    public static String TAF = "taf";
    
    private static String BASE_API_URL = null;
    
    private List<Contact> mContactList = null;
    
    private String mAction = "";
    
    public UserActionAPI(Context context, String action) {
        super(context);
        BASE_API_URL = Configuration.getGupShupBaseUrl();
        mAction = action;
    }
    

    /**
     * SENDS THE REQUEST FOR THE CONFIGURED ACTION.
     */
    public final void sendRequest(List<Contact> invitedList, String msgId){
    	
    	// Kept so the response handler can receive the same list.
    	mContactList = invitedList;
    	
        StringBuffer sbuff = new StringBuffer();
        for(Contact c : invitedList){
            // build a stringbuffer with all the comma separate phone numbers
            UserPhone mcu = UserPhone.validateContactPhone(mContext, c);
            // Contacts whose phone does not validate are skipped entirely.
            if(mcu != null && mcu.isValid())
            {
                String cnPhone = mcu.getCnPhone();
                
                if(cnPhone != null){
                    sbuff.append(cnPhone).append(",");
                }
                else {
                    // Used only when the validated phone has no number of its own.
                    SyncedPhone syn = SyncedPhone.buildFromPhoneId(mContext, c.getPhoneID());
                    if(syn != null){
                        cnPhone = syn.getCnPhone();
                        if(cnPhone != null && cnPhone.length() > 0){
                            sbuff.append(cnPhone).append(",");
                        }
                    }
                }
            }
        }
        
        if(sbuff.length() > 0){
            // Removes the trailing comma: "111,222," becomes "111,222".
            sbuff.deleteCharAt((sbuff.length()-1));
        }
        
        // An empty list means no request is made at all.
        if(sbuff.length() > 0){
        
        
            String phoneNos = sbuff.toString();
            
            /****** CREATE PARAMS FOR API *****/
            RequestParams params = new RequestParams(); 
            params.put("v", VERSION);
            params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
            params.put("medium", "MC_ANDROID");
            JsonHttpResponseHandler responseListener = null;
            
            // An action matching none of the three still posts, but with no method and a null
            // handler.
            if(mAction.equalsIgnoreCase(TAF)){
            	params.put("method", "gupshup.invite");
                // This action sends the numbers under "phones", while the other two use "phone".
                params.put("phones", phoneNos);
                // Its handler is tagged "taf", while forward and invite share the "invite" tag.
                responseListener = getSharedOrInviteHandler(mContactList, "taf", "UserActionAPI");
            }else if(mAction.equalsIgnoreCase(FORWARD)){
            	params.put("method", "message.share");
                params.put("phone", phoneNos);
                params.put("msgId", msgId);
                // The group id comes from preferences at send time.
                params.put("groupId",SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group_id"));
                responseListener = getSharedOrInviteHandler(mContactList, "invite", "UserActionAPI");
            }else if(mAction.equalsIgnoreCase(INVITE)){
            	params.put("method", "group.invite");
                params.put("phone", phoneNos);
                params.put("groupId",SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group_id"));
                responseListener = getSharedOrInviteHandler(mContactList, "invite", "UserActionAPI");
            }

            // DISPATCH THE NETWROK CALL
            RestClient.post(mContext,BASE_API_URL, params, responseListener);
        }
    }

}
