package com.zalrebex.privatechat.ui;

import android.content.Context;

import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

/**
 * Gives the user's own country calling code, as stored at registration, to complete phone
 * numbers that are written without one.
 */
public final class CountryCodeDataManager {

	private final String countryCode;

	public CountryCodeDataManager(Context context) {
		countryCode = SharedPrefrencesUtils.getStringSharedPreferences(context, "country_code");
	}

	public final String getCountryCode() {
		return countryCode;
	}
}
