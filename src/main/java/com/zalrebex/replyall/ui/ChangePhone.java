package com.zalrebex.replyall.ui;

import android.os.Bundle;
import android.view.View;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.utils.Utils;

/**
 * Lets the user enter another phone number during verification and registers it the same way as
 * the sign-up screen. Opened with "registration_failed" after repeated failed verifications, it
 * first asks the user to check the number.
 */
public class ChangePhone extends RegistrationActivity {

	private final String GA_TAG = "RegChangePhone";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSubmitEvent = GATracker.GAEvents.PHONE_NO_CHANGED;
		mTvTitle.setText(R.string.change_phone_title);
		mTvTour.setVisibility(View.GONE);

		if (getIntent().getBooleanExtra("registration_failed", false)) {
			Utils.showDialog(mContext, getString(R.string.re_enter_ph_no_prompt),
					getString(R.string.re_enter_ph_no_title));
		}
	}

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}
}
