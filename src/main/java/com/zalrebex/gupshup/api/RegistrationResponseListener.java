/*
 * Reacts to the outcome of a phone-registration API call. On success it either saves the returned
 * phone number as the account username, when the reply holds a token, or sends the user to a
 * domestic or international verification screen; on error it shows a dialog. The Context and
 * Handler given at construction are shared by every callback, and the Handler receives message 3
 * then 0, which the file's comments tie to hiding the progress dialog and notifying the UI. An
 * optional RegistrationComplete listener is told about the initial registration only on the
 * no-token path.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.ui.VerifyCodeActivity;
import com.zalrebex.replyall.ui.VerifyCodeIntlActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.Map;

public class RegistrationResponseListener implements APIResponseListener {
    
    private Context mContext = null;
    private Handler mHandler = null;
    
    public RegistrationResponseListener (Context context, Handler handler) {
        super();
        mContext = context;
        mHandler = handler;
    }
    
    /**
     * INTERFACE FOR COMMUNICATION BACK.
     */
    public interface RegistrationComplete {
        public void onInitialRegistration();
    }

    /**
     * Holds at most one callback; it stays null until addRegistrationComplete is called, and a
     * null value means nobody is notified.
     */
    private RegistrationComplete listener = null;
    
    /**
     * REGISTER WITH THE OUTSIDE INVOKING CLASS.
     */
    public final void addRegistrationComplete(RegistrationComplete checkListener){
        // Replaces any earlier listener, so only the most recent registration is called back.
        this.listener = checkListener;
    }
    
    /**
     * RESPONSE FROM THE API.
     */
    @Override
    public void onStart(Map<String,Object> dataVector) {
    }

    @Override
    public void onSuccess(Map<String,Object> dataVector) {
        // The event is tracked as "success" before the map is checked, so a null map is still
        // counted.
        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PHONE_NO_VALIDATED, "success");
        if(dataVector != null)
        {
            // SUCCESS NOW CHECK THE RESPONSE ACCORDINGLY
            Intent intent = new Intent();
            String contactNumber = null;
            String verifyCode = null;
            // A "token" key selects the configured-account path: the phone is saved and no screen
            // is started.
            if(dataVector.containsKey("token")){
                contactNumber = null;
                if(dataVector.containsKey("phone")){
                    contactNumber = (String)dataVector.get("phone");
                    // Collapse a doubled dash in the returned number
                    if(contactNumber.contains("--")){
                        // replaceFirst drops the first dash in the whole string, so "91--9876"
                        // becomes "91-9876".
                        contactNumber = contactNumber.replaceFirst("-", "");
                    }
                }
                // If "phone" is absent, contactNumber stays null and null is stored as the
                // username.
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "account_username", contactNumber);
                String msg = "in configuring account number is stored as:"+contactNumber;
            }
            else {
                boolean isInternationalUser = false;
                if(dataVector.containsKey("phone") && dataVector.containsKey("code")) {
                    
                    contactNumber = (String)dataVector.get("phone");                    
                    verifyCode = (String)dataVector.get("code");
                    
                    // A code that is null, empty or only spaces marks the user as international;
                    // for example " " trims to length 0.
                    if( verifyCode == null || verifyCode.trim().length() == 0){
                        // INTERNATIONAL USER                        
                        isInternationalUser = true;
                    }
                    else {                        
                        // The code is stored only on the domestic path, before the verification
                        // screen opens.
                        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "verify_code", verifyCode);
                        isInternationalUser = false;
                    }
                }
                else {
                    // Missing "phone" or "code" also falls back to the international screen.
                    String msg = "is international user:"+dataVector.containsKey("phone");
                    isInternationalUser = true;
                }
             
                if(isInternationalUser) intent.setClass(mContext,  VerifyCodeIntlActivity.class);
                else {
                    // Only the domestic screen receives the phone number as an extra.
                    intent.putExtra("phone", contactNumber);
                    intent.setClass(mContext,  VerifyCodeActivity.class);
                }
                                
                if(listener!=null) listener.onInitialRegistration();
                
                // CLEAR_TOP removes any activities above an existing instance of the target
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                if(isInternationalUser) mContext.startActivity(intent);
                else {
                    if(verifyCode != null && verifyCode.length() > 0){
                        
                        mContext.startActivity(intent);
                    }
                    else {
                        // hide the progress dialog, then notify the UI
                        mHandler.sendEmptyMessage(3);
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    }

    @Override
    public void onError(Map<String,Object> dataVector) {
        // Tracked as "error" even when the map is null.
        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PHONE_NO_VALIDATED, "error");
        if(dataVector != null)
        {
            // Map.get returns null when "error" is absent, so the dialog may get a null message.
            String errorMsg = (String)dataVector.get("error");
            Utils.showDialog(mContext, errorMsg, null);
        }
    }

    @Override
    public void onFinish(){
    }
    
    /**
     * SEND THE NOTIFICATION TO THE MAIN UI WHEN THE CONNECTION FAILS.
     */
    @Override
    public void onConnectionFailure(){
        // Same 3-then-0 message order as the success path without a code.
        mHandler.sendEmptyMessage(3);
        mHandler.sendEmptyMessage(0);
    }
}
