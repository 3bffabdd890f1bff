package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserPhone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates phone numbers through the GupShup phone sanitizing service.
 */
public final class PhoneValidationAPI extends ObservableAPI {
	
	private String countryCode = null;

	public PhoneValidationAPI(Context context) {
		super(context);
	}

	public final void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Validates a single phone number.
	 * 
	 * @param phone
	 * @return the validation result, or null if the service did not return exactly one result
	 */
	public final UserPhone validatePhone(String phone) {
		
		List<UserPhone> phoneValidationResult = makeRequest(phone);
		
		if ( phoneValidationResult != null && phoneValidationResult.size() == 1) {	
			return phoneValidationResult.get(0);	
		}
		
		return null;
	}

	
	/**
	 * Sends the given phones to the server and parses the validation results.
	 * 
	 * @param phones
	 * @return
	 */
	private List<UserPhone> makeRequest(String... phones) {
		
		// The country code is read from preferences only while no value has been set, so a value
		// from setCountryCode always takes precedence and the lookup happens once per instance.
		if ( countryCode == null ) {
			countryCode = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code");
		}

		// Response
		List<UserPhone> phoneValidationResults = new ArrayList<UserPhone>();

		// Several numbers go out in one request as a comma-separated list, for example "a,b" for
		// two phones.
		String phonesCSV = TextUtils.join(",", phones);

		// HTTP Request
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", "1.2");
		params.put("method", "gupshup.getSanitizedPhones");
		params.put("country", countryCode);
		params.put("phones", phonesCSV);
		params.put("gsState", "true");
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

		String response = RestClient.post(mContext, Configuration.getGupShupBaseUrl(), params, null);

		if (response != null) {
			try {
				if (Configuration.DEBUG) {
					String debugMessage = "PhoneValidationAPI::makeRequest : Response" + response.toString();
				}

				JSONObject jsonResponse = new JSONObject(response);

				Iterator<String> it = jsonResponse.keys();
				JSONObject formats = null, type = null;
				// Each key of the response is one requested phone and its value holds that phone's
				// result, so the list has one entry per phone the server returned.
				while (it.hasNext()) {
					String requestedPhone = it.next(); // get key

					// get obj value
					JSONObject phoneResult = (JSONObject) jsonResponse.get(requestedPhone);
					if (phoneResult != null) {
						
						UserPhone usrPhone = new UserPhone();
						// The requested number is kept as the phone unless the server supplies a
						// formatted cnPhone below.
						usrPhone.setCnPhone(requestedPhone);
						
						if (phoneResult.has("isValid") && phoneResult.getBoolean("isValid")) {
														
							formats = null;
							type = null;
							if (phoneResult.has("result")) {
								formats = phoneResult.getJSONObject("result").getJSONObject("formats");
								phoneResult.getJSONObject("result").getJSONObject("split");
								type = phoneResult.getJSONObject("result").getJSONObject("type");
								
							}

							// formats and type are only assigned when "result" is present, so a
							// valid entry without "result" leaves them null.
							if (formats != null && formats.has("cnPhone")) {
								String cnPhone = formats.getString("cnPhone");
								usrPhone.setCnPhone(cnPhone);
							}
							
							// only mobile numbers are treated as valid
							if (type != null && type.getBoolean("mobile")) {
								usrPhone.setValid(true);
							} else {
								usrPhone.setValid(false);
							}
						
						} else {
							usrPhone.setValid(false);
						}
						
						phoneValidationResults.add(usrPhone);
					}

				}

			} catch (JSONException e) {
				Log.e("PhoneValidationAPI", "PhoneValidationAPI::makeRequest:", e);
			}

		}

		// On a null response or a parse error this returns an empty or partial list, never null.
		return phoneValidationResults;

	}
	
	

}
