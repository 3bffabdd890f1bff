/*
 * Sends a user's replies, new group posts and reposts to the GupShup endpoint, and turns the JSON
 * answers into observer notifications, dialogs, toasts and refresh flags. Each public method
 * builds its own JsonHttpResponseHandler, fills request parameters from shared preferences
 * ("token", and "group_id" for posts), and hands both to RestClient. The handlers drive the
 * progress handler with message 2 on start and 3 on every end path, and mirror start, finish and
 * connection failure to observers. On success, replies are parsed by parseReplyResponse, which
 * acts on the Activity, while posts and reposts report a result map to observers.
 */
package com.zalrebex.gupshup.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GupShupPostAPI extends ObservableAPI {

	/**
	 * Static, so every constructor call overwrites it for all instances with the base URL from
	 * Configuration; the three requests all target this one endpoint and pick the operation
	 * through the "method" parameter.
	 */
	private static String API_POST_MESSAGE = null;

	private Activity mActivity;

	Handler mHandler;

	/**
	 * Result code passed to Activity.setResult once a reply is confirmed, together with an Intent
	 * extra "reply" set to true.
	 */
	public static int POSTED_REPLY = 11;

	/**
	 * Keeps the Activity because parseReplyResponse shows dialogs and toasts and finishes it;
	 * progressBarHandler receives message 2 when a request starts and 3 when it ends or fails.
	 */
	public GupShupPostAPI(Activity activity, Handler progressBarHandler){
		super(activity);
		mActivity = activity;
		mHandler = progressBarHandler;
		API_POST_MESSAGE = Configuration.getGupShupBaseUrl();
	}

	/**
	 * Sets mContext directly and leaves mActivity unset; postMessage and repostMessage use only
	 * mContext.
	 */
	public GupShupPostAPI(Context context, Handler progressBarHandler){
		super(context);
		mContext = context;
		mHandler = progressBarHandler;
		API_POST_MESSAGE = Configuration.getGupShupBaseUrl();
	}

	/**
	 * Posts a reply
	 * @param msgId message id to reply to, or null / "-1" to reply to the group
	 * @param text message text
	 */
	public final void postReply(String msgId, String text) {

		// Get JSON ouput from server
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

			// A connection failure both ends the progress display and tells observers, whereas
			// onFailure below only logs.
			@Override
			public final void onConnectionFailure(){
				mHandler.sendEmptyMessage(3);
				notifyObserversConnectionFailure();
			}

			@Override
			public final void onFailure(Throwable error, String content) {
				mHandler.sendEmptyMessage(3);
				Log.e("GupShupPostAPI", "postReply : " + error.getMessage());
			}

			@Override
			public final void onFinish(){
				mHandler.sendEmptyMessage(3);
				notifyObserversFinish();
			}

			@Override
			public final void onSuccess(JSONObject response) {

				if (Configuration.DEBUG) {
					response.toString();
				}

				mHandler.sendEmptyMessage(3);
				// Marks the activity and public lists as stale before parsing, so the flags are
				// set even when the body carries an error.
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "activity_refresh", true);
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);

				parseReplyResponse(response);
				// Observers get null whatever the outcome; the details reach the user only through
				// parseReplyResponse's dialogs and toast.
				notifyObservers(null);
			}

			@Override
			public final void onStart(){
				mHandler.sendEmptyMessage(2);
				notifyObserversStart();
			}

			@Override
			public final void onResponseError(String response) {
				Log.e("GupShupPostAPI", "Error parsing JSON: " + response);
			}

		};

		Map<String, String> params = new HashMap<String, String>();

		// A null or "-1" msgId addresses the group (groups.reply); any other id replies to that
		// message. Example: postReply("-1", "hi") sends method=groups.reply with no msgId,
		// postReply("42", "hi") sends message.reply with msgId=42.
		if(msgId == null || msgId.contentEquals("-1")){
			params.put("method", "groups.reply");
		}else{
			params.put("method", "message.reply");
			params.put("msgId", msgId);
		}

		params.put("v", VERSION);
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

		// Whitespace-only text sends nothing and logs no tracker event, so no handler callback
		// fires and the progress handler gets no message.
		if (text.trim().length() > 0) {
			params.put("text", text.trim());
			RestClient.post(mContext, API_POST_MESSAGE, params, handler);

			// The tracker label follows the same choice; message replies append ", " and the id,
			// e.g. "Reply_To_Message , 42".
			if(msgId == null || msgId.contentEquals("-1")){
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPLY, "Reply_To_Group");
			}else{
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPLY, "Reply_To_Message" +" , "+ msgId);
			}

		}
	}


	/**
	 * Reads response.response and checks "error" and "success" independently, so a body with both
	 * shows the error dialogs and then finishes the Activity. A JSONException abandons the rest
	 * and is only logged.
	 */
	final protected void parseReplyResponse(JSONObject response) {

		try {

			if (response.has("response")) {

				JSONObject responseObj = response.getJSONObject("response");

				if (responseObj.has("error")) {

					JSONObject errorObj = responseObj
							.getJSONObject("error");

					if(errorObj.has("result")){

						JSONArray resultsArray = errorObj
								.getJSONArray("result");

						// Each entry of error.result is read as an object keyed by a user; its
						// first key is taken and the "msg" under it becomes one dialog, so three
						// entries open three dialogs.
						for(int i=0,len=resultsArray.length(); i < len; i++){

							JSONObject messageObject = resultsArray.getJSONObject(i);
							String user = messageObject.keys().next();

							if(messageObject.has(user)){

								String errorMessage = messageObject.getJSONObject(user).getString("msg");

								try {
									// Dialogs are skipped once the Activity is finishing, and any
									// exception from showing one is swallowed so the loop
									// continues.
									if (!mActivity.isFinishing()) {
										CustomDialogs CD = new CustomDialogs(mActivity.getString(2131099845), errorMessage, mActivity);
										CD.show();
									}
								} catch (Exception ex) {
								}
							}
						}

					}else if(errorObj.has("msg")){
						String errorMessage = errorObj.getString("msg");

						try {
							if (!mActivity.isFinishing()) {
								CustomDialogs CD = new CustomDialogs(mActivity.getString(2131099845), errorMessage, mActivity);
								CD.show();
							}
						} catch (Exception ex) {
						}
					}

				}

				if (responseObj.has("success")) {

					JSONObject successObj = responseObj.getJSONObject("success");
					// Only a success object containing "message" counts: then a toast is shown,
					// result POSTED_REPLY is set and the Activity closes.
					if(successObj.has("message")){

						try {
							if (!mActivity.isFinishing()) {
								Utils.showToastLong(mActivity.getApplicationContext(), "Message posted successfully", true);

								Intent mIntent = new Intent();
								mIntent.putExtra("reply", true);
								mActivity.setResult(POSTED_REPLY, mIntent);
								mActivity.finish();
							}
						} catch (Exception ex) {
							//do nothing
						}

					}
				}
			}

		} catch (JSONException e) {
			Log.e("GupShupPostAPI", "parseReplyResponse : ", e);
		}
	}

	/**
	 * Post message to group
	 * @param text the message to post
	 */
	public final void postMessage(String text) {

		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

			@Override
			public final void onConnectionFailure(){
				mHandler.sendEmptyMessage(3);
				notifyObserversConnectionFailure();
			}

			@Override
			public final void onFailure(Throwable error, String content) {
				mHandler.sendEmptyMessage(3);
				if(error.getMessage() != null){
					Log.e("GupShupPostAPI", "postMessage: " + error.getMessage());
				}

			}

			@Override
			public final void onFinish(){
				mHandler.sendEmptyMessage(3);
				notifyObserversFinish();
			}

			@Override
			public final void onStart(){
				mHandler.sendEmptyMessage(2);
				notifyObserversStart();
			}

			@Override
			public final void onSuccess(JSONObject response) {
				mHandler.sendEmptyMessage(3);
				if (Configuration.DEBUG) {
					response.toString();
				}

				// Observers receive one of three maps: {"success": 1}, {"error": server msg}, or
				// {"error": "Could not post message"} when neither branch matched.
				Map<String, Object> result;

				if (response.has("response")) {

					try {

						JSONObject responseObj = response.getJSONObject("response");

						if (responseObj.has("success")) {

							result = new HashMap<String, Object>();
							result.put("success", 1);

							// Observers are notified before the refresh flags are written.
							notifyObservers(result);
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "activity_refresh", true);
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);

							return;

						} else if (responseObj.has("error")) {

							JSONObject errorObj = responseObj
									.getJSONObject("error");

							if (errorObj.has("msg")) {

								result = new HashMap<String, Object>();
								result.put("error", errorObj.getString("msg"));

								notifyObservers(result);
								return;
							}
						}

						result = new HashMap<String, Object>();
						result.put("error", "Could not post message");

						notifyObservers(result);
					} catch (JSONException e) {
						Log.e("GupShupPostAPI", e.getMessage());
					}
				}

				// Reached when the body has no "response", after the fallback error map, or after
				// a JSONException; the early returns skip it for success and for server-message
				// errors.
				Utils.showToastLong(mContext, "Error posting message", false);
			}

			@Override
			public final void onResponseError(String response) {
				String s = "Error parsing JSON: " + response;
			}

		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "group.postMessage");
		params.put("v", VERSION);
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		params.put("groupId", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group_id"));
		// Unlike postReply, blank text only drops the "text" parameter; the request is still sent.
		if (text.trim().length() > 0) {
			params.put("text", text.trim());
		}
		RestClient.post(mContext, API_POST_MESSAGE, params, handler);
	}

	/**
	 * Repost a message
	 * @param msgId the message id to share
	 */
	public final void repostMessage(String msgId) {

		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

			@Override
			public final void onConnectionFailure(){
				mHandler.sendEmptyMessage(3);
				notifyObserversConnectionFailure();
			}

			@Override
			public final void onFailure(Throwable error, String content) {
				mHandler.sendEmptyMessage(3);
				if(error.getMessage() != null){
					Log.e("GupShupPostAPI", "repostMessage: " + error.getMessage());
				}

			}

			@Override
			public final void onFinish(){
				mHandler.sendEmptyMessage(3);
				notifyObserversFinish();
			}

			@Override
			public final void onStart(){
				mHandler.sendEmptyMessage(2);
				notifyObserversStart();
			}

			@Override
			public final void onSuccess(JSONObject response) {
				mHandler.sendEmptyMessage(3);
				if (Configuration.DEBUG) {
					response.toString();
				}

				Map<String, Object> result;

				if (response.has("response")) {

					try {

						JSONObject responseObj = response.getJSONObject("response");

						if (responseObj.has("success")) {

							result = new HashMap<String, Object>();
							result.put("success", 1);

							// Before notifying, the originator group found under
							// success.message.originator, if present, is parsed and stored
							// locally.
							JSONObject messageObj = responseObj.getJSONObject("success");
							if(messageObj.has("message")){
								messageObj = messageObj.getJSONObject("message");
								if(messageObj.has("originator")){
									JSONObject originatorObj = messageObj.getJSONObject("originator");
									PublicGroup pbGrp = PublicJSONParser.parseGroup(originatorObj);
									new GroupDataManager(mContext).insertOrUpdateGroup(pbGrp);
								}
							}

							// Here the refresh flags are set before observers are notified, the
							// reverse of postMessage.
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "activity_refresh", true);
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);

							notifyObservers(result);
							return;

						} else if (responseObj.has("error")) {

							JSONObject errorObj = responseObj
									.getJSONObject("error");

							if (errorObj.has("msg")) {

								result = new HashMap<String, Object>();
								result.put("error", errorObj.getString("msg"));

								notifyObservers(result);
								return;
							}
						}

						result = new HashMap<String, Object>();
						result.put("error", "Could not post message");

						notifyObservers(result);
					} catch (JSONException e) {
						Log.e("GupShupPostAPI", e.getMessage());
					}
				}

				Utils.showToastLong(mContext, "Error posting message", false);
			}

			@Override
			public final void onResponseError(String response) {
				String s = "Error parsing JSON: " + response;
			}

		};

		// A GET with RequestParams rather than a POST map; msgId is sent as given, without the
		// "-1" check postReply applies.
		RequestParams params = new RequestParams();
		params.put("method", "group.repost");
		params.put("v", VERSION);
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		params.put("msgId", msgId);
		RestClient.get(mContext, API_POST_MESSAGE, params, handler);
	}

}
