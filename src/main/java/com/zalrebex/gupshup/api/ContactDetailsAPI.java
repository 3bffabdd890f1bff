/*
 * Looks up one phone number on the server and saves the sanitized result as a contact. It signals
 * the outcome to ContactInfoActivity through the static sStopCustomDialog flag. getContactDetails
 * builds POST parameters from the stored token and country code. Its own handler turns the reply
 * entry for that number into a SyncedPhone and hands it to GupShupContactManager.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.ui.ContactInfoActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactDetailsAPI extends ObservableAPI {

	public ContactDetailsAPI(Context context) {
		super(context);
	}

	/**
	 * The mContext argument, not the context given to the constructor, supplies the preferences
	 * and the contact manager.
	 */
	public void getContactDetails(final Context mContext, final String contactPhone, final long phoneId) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("v", "1.2");
		params.put("method", "gupshup.getSanitizedPhones");
		params.put("phones", contactPhone);
		params.put("gsState", "true");
		final String token = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "token");
		params.put("token", token);

		String requestCountryCode = SharedPrefrencesUtils
				.getStringSharedPreferences(mContext,
						"country_code");

		params.put("country", requestCountryCode);

		final GupShupContactManager gcm = new GupShupContactManager(mContext);

		JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject response) {
				SyncedPhone phone = null;
				try {
					// The reply is keyed by the exact phone string that was sent. If that key is
					// missing, this throws, phone stays null and the save is skipped.
					phone = new SyncedPhone(response.getJSONObject(contactPhone));
				} catch (JSONException e) {
					Log.e("ContactDetailsAPI", "Error paring synced phone", e);
				}
				if (gcm != null && phone != null) {
					// A phoneId of -1 marks a contact with no local id. The id then becomes the
					// server's number without dashes, e.g. "98-765-4321" becomes "9876543210".
					if (phoneId != -1) {
						phone.setPhoneId("" + phoneId);
						gcm.insertOrUpdateContact(phone, 0);
					} else {
						phone.setPhoneId(phone.getCnPhone().replace("-", ""));
						gcm.insertOrUpdateContact(phone, 0);
					}
				}
				// Set to false even when parsing failed above, so the flag reports success
				// whenever the request itself succeeded.
				ContactInfoActivity.sStopCustomDialog = false;
			}

			public void onResponseError(final String errString) {
				// On failure, dismissed progress dialog.
				ContactInfoActivity.sStopCustomDialog = true;
			}

			public void onFailure(Throwable error) {
				// On failure, dismissed progress dialog.
				ContactInfoActivity.sStopCustomDialog = true;
			}

			public void onConnectionFailure() {
				// On failure, dismissed progress dialog.
				ContactInfoActivity.sStopCustomDialog = true;
			}
		};
		RestClient.post(mContext, Configuration.getGupShupBaseUrl(), params, jsonHandler);
	}
}
