/*
 * Base for the screens that send the stored verification code by SMS. onCreate reads the code,
 * phone, country code and pool number from shared preferences and builds the message body, and the
 * send button passes it to SmsManager with sent and delivery PendingIntents. Two receivers,
 * registered on each send tap and unregistered in onPause, turn the radio's reports into toasts.
 * On a successful delivery they call onActivityResult, which records the registration step and
 * hands the phone number to VerifyingActivity. Subclasses supply the layout through
 * setContentViewForActivity, and the views onCreate touches are the fields setupView binds.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

/**
 * 
 * This activity displays the texts prior to sending the verification code to registered number
 */
public abstract class VerifCodeBaseActivity extends BaseActivity
{
    /**
     * These four are filled from shared preferences in onCreate, and only when a non-empty
     * verify_code is stored; otherwise they stay null.
     */
    String                      verifCode;
    String                      phone;
    String                      countryCode;
    String                      poolNo;

    TextView                    mTvPhone;
    Button                      mBtnSend;
    Button                      mBtnChangeNumber;

    /**
     * The text the send button sends; it stays null when no code was stored.
     */
    String                      smsBody;
    /**
     * Serves as the request code of both PendingIntents and as the request code onActivityResult
     * checks, so a successful delivery report reaches the registration branch there.
     */
    public int            INTENT_INVOKE_SMS = 0;

    Activity                    mContext;
    Resources                   resources;

    /**
     * These action strings are shared by the PendingIntents and the IntentFilters; each pair must
     * match for a report to reach its receiver.
     */
    final String                SENT      = "SMS_SENT";
    final String                DELIVERED = "SMS_DELIVERED";
    /**
     * Lets onPause unregister only after a send tap has registered the receivers.
     */
    private boolean receiversRegistered = false;

    /**
     * Handles the sent report. RESULT_OK leaves the progress running, because the delivery report
     * ends it; each listed failure ends it and shows a short toast; any other code is ignored.
     */
    BroadcastReceiver           smsSendingListener          = new BroadcastReceiver() 
    {
	    @Override
	    public void onReceive( Context context, Intent intent ) 
	    {
	        switch( getResultCode() ) 
	        {
	        	case Activity.RESULT_OK:
	        		break;
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            	endProgress();
	                Toast.makeText( getBaseContext(), "Generic failure", Toast.LENGTH_SHORT ).show();
	                break;
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
	            	endProgress();
	                Toast.makeText( getBaseContext(), "Radio off", Toast.LENGTH_SHORT ).show();
	                break;
	            case SmsManager.RESULT_ERROR_NULL_PDU:
	            	endProgress();
	                Toast.makeText( getBaseContext(), "Null PDU", Toast.LENGTH_SHORT ).show();
	                break;
	            case SmsManager.RESULT_ERROR_NO_SERVICE:
	            	endProgress();
	                Toast.makeText( getBaseContext(), "No service", Toast.LENGTH_SHORT ).show();
	                break;
	        }
	    }
	};
    
    BroadcastReceiver           smsDeliveryListener         = new BroadcastReceiver()
    {

		@Override
		public void onReceive( Context context, Intent intent ) 
		{
			// Progress ends on every delivery report, whatever its result.
			endProgress();
	        switch( getResultCode() ) 
	        {
	            case Activity.RESULT_OK:
	            	onActivityResult( INTENT_INVOKE_SMS, Activity.RESULT_OK, null );
	                break;
	            case Activity.RESULT_CANCELED:
	                Toast.makeText( getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT ).show();
	                break;
	        }
			
		}
    	
    };

    View.OnClickListener btnChangeNumberListener = new View.OnClickListener()
    {

        @Override
        public void onClick( View v )
        {
            Intent intent = new Intent( mContext, ChangePhone.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            mContext.startActivity( intent );
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
    	// Must come before setContentViewForActivity, because Android rejects window features once
    	// content is set.
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );
        setContentViewForActivity();
        mContext = this;
        resources = getResources();
        // A missing or empty code leaves the fields and smsBody unset, so the screen shows only
        // the layout's own text.
        String verificationCode = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "verify_code");
        if (verificationCode != null && !verificationCode.equals("")) {
        	poolNo = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "pool_no");
        	verifCode = verificationCode;
        	countryCode = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code");
        	phone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "phone");
        	// mTvPhone must already be bound here; a stored phone of 4412345 is shown as +4412345.
        	mTvPhone.setText( Html.fromHtml(String.format(resources.getString( 2131099829 ), "+" + phone)));
	        
	        // The body is two resource strings around the code: for code 4821 it reads the first
	        // string, a space, 4821, a period, then the second string.
	        smsBody = mContext.getString( 2131099814 ) + " " + verifCode + "." + mContext.getString( 2131099815 );
        }
        mBtnSend.setOnClickListener( btnSendListener );
        mBtnChangeNumber.setOnClickListener( btnChangeNumberListener );
    }
    
    @Override
    public void setupView()
    {
    	// Binds the views onCreate uses; the subclasses shown here call this first in their
    	// overrides.
    	mTvPhone = (TextView)findViewById(R.id.tv_phone);
		mBtnSend = (Button)findViewById( R.id.btn_send );
		mBtnChangeNumber = (Button)findViewById( R.id.btn_change_number );
    }
    
    abstract protected void setContentViewForActivity();

    /**
     * Sends the stored verification SMS only when connected. The receivers are registered on every
     * tap, and onPause unregisters them.
     */
    View.OnClickListener btnSendListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            if( !Connectivity.isConnected( mContext ) )
            {
                showNoConnError();
            }
            else
            {
            	String TAG = VerifCodeBaseActivity.this.TAG;
            	// Progress starts before the send and is ended by a receiver's report or by the
            	// IllegalArgumentException handler.
            	startProgress();
            	PendingIntent piSend = PendingIntent.getBroadcast( VerifCodeBaseActivity.this, INTENT_INVOKE_SMS, new Intent( SENT ), 0 );
                PendingIntent piDelivered = PendingIntent.getBroadcast( VerifCodeBaseActivity.this, INTENT_INVOKE_SMS, new Intent( DELIVERED ), 0 );
                // Both receivers are registered before sending, so neither report arrives unheard.
                registerReceiver(smsSendingListener, new IntentFilter( SENT ) );
                registerReceiver( smsDeliveryListener, new IntentFilter( DELIVERED ) );
                receiversRegistered = true;
                
                ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.VERIFICATION_STARTED, null );
                try {
                    SmsManager sm = SmsManager.getDefault();
                    String message = smsBody;
					// fall back to the default pool number when none is stored
					String destinationAddress = poolNo;
					try {
						// The fixed number is used only when no pool number is stored and the body
						// is non-empty; an empty body keeps the empty address.
						if (TextUtils.isEmpty(destinationAddress) && !TextUtils.isEmpty(message)) {
							destinationAddress = "+15555550100";
						}
	                    sm.sendTextMessage( destinationAddress,null,message,piSend,piDelivered);
					} catch (IllegalArgumentException e) {
						// SmsManager throws IllegalArgumentException for an empty address or body;
						// these checks only choose which log lines to write, and the progress
						// indicator is ended with a short notice.
						endProgress();
						Toast.makeText( getBaseContext(), "SMS not sent", Toast.LENGTH_SHORT ).show();
						if (message == null || message.equals("")) {
							Log.e(TAG, "java.lang.IllegalArgumentException: Invalid message body: sendTextMessage", e);
						}
						if (destinationAddress == null || destinationAddress.equals("")) {
							Log.e(TAG, "java.lang.IllegalArgumentException: Invalid destinationAddress: sendTextMessage", e);
						}
						Log.e(TAG, "java.lang.IllegalArgumentException: sendTextMessage", e);
					}
                } catch(java.lang.NullPointerException npe) {
                	Log.e(TAG, "java.lang.NullPointerException: sendTextMessage", npe);
                }
            }
        }
    };

    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		Utils.logString(TAG, "onACtivityResult()", false, "::" + data);
        // Reached from the delivery receiver with INTENT_INVOKE_SMS. It marks step 1 of the
        // registration flow, passes the phone to VerifyingActivity, and finishes this screen so
        // Back does not return to it.
        if(requestCode == INTENT_INVOKE_SMS){
        	// set reg status flag
        	SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_flow_step", "1");
        	
        	Intent intent = new Intent(this, VerifyingActivity.class);
        	intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            intent.putExtra(
                "number_used_for_registration",
                phone );
            startActivity(intent);
            this.finish();
        }
	}
	
	/**
	 * Finishes early once an account is configured; super.onResume still runs, as Android
	 * requires.
	 */
	protected void onResume(){
		// if account is already configured, no need to be here. finish()
		if (SharedPrefrencesUtils.isAccountConfigured(mContext)) {
			finish();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		// The fields are kept after unregistering, so a later send tap registers them again.
		try {
			if (receiversRegistered) {
			    if (smsSendingListener != null){
			    	unregisterReceiver(smsSendingListener);
			    }
			    if (smsDeliveryListener != null){
			    	unregisterReceiver(smsDeliveryListener);
			    }
			    receiversRegistered = false;
			}
		} catch( IllegalArgumentException ie ) {
			// If a receiver is not registered, unregisterReceiver throws; the error is logged and
			// receiversRegistered stays true.
			Log.e( TAG, "Catched Exception - Broadcast Receiver may not be registered", ie );
		}
		super.onPause();
	}
}
