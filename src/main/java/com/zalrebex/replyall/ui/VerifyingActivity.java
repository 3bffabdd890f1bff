/*
 * Shows a verifying screen that, on each resume while registration is unfinished, runs
 * RegistrationAPI.verifyUser on a background task and reacts to its callbacks. On success it saves
 * the returned phone as the account username, logs an analytics event, opens ProfileActivity in
 * registration mode and sends display details. On error it counts failures per registration number
 * in preferences, sending the user to the code-resend screen for the first two and to ChangePhone
 * after that. onCreate sets the flow step to 2, onResume uses it to decide whether to verify, and
 * onPause stops the task and its retries.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.RegistrationAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.Map;
import java.util.Timer;

public class VerifyingActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifying);
		mContext = this;
		// onResume checks for this step to keep verifying even if an account already looks
		// configured.
		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_flow_step", "2");
		Intent i = getIntent();
		if (i.hasExtra("number_used_for_registration")) {
			mNumberUsedForRegistration = i.getStringExtra("number_used_for_registration");
		}
	}

	@Override
	public final void setupView() {
		tvVerifying = (TextView) findViewById(R.id.tv_verifying);
	}

	@Override
	public void onResume() {
		// While the flow step is 2 this is always false, so verification runs.
		boolean isAccountConfigured = SharedPrefrencesUtils
				.getIntSharedPreferences(mContext, "reg_flow_step") != 2
				&& SharedPrefrencesUtils.isAccountConfigured(mContext);
		if (isAccountConfigured) {
			finish();
		} else {
			// An AsyncTask can execute only once, so each resume makes a new one.
			verifyUserTask = new VerifyUserTask(mContext);
			verifyUserTask.execute(new Void[0]);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		if (verifyUserTask != null) {
			// cancel(true) asks for the background work to be interrupted, and cancelRetry stops
			// the API's own retries, which cancelling the task alone would not.
			verifyUserTask.cancel(true);
			verifyUserTask.cancelRetry();
		}

		super.onPause();
	}

	private final String GA_TAG = "RegVerifying";

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

	/**
	 * Builds the API client and its listener off the main thread, then starts verification.
	 */
	final class VerifyUserTask extends AsyncTask<Void, Void, Void> {

		public VerifyUserTask(Context context) {
			super();
			this.context = context;
		}

		RegistrationAPI regAPI;
		Context context;
		String verifCode;

		@Override
		protected Void doInBackground(Void... arg0) {
			regAPI = new RegistrationAPI(context, mGenericHandler);
			regAPI.addObservers(new APIResponseListener() {

				@Override
				public void onSuccess(Map<String, Object> jObj) {
					if (jObj != null) {
						if (jObj.containsKey("phone")) {
							String fullNumber = (String) jObj.get("phone");
							
							// A doubled hyphen loses its first hyphen, e.g. "91--98765" becomes
							// "91-98765".
							if (fullNumber.contains("--")) {
								fullNumber = fullNumber.replaceFirst("-", "");
							}
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"account_username", fullNumber);
							ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.VERIFICATION_COMPLETED, null);
							isVerified = true;
							if (timer != null) {
								timer.cancel();
							}
							Intent intent = new Intent(mContext, ProfileActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("registration_flow", true);
							mContext.startActivity(intent);
							// Device details are sent after the profile screen has been started.
							regAPI.sendDeviceInfo(Utils.populateDisplayMatrics(mContext));
						}
					}
				}

				@Override
				public void onError(Map<String, Object> map) {
					mRegistartionFailedCounter = SharedPrefrencesUtils.getFailedRegistrationCounter(mContext,
							mNumberUsedForRegistration);

					if (map != null) {
						// Counter 0 becomes 1 and 1 becomes 2, each opening the resend screen; a
						// stored 2 sends the user to ChangePhone instead, and a null map does
						// nothing.
						if (mRegistartionFailedCounter < 2) {
							++mRegistartionFailedCounter;
							SharedPrefrencesUtils.setFailedRegistration(mContext, mNumberUsedForRegistration,
									mRegistartionFailedCounter);
							Intent gIntent = new Intent(mContext, VerifCodeResendActivity.class);
							mContext.startActivity(gIntent);
							mContext.finish();
						} else {
							Intent gIntent = new Intent(context, ChangePhone.class);
							gIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							gIntent.putExtra("registration_failed", true);
							mContext.startActivity(gIntent);
							mContext.finish();
						}
					}
				}

				// The remaining callbacks do nothing here.
				@Override
				public void onStart(Map<String, Object> jObj) {

				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onConnectionFailure() {

				}
			});
			regAPI.verifyUser(verifCode, false);
			return null;
		}

		public void cancelRetry() {
			if (regAPI != null) {
				regAPI.cancelRetry();
			}
		}
	}

	Activity mContext;
	VerifyUserTask verifyUserTask = null;
	TextView tvVerifying;
	Timer timer;
	/**
	 * Set on successful verification.
	 */
	boolean isVerified = false;
	/**
	 * Key for the per-number failure counter, taken from the starting intent when present.
	 */
	String mNumberUsedForRegistration = null;
	int mRegistartionFailedCounter = 0;
}
