/*
 * Fetches the signed-in user's summary from the GupShup endpoint and keeps up to five cohort
 * values from it in shared preferences. getUserSummary sends a GET through RestClient with the
 * stored token. The cohortJsonHandler field receives the reply and passes a successful JSON body
 * to onResult. onResult walks response then success, and writes each non-empty cv1 to cv5 string
 * under cohort_cv1 to cohort_cv5. Observers hear only start, connection failure and finish, so the
 * cohort values reach the rest of the app solely through the preferences.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CohortAPI extends ObservableAPI {

	/**
	 * Static, so every construction overwrites it for all instances with the base URL configured
	 * at that moment.
	 */
	private static String BASE_API_URL = null;
	private Context mContext = null;

	public CohortAPI(Context context) {
		super(context);
		mContext = context;
		BASE_API_URL = Configuration.getGupShupBaseUrl();
	}

	public void getUserSummary() {
		RequestParams params = new RequestParams();
		params.put("method", "user.getSummary");
		params.put("v", VERSION);
		params.put("medium", "MC_ANDROID");

		// Read on each call rather than in the constructor, so a token saved after construction is
		// still sent.
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));

		// The handler is a single instance field, so overlapping calls on the same object share it
		// and its observer notifications.
		RestClient.get(mContext, BASE_API_URL, params, cohortJsonHandler);
	}

	/**
	 * Each cohort key is handled on its own. A missing key is skipped, and an empty string leaves
	 * the previously stored value in place instead of clearing it.
	 */
	protected void onResult(JSONObject serverResponse) {
		try {
			if (serverResponse != null && serverResponse.has("response")) {
				JSONObject jsObjResponse = serverResponse.getJSONObject("response");
				if (jsObjResponse != null && jsObjResponse.has("success")) {
					JSONObject jsonSucess = jsObjResponse.getJSONObject("success");
					if (jsonSucess != null && jsonSucess.has("cv1")) {
						String cohortValue1 = jsonSucess.getString("cv1");
						if (!TextUtils.isEmpty(cohortValue1)) {
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"cohort_cv1",
									cohortValue1);
						}
						if (Configuration.DEBUG) {
							Log.d("CohortAPI",
									"Onsucces jsonCV1: " + jsonSucess.getString("cv1"));
						}
					}
					if (jsonSucess != null && jsonSucess.has("cv2")) {
						String cohortValue2 = jsonSucess.getString("cv2");
						if (!TextUtils.isEmpty(cohortValue2)) {
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"cohort_cv2",
									cohortValue2);
						}
						if (Configuration.DEBUG) {
							Log.d("CohortAPI",
									"Onsucces jsonCV2: " + jsonSucess.getString("cv2"));
						}
					}
					if (jsonSucess != null && jsonSucess.has("cv3")) {
						String cohortValue3 = jsonSucess.getString("cv3");
						if (!TextUtils.isEmpty(cohortValue3)) {
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"cohort_cv3",
									cohortValue3);
						}
						if (Configuration.DEBUG) {
							Log.d("CohortAPI",
									"Onsucces jsonCV3: " + jsonSucess.getString("cv3"));
						}
					}
					if (jsonSucess != null && jsonSucess.has("cv4")) {
						String cohortValue4 = jsonSucess.getString("cv4");
						if (!TextUtils.isEmpty(cohortValue4)) {
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"cohort_cv4",
									cohortValue4);
						}
						if (Configuration.DEBUG) {
							Log.d("CohortAPI",
									"Onsucces jsonCV4: " + jsonSucess.getString("cv4"));
						}
					}
					if (jsonSucess != null && jsonSucess.has("cv5")) {
						String cohortValue5 = jsonSucess.getString("cv5");
						if (!TextUtils.isEmpty(cohortValue5)) {
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"cohort_cv5",
									cohortValue5);
						}
						if (Configuration.DEBUG) {
							Log.d("CohortAPI",
									"Onsucces jsonCV5: " + jsonSucess.getString("cv5"));
						}
					}
				}

			}
		} catch (JSONException e) {
			// Reached when response or success is not a JSON object, before anything is stored. No
			// observer is told about the parse failure.
			Log.e("CohortAPI", "Error while parsing COHORT data", e);
		}

	}

	JsonHttpResponseHandler cohortJsonHandler = new JsonHttpResponseHandler() {
		public void onStart() {
			notifyObserversStart();
		}

		public void onConnectionFailure() {
			notifyObserversConnectionFailure();
		}

		// The raw body is logged before parsing, so debug builds show it even when onResult stores
		// nothing.
		public void onSuccess(JSONObject response) {
			if (Configuration.DEBUG) {
				Log.d("CohortAPI", "Onsucces Request " + response);
			}
			onResult(response);
		}

		public void onFinish() {
			notifyObserversFinish();
		}

		// This only logs. Observers are not told of this failure, unlike a connection failure.
		public void onFailure(Throwable error) {
			if (error != null && error.getMessage() != null) {
				Log.w("CohortAPI", error.getMessage());
			}
		}

		public void onResponseError( String content ) {
			Log.e("CohortAPI", "Error parsing JSON: "+content);
		}
	};
}
