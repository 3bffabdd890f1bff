/*
 * Screen where the user types the received verification code, which is then checked with the
 * server. The submit button validates the input locally and either starts a VerifyUserTask or
 * posts an error message to handler; every text change posts a message that clears the error. The
 * task sends the code through RegistrationAPI. Its callbacks end the progress indicator, store the
 * returned phone as the account username, open ProfileActivity when no group is stored, and report
 * failures through the same handler.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.RegistrationAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Map;

/**
 * 
 * This activity asks for the verification code entered by the user and verifies it for registering.
 */
public class VerifyCodeIntlActivity extends VerifyCodeIntlBaseActivity
{
    private LayoutInflater layoutInflater;
    private TextView mTvTitle;
    private EditText mEtVerifCode;
    private Button mBtnSubmit;
    private LinearLayout mLlVerifCodeStatus;
    /**
     * Screen name returned by getCurrentScreen for tracking.
     */
    private final String GA_TAG = "RegVerifyMT";
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );
        layoutInflater = getLayoutInflater();
        mTvTitle.setText(2131099846);
        mBtnSubmit.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String verifCode = mEtVerifCode.getText().toString();
                // Accepts exactly MAX_VERIF_CODE digits: the length is measured after trimming,
                // but the digit check runs on the raw text, so surrounding spaces fail it. With a
                // limit of 6, 123456 passes, 12345 fails on length and " 123456" fails the digit
                // check.
                if( verifCode.trim().length() == MAX_VERIF_CODE && TextUtils.isDigitsOnly( verifCode ) )
                {
                    VerifyUserTask verifyTask = new VerifyUserTask( mContext );
                    // The trimmed code is what gets sent.
                    verifyTask.setVerifCode( verifCode.trim() );
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.VERIFICATION_STARTED, null );
                    verifyTask.execute();
                }
                else
                {
                    handler.sendEmptyMessage( 1 );
                }
            }
        } );

        mEtVerifCode.addTextChangedListener( new TextWatcher()
        {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Any edit clears a shown error, so it disappears as the user corrects the code.
                handler.sendEmptyMessage( -1 );
            }
        } );
    }

    /**
     * Message codes: 1 is a malformed code, 0 is a failed or phoneless server answer, and -1
     * clears the status area. Built as a field, so it runs on the thread that creates the
     * activity, and API callbacks update views through it.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case 1:
                    UtilsUI.addValidationView(
                        mContext,
                        layoutInflater,
                        mLlVerifCodeStatus,
                        getString( 2131099942 ),
                        true );
                    break;
                case -1:
                    // clear validation UI
                    UtilsUI.removeValidation( mLlVerifCodeStatus );
                    break;
                case 0:
                    // verification failed or returned no phone number. Sent by onError & onSuccess
                    UtilsUI.addValidationView(
                        mContext,
                        layoutInflater,
                        mLlVerifCodeStatus,
                        getString( 2131099943 ),
                        true );
                    break;
            }
        }
    };
    
    @Override
    protected void onResume(){
		// if account is already configured, no need to be here. finish()
		if (SharedPrefrencesUtils.isAccountConfigured(mContext)) {
			finish();
		}
		super.onResume();
	}

    /**
     * Runs the verification off the main thread; setVerifCode must be called before execute, or
     * verifyUser receives a null code.
     */
    final class VerifyUserTask extends AsyncTask
    {
        String verifCode;
        Context context;
        RegistrationAPI regAPI;

        public VerifyUserTask( Context context )
        {
            this.context = context;
        }

        public void setVerifCode( String verifCode )
        {
            this.verifCode = verifCode;
        }

        @Override
        protected Object doInBackground( Object... params )
        {
            // A new RegistrationAPI is made for each run, and the observer is added before
            // verifyUser so that no callback is missed.
            regAPI = new RegistrationAPI( context, mGenericHandler );
            regAPI.addObservers( new APIResponseListener()
            {
            	@Override
                public void onStart( Map<String, Object> data )
                {
            		startProgress();
            	}

                @Override
                public void onSuccess( Map<String, Object> items )
                {
                	endProgress();
                    // A null result only ends the progress; a result without a phone is shown as a
                    // failure.
                    if( items != null )
                    {
                    	if( !items.containsKey( "phone" ) )
                        {
                        	handler.sendEmptyMessage( 0 );
                        }
                        else
                        {
                            String phone = (String)items.get( "phone" );
                            // A doubled hyphen is reduced by dropping the first one: 44--7700
                            // becomes 44-7700.
                            if (phone.contains("--")) {
                            	phone = phone.replaceFirst("-", "");
                            }

                            SharedPrefrencesUtils.insertOrUpdateSharedPreferences( mContext, "account_username", phone );
                            ReplyAll.getTracker().trackEvent( mContext, GATracker.GAEvents.VERIFICATION_COMPLETED, null );
                            String group = SharedPrefrencesUtils.getStringSharedPreferences( mContext, "group" );
                            // ProfileActivity opens only when no group is stored; this screen is
                            // not finished here.
                            if(  null == group || group.length() <= 0 ) 
                            {
                            	Intent intent = new Intent (mContext, ProfileActivity.class);
                            	intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                                intent.putExtra("registration_flow", true); // triggered from registration flow.
                                mContext.startActivity( intent );
                            }
                            // Device info is sent for every verified phone, whether or not the
                            // profile screen was opened.
                            regAPI.sendDeviceInfo( Utils.populateDisplayMatrics( mContext ) );
                        }
                    }
                }

                @Override
                public void onError( Map<String, Object> error )
                {
                	endProgress();
                    handler.sendEmptyMessage( 0 );
                }

                @Override
                public void onConnectionFailure()
                {
                	endProgress();
                    showNoConnError();
                }

                @Override
                public void onFinish()
                {
                	endProgress();
                }
            } );
            regAPI.verifyUser( verifCode, true );
            return null;
        }
    };

    @Override
    public void setupView()
    {
    	// Binds the inherited views as well as this screen's own, since it calls no super
    	// setupView; the description text is HTML from resources.
    	mTvTitle = (TextView)findViewById(R.id.tv_title);
    	mTvTryAgain = ( TextView )findViewById( R.id.tv_try_again );
		mTvPhone = (TextView)findViewById(R.id.tv_phone);
		mBtnSend = (Button)findViewById( R.id.btn_send );
		mBtnChangeNumber = (Button)findViewById( R.id.btn_change_number );
		mEtVerifCode = (EditText)findViewById(R.id.et_verif_code);
        mBtnSubmit = (Button)findViewById(R.id.btn_submit); 
        mLlVerifCodeStatus = (LinearLayout)findViewById(R.id.ll_verif_code_status);
        TextView tvVerifCodeDesc = (TextView)findViewById(R.id.tv_verif_code_desc_mt);
        tvVerifCodeDesc.setText(Html.fromHtml(getString( 2131099938 )));
    }

	@Override
	protected void setContentViewForActivity() {
		setContentView(2130903152);
	}

	@Override
	public void onBackPressed() {
		// When reg_intl_retry_count reads 0, Back goes through the default handling; any other
		// count just finishes this activity.
		if (SharedPrefrencesUtils.getLongSharedPreferences(mContext,
				"reg_intl_retry_count") == 0L) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}
}
