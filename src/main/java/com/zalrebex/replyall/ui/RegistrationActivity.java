package com.zalrebex.replyall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.gupshup.api.RegistrationAPI;
import com.zalrebex.gupshup.api.RegistrationResponseListener;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.Locale;

/**
 * Sign-up screen: the user enters a country code and a phone number, which are registered with
 * the server. RegistrationResponseListener then opens the matching verify-code screen. The tour
 * and the terms can be opened from here.
 */
public class RegistrationActivity extends BaseActivity {

	/**
	 * True while the tour opened from this screen is showing; TourActivity clears it when it
	 * leaves, so the tour is not opened twice.
	 */
	public static boolean sIsShowingTour = false;

	private final String GA_TAG = "Registration";

	/** Event tracked when the number is submitted. */
	protected GATracker.GAEvents mSubmitEvent = GATracker.GAEvents.REGISTRATION_STARTED;

	TextView mTvTitle;
	EditText mEtCountryCode;
	EditText mEtPhone;
	Button mBtnRegister;
	TextView mTvTour;
	TextView mTvTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		mEtCountryCode.setText(SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code"));
		mTvTerms.setText(Html.fromHtml(getString(R.string.tc_text)));

		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReplyAll.getTracker().trackEvent(mContext, mSubmitEvent, null);
				RegistrationAPI regAPI = new RegistrationAPI(mContext, mGenericHandler);
				regAPI.addObservers(new RegistrationResponseListener(mContext, mGenericHandler));
				// The country name is taken from the device locale.
				regAPI.registerUser(mEtCountryCode.getText().toString().trim(),
						Locale.getDefault().getDisplayCountry(), mEtPhone.getText().toString().trim());
			}
		});

		mTvTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sIsShowingTour) {
					sIsShowingTour = true;
					Intent intent = new Intent(mContext, TourActivity.class);
					intent.putExtra("Registration", true);
					startActivity(intent);
				}
			}
		});

		mTvTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, TermsConditionActivity.class));
			}
		});
	}

	@Override
	public void setupView() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mEtCountryCode = (EditText) findViewById(R.id.et_reg_country_code);
		mEtPhone = (EditText) findViewById(R.id.et_reg_phone);
		mBtnRegister = (Button) findViewById(R.id.btn_reg_submit);
		mTvTour = (TextView) findViewById(R.id.tv_reg_tour);
		mTvTerms = (TextView) findViewById(R.id.tv_reg_terms);
	}

	@Override
	protected void onResume() {
		// Once the number is verified there is nothing left to do here.
		if (SharedPrefrencesUtils.isAccountConfigured(mContext)) {
			finish();
		}
		super.onResume();
	}

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}
}
