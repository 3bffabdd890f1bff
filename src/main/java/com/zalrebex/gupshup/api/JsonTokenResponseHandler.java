/*
 * Handles the token response: on success it saves the token and its expiry in shared preferences
 * and records that the fetch worked, and on error id "41" it rebuilds the local database, clears
 * preferences and may open registration. A static flag lets callers mark a fetch as in progress
 * through setFetchingToken and check it with isFetchingToken, and onFinish clears it after each
 * request.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.replyall.db.DatabaseHelper;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.ui.RegistrationActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonTokenResponseHandler extends JsonHttpResponseHandler {

	/**
	 * Static, so one in-progress flag is shared by every instance, and whichever instance finishes
	 * first clears it.
	 */
	private static boolean sIsFetchingToken = false;

	private Context mContext = null;

	private final String mErrorMessage = null;

	/**
	 * Set to true only in onSuccess when both token and expiry are present; nothing in this class
	 * sets it back.
	 */
	private boolean mTokenFetchedSuccessfully = false;

	public JsonTokenResponseHandler(Context pContext) {

		super();

		mContext = pContext;
	}

	/**
	 * Meaningful only after onSuccess has run for this handler; before that it reads false.
	 */
	public boolean getResult() {

		return mTokenFetchedSuccessfully;
	}

	@Override
	public void onConnectionFailure() {

	}

	@Override
	public void onFailure(Throwable e, String object) {

		if (e != null) {

			String logMessage = null;

			String errorMessage = e.getMessage();

			if (errorMessage != null) {

				logMessage = "JsonTokenResponseHandler::onFailure: " + errorMessage;
			}

		}

		// The dialog is shown on every failure, whether or not e is null.
		Utils.showDialog(mContext, mErrorMessage, null);
	}

	@Override
	public void onFinish() {

		sIsFetchingToken = false;
	}

	@Override
	public void onResponseError(String object) {

		Log.e("JsonTokenResponseHandler", "Error parsing JSON: " + object);
	}

	@Override
	public void onSuccess(JSONObject pResponse) {

		try {

			if (pResponse != null && pResponse.has("response")) {

				JSONObject jResponse = pResponse.getJSONObject("response");

				if (jResponse.has("success")) {

					JSONObject jSuccess = jResponse.getJSONObject("success");

					if (jSuccess.has("token")) {

						JSONObject jToken = jSuccess.getJSONObject("token");

						if (jToken.has("token") && jToken.has("expiry")) {

							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token", jToken.getString("token"));

							// The expiry is stored as a string made from the long value, beside
							// the token under its own key.
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token_expiry", jToken.getLong("expiry") + "");

							mTokenFetchedSuccessfully = true;

						} else {

							Log.e("JsonTokenResponseHandler", "Could not find token");
						}

					} else {

						Log.e("JsonTokenResponseHandler", "Could not find token");
					}

				} else if (jResponse.has("error")) {

					JSONObject jError = jResponse.getJSONObject("error");

					boolean isAuthException = false;

					// Only error id "41" takes the reset path below; any other error is just
					// logged.
					if (jError.has("id") && jError.getString("id").equals("41")) {

						isAuthException = true;
					}

					if (isAuthException) {

						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "os_upgrade_status", true);

						if (mContext != null) {

							// Re-create the existing database
							DatabaseHelper dbHeleper = new DatabaseHelper(mContext);

							SQLiteDatabase dbExisting = mContext.openOrCreateDatabase("db_reply_all_chat", Context.MODE_PRIVATE, null);

							if (dbExisting != null) {

								dbHeleper.reCreateDB(dbExisting);
							}

							dbExisting.close();
						}

						SharedPrefrencesUtils.resetAllSharedPreferences(mContext);

						// Registration is opened only when some screen is current;
						// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
						// Activity.
						if (BaseActivity.CURRENT_SCREEN != null) {

							Intent registrationIntent = new Intent(mContext, RegistrationActivity.class);

							registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							mContext.startActivity(registrationIntent);
						}
					}

					Log.e("JsonTokenResponseHandler", "Error fetching token");
				}
			}

		} catch (JSONException e) {

			Log.e("JsonTokenResponseHandler", "Could not parse token response: " + e.getMessage());
		}
	}

	public static boolean isFetchingToken() {

		return sIsFetchingToken;
	}

	public static void setFetchingToken(boolean pIsFetchingToken) {

		sIsFetchingToken = pIsFetchingToken;
	}
}
