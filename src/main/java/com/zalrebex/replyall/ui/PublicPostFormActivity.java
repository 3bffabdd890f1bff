/*
 * Lets the user compose a public post of up to 140 characters and send it through the post API.
 * The text can be prefilled with promotional text or with text shared into the screen. A text
 * watcher enables the send button and updates the remaining-character counter, and the API
 * observer re-enables sending when a request ends. A successful post sets the "public_refresh"
 * preference, shows a toast and closes the screen. A broadcast receiver registered in onResume and
 * removed in onPause refreshes the profile picture when a group image is cached.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker.GAEvents;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomToast;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Map;

public class PublicPostFormActivity extends BaseActivity implements OnClickListener {

	Activity mContext = null;
	EditText mEditTextMessage = null;
	TextView mTextViewMessageCount = null;
	private TextView mTVHeader =null;
	private Button mBtnSend =null,mBtnCancel =null;
	private GupShupPostAPI mGupshupPostAPI=null;
	private boolean mBroadCastReceiverRegistered = false;
	protected BroadcastReceiver mGroupImageSavedInCache=null;
	private final String GA_TAG = "Post";
	private ImageView mImageViewUserPic;
	private String mShareText = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext =this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_group_post_form);

		mGupshupPostAPI = new GupShupPostAPI(this,mGenericHandler);

		mGupshupPostAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> data) {
				// On success, "public_refresh" is stored as true before the screen closes. An
				// "error" entry instead shows its text prefixed with "Error: " and leaves the
				// screen open.
				if(data.containsKey("success")){
					ReplyAll.getTracker().trackEvent(mContext, GAEvents.POST_RESULT, "success");
					CustomToast.getCustomToast(mContext, getString(R.string.promo_post_success), true).show();
					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);
					mContext.finish();

				}else if(data.containsKey("error")){
					String error = "Error: " + (String)data.get("error");
					Utils.showToastLong(mContext, error, false);
				}
			}

			@Override
			public void onStart(Map<String, Object> data) {}
			@Override
			public void onFinish() {
				// Re-enables the send button that onClick disabled, whatever the request's
				// outcome.
				manageSend(1);
			}
			@Override
			public void onError(Map<String, Object> data) {
				if(data!=null && data.containsKey("error")){
					ReplyAll.getTracker().trackEvent(mContext, GAEvents.POST_RESULT, "error");
					Utils.showDialog(mContext, getString(R.string.post_error_dialog_title),getString(R.string.alert_dialog_ok_button));
				}
			}

			@Override
			public void onConnectionFailure() {
				showNoConnError();
				manageSend(1);
			}


		});

		mBtnSend = (Button)findViewById(R.id.content_gupshup_form_send);
		mBtnCancel= (Button)findViewById(R.id.content_gupshup_form_cancel);
		mTVHeader = (TextView) findViewById(R.id.content_gupshup_group);
		mTextViewMessageCount = (TextView)findViewById(R.id.content_gupshup_form_message_count);
		mEditTextMessage = (EditText)findViewById(R.id.content_gupshup_form_message);
		mImageViewUserPic = (ImageView)findViewById(R.id.content_gupshup_group_user_pic);
		((TextView)findViewById(R.id.activity_title)).setText(mContext.getString(R.string.public_data_post_title));
		UtilsUI.setCommunity(mContext,mTVHeader, false);
		// setCommunity fills the header text first, and a colon is then appended to it.
		mTVHeader.setText(mTVHeader.getText()+":");
		// Send starts disabled; only prefilled text or typing enables it.
		manageSend(0);

		Intent intent = getIntent();
		// The promo text is the default promo string plus a suffix that depends on
		// Configuration.isProd().
		if(intent.hasExtra("is_promo")) {
			String typeString = "";
			if(Configuration.isProd()) {
				typeString = mContext.getString(R.string.promo_post_prod);
			}
			else {
				typeString = mContext.getString(R.string.promo_post_non_prod);
			}
			String temp = mContext.getString(R.string.public_post_default_promo_text)+" "+typeString;
			mTextViewMessageCount.setText(""+temp.length());
			mEditTextMessage.setText(temp);
			mEditTextMessage.setSelection(temp.length());
			manageSend(1);
		}
		else if(intent.hasExtra(Intent.EXTRA_TEXT)) {
			mShareText = intent.getStringExtra(Intent.EXTRA_TEXT);
			if(!TextUtils.isEmpty(mShareText)) {
				// Shared text longer than 140 characters is cut to its first 140, so 200 shared
				// characters leave 140 in the field.
				if(mShareText.length() > 140) {
					mShareText = mShareText.substring(0, 140);
				}
				mEditTextMessage.setText(mShareText);
				mEditTextMessage.setSelection(mShareText.length());
				manageSend(1);
			}
		}



		mBtnSend.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mEditTextMessage.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				// Counts the trimmed text, so input made only of whitespace keeps send disabled.
				String msg = mEditTextMessage.getText().toString().trim();

				if(msg.length() > 0){
					manageSend(1);
				}else {
					manageSend(0);
				}

				// The counter shows the characters left, so 100 typed gives 40. Above 140 the
				// counter keeps its last value.
				if(msg.length()<=140){
					mTextViewMessageCount.setText(""+(140-msg.length()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});




	}

	@Override
	public void setupView() {

	}

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}

	@Override
	public void finish() {
		// Every finish returns RESULT_OK with no data, including cancel and the close after a
		// successful post.
		setResult(Activity.RESULT_OK, null);
		super.finish();
	}

	final void manageSend(int enableOrDisable) {
		// 0 disables and 1 enables the send button; any other value changes nothing.
		switch(enableOrDisable) {
			case 0:
				mBtnSend.setEnabled(false);
				break;

			case 1:
				mBtnSend.setEnabled(true);
				break;
		}
	}

	@Override
	protected void onPause() {
		try{
			// Unregistering and clearing the receiver here pairs with the new registration made in
			// each onResume. An IllegalArgumentException for an unregistered receiver is only
			// logged.
			if(mBroadCastReceiverRegistered && mGroupImageSavedInCache != null){
				unregisterReceiver(mGroupImageSavedInCache);
				mGroupImageSavedInCache = null;
			}
		}catch (IllegalArgumentException ie) {
			Log.e(TAG, "Catched Exception - Broadcast Receiver may not be registered :" + ie.getMessage());
		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		if(mEditTextMessage != null){
			// The hint names the channel stored under "group", re-read on every resume.
			String channel = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
			mEditTextMessage.setHint(mContext.getString(R.string.post_message_hint)+" "+channel);
		}

		// Refresh the profile pic once the group image has been saved in cache.

		mGroupImageSavedInCache = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				UtilsUI.setProfilePic(mContext, mImageViewUserPic);
			}
		};

		// A new receiver for "GROUP_IMAGE_SAVED_IN_CACHE" is created and registered on each
		// resume.
		this.registerReceiver(mGroupImageSavedInCache,new IntentFilter("GROUP_IMAGE_SAVED_IN_CACHE"));
		mBroadCastReceiverRegistered = true;

		// Sets the picture right away too, in case the image was cached before the receiver was
		// registered.
		UtilsUI.setProfilePic(mContext, mImageViewUserPic);

		super.onResume();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == mBtnSend.getId()){
			// Disabling first keeps the button off while a request is pending, until onFinish or
			// onConnectionFailure turns it back on. After an empty message, it stays off until the
			// text changes.
			mBtnSend.setEnabled(false);
			String message = mEditTextMessage.getText().toString();
			if(message.trim().length() ==0){
				String sendErrorMessage  =getResources().getString(R.string.post_send_message_error);
				Utils.showToastLong(mContext, sendErrorMessage, false);
			}
			else{
				// Post the message and track the post in Google Analytics
				mGupshupPostAPI.postMessage(message.trim());

				ReplyAll.getTracker().trackEvent(mContext, GAEvents.POST, null);
			}
		}else if(view.getId() == mBtnCancel.getId()){
			finish();
		}
	}
}
