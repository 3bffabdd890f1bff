/*
 * Runs a wait-then-retry verification screen: on resume it works out how much of a retry wait is
 * left, counts it down once a second in a label, and enables the send button when the wait runs
 * out. Pressing send, when connected and under a retry limit kept in shared preferences, registers
 * the stored number again; the initial-registration callback resets the wait and closes the
 * screen. The wait state and timer sit in static fields, so they outlive any one instance of the
 * screen. The change-number button records the stored phone and country code first, so onResume
 * can see an edit and restart the wait; subclasses supply the layout.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.gupshup.api.RegistrationAPI;
import com.zalrebex.gupshup.api.RegistrationResponseListener;
import com.zalrebex.privatechat.utils.Connectivity;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

abstract public class VerifyCodeIntlBaseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, and
		// setContentViewForActivity sets it right after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentViewForActivity();

		mContext = this;
		resources = getResources();
		tryAgainWait = getString(R.string.try_again_wait);
		tryAgain = getString(R.string.try_again);

		String regRetryX = getString(R.string.reg_inl_retry);
		String regInlRetryTimeout = getString(R.string.reg_intl_retry_timeout);
		String verCodeAttemptsX = getString(R.string.number_of_verification_attempts);
		// The values are parsed in order, so if one fails, it and any after it keep their field
		// defaults and only a log entry is written.
		try {
			retryTimeout = Long.parseLong(regInlRetryTimeout);
			MAX_RETRIES = Integer.parseInt(regRetryX);
			MAX_VERIF_CODE = Integer.parseInt(verCodeAttemptsX);
		} catch (NumberFormatException e) {
			Log.e(TAG, TAG + "Oncreate ", e);
		}
		String phone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "phone");
		mTvPhone.setText(Html.fromHtml(String.format(resources.getString(R.string.verify_phone_number), "+" + phone)));
		// Send starts disabled; only enableTryAgain turns it on, once onResume or the countdown
		// finds the wait over.
		mBtnSend.setEnabled(false);

		mBtnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Connectivity.isConnected(mContext)) {
					showNoConnError();
				} else {
					// canAttemptRetry also stores the incremented count, so each connected press
					// uses up a retry even if registration then fails.
					if (canAttemptRetry()) {
						RegistrationAPI regAPI = new RegistrationAPI(mContext, mGenericHandler);
						
						RegistrationResponseListener regListener = new RegistrationResponseListener(
								mContext, mGenericHandler);
						regListener.addRegistrationComplete(new RegistrationResponseListener.RegistrationComplete() {
							
							@Override
							public void onInitialRegistration() {
								// Clearing the static wait makes the next verify screen start a
								// full retryTimeout.
								resetTimeRemaining();
								mContext.finish();
								
							}
						});
						regAPI.addObservers(regListener);
						String userName = SharedPrefrencesUtils.getStringSharedPreferences(mContext,
								"phone");
						
						String country = SharedPrefrencesUtils.getStringSharedPreferences(mContext,
								"country_name");
						
						String cc = SharedPrefrencesUtils.getStringSharedPreferences(mContext,
								"country_code");
						
						// "phone" holds the number as "cc-number"; registerUser takes the digits
						// after the country code, as typed on the sign-up screen.
						regAPI.registerUser(
								cc,
								country,
								userName.substring(userName.indexOf('-') + 1));

					} else {
						Utils.showDialog(mContext, mContext.getString(R.string.re_enter_ph_no_prompt), mContext.getString(R.string.re_enter_ph_no_title));
						// It stays disabled until a later onResume finds the wait already expired.
						mBtnSend.setEnabled(false);
					}
				}

			}
		});

		mBtnChangeNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gIntent = new Intent(mContext, ChangePhone.class);
				gIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// These snapshots let onResume compare against the values ChangePhone may have
				// saved.
				mStoredPhone = SharedPrefrencesUtils.getStringSharedPreferences(mContext,
						"phone");
				mStoredCountryCode = SharedPrefrencesUtils.getStringSharedPreferences(
						mContext, "country_code");
				mContext.startActivity(gIntent);
			}
		});
	}

	abstract protected void setContentViewForActivity();

	/**
	 * Ticks once a second, and each tick refreshes the label and the saved remaining time.
	 */
	private final class Countdown extends CountDownTimer {
		public Countdown(long millisInFuture) {
			super(millisInFuture, 1000);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			updateCountDown(millisUntilFinished);
		}

		@Override
		public void onFinish() {
			enableTryAgain();
		}
	}

	/**
	 * Saves the remaining time and the current clock, so onResume can subtract the time spent
	 * away; 125000 ms gives 2 minutes and 5000 % 60000 / 1000 = 5 seconds, shown as "02:05".
	 */
	private void updateCountDown(long millis) {
		timeRemaining = millis;
		lastTime = System.currentTimeMillis();

		long minutes = millis / (1000 * 60);
		millis = millis % (1000 * 60 * 60);
		long seconds = millis % (1000 * 60);
		seconds /= 1000;

		String time = String.format("%02d:%02d", minutes, seconds);
		mTvTryAgain.setText(Html.fromHtml(String.format(tryAgainWait, time)));
	}

	private void enableTryAgain() {
		mTvTryAgain.setText(tryAgain);
		mBtnSend.setEnabled(true);
	}

	@Override
	public void setupView() {
		mTvTryAgain = (TextView) findViewById(R.id.tv_try_again);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnChangeNumber = (Button) findViewById(R.id.btn_change_number);
	}

	/**
	 * Reads the stored count, allows the attempt only below MAX_RETRIES and stores count + 1; with
	 * MAX_RETRIES 2, counts 0 and 1 pass and 2 is refused, and nothing here lowers the count.
	 */
	protected final boolean canAttemptRetry() {
		boolean retValue = false;
		int regIntlRetryCount = 0;

		regIntlRetryCount = SharedPrefrencesUtils.getIntSharedPreferences(mContext,
				"reg_intl_retry_count");
		if (regIntlRetryCount < MAX_RETRIES) {
			retValue = true;
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_intl_retry_count",
					String.valueOf(regIntlRetryCount + 1));
		}

		return retValue;
	}

	@Override
	protected void onResume() {

		if (SharedPrefrencesUtils.isAccountConfigured(mContext)) {
			finish();
		} else {
			// The timer is static and may still be running from an earlier pause or instance, so
			// it is stopped before a new one is made.
			if (countDown != null) {
				countDown.cancel();
			}
			String phone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "phone");
			String cc = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code");

			boolean isChanged = false;

			// A change counts only when both the snapshot and the current value exist; the country
			// code is compared only when the phone matches.
			if (mStoredPhone != null && phone != null) {
				if (!phone.equalsIgnoreCase(mStoredPhone)) {
					isChanged = true;
				} else if (mStoredCountryCode != null && cc != null) {
					if (!cc.equalsIgnoreCase(mStoredCountryCode)) {
						isChanged = true;
					}
				}
			}

			if (isChanged) {
				resetTimeRemaining();
				mStoredPhone = null;
				mStoredCountryCode = null;
			}

			// -1 means no wait is running, so a full retryTimeout starts now.
			if (timeRemaining == -1) {
				lastTime = System.currentTimeMillis();
				timeRemaining = retryTimeout;
			}
			// Takes off the time passed since the last tick or start; with 30000 ms left at the
			// last tick and 10000 ms away, 20000 ms remain.
			timeRemaining -= System.currentTimeMillis() - lastTime;

			updateCountDown(timeRemaining);

			// Only a negative result counts as expired; exactly zero still starts a zero-length
			// countdown whose onFinish enables the button.
			if (timeRemaining < 0) {
				enableTryAgain();
			} else {
				countDown = new Countdown(timeRemaining);
				countDown.start();
			}
		}

		super.onResume();
	}

	/**
	 * Static, so the registration callback can restart the wait for whichever instance shows next.
	 */
	public static void resetTimeRemaining() {
		timeRemaining = -1;
		lastTime = -1;
	}

	@Override
	public void onPause() {
		// Stopping the timer keeps the last tick's timeRemaining and lastTime, which onResume uses
		// to resume.
		if (countDown != null) {
			countDown.cancel();
		}
		super.onPause();
	}

	Activity mContext;
	Button mBtnSend;
	Button mBtnChangeNumber;
	TextView mTvTryAgain;
	TextView mTvPhone;
	long retryTimeout = 120000; // 2 minutes
	int MAX_RETRIES = 2;
	int MAX_VERIF_CODE = 6;
	String tryAgainWait;
	String tryAgain;
	Resources resources;
	/**
	 * The statics below are shared by every instance of this screen and its subclasses.
	 */
	private static long timeRemaining = -1;
	private static long lastTime = -1;
	private static String mStoredPhone = null;
	private static String mStoredCountryCode = null;
	private static Countdown countDown = null;
}
