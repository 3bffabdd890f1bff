/*
 * Fetches message streams from the server, either one group's stream or the combined stream of all
 * joined groups, writes the parsed groups and posts into the local stores, then tells registered
 * observers. Each request method chooses its paging parameters from mTimeStamp, and its handler
 * passes the JSON to onResultOfGroupStream or onResult, which parse it and then call
 * notifyObservers. On the way back, mTimeStamp and mOffsetMsgId decide whether observers get null
 * for a fresh load or a map marked as a load-more. Start, finish and connection-failure events
 * from the HTTP client go straight to observers.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JoinedGroupsStreamAPI extends ObservableAPI {

	/**
	 * Static, so every instance shares it, and each construction of any instance overwrites it
	 * with the configured base URL.
	 */
	private static String API_BASE_URL = null;
	
	private ActivityDataManager mActivityDataManager = null;

	private GroupDataManager mGroupDataManager = null;

	/**
	 * Stays -1 unless setOffsetMsgId is called; any value of 0 or more makes results be reported
	 * as a load-more, but it is never sent in a request.
	 */
	private int mOffsetMsgId = -1;

	/**
	 * Paging anchor: above -1 it is sent as since with older=true to fetch earlier messages, and
	 * observers get it back as lastTimestamp.
	 */
	private long mTimeStamp = -1;

	public JoinedGroupsStreamAPI(Context pContext) {

		super(pContext);
		
		API_BASE_URL = Configuration.getGupShupBaseUrl();
		
		mActivityDataManager = new ActivityDataManager(mContext);

		mGroupDataManager = new GroupDataManager(mContext);
	}

	/**
	 * Handler for getGroupStream; failures are only logged, so observers get no error callback
	 * from it.
	 */
	JsonHttpResponseHandler groupStreamhandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			onResultOfGroupStream(response);
		};

		@Override
		public void onFailure(Throwable e) {
			if (e != null && e.getMessage() != null) {
				Log.e("JoinedGroupsStreamAPI", "JoinedGroupsStreamAPI::groupStreamhandler: " + e.getMessage());
			}
		};
		
		@Override
		public void onFinish() {
			notifyObserversFinish();
		}
		
		@Override
		public void onConnectionFailure() {
			notifyObserversConnectionFailure();
		}
		
		@Override
		public void onStart() {
			notifyObserversStart();	
		}

		@Override
		public void onResponseError(String responseString) {
			Log.e("JoinedGroupsStreamAPI", "Error parsing JSON: ");
		}

	};

	/**
	 * Handles the response of the group stream call. The method isolates the
	 * parts of the JSON, creates objects and inserts them into the database.
	 * 
	 * @param pResponse
	 *            the response returned by the API call
	 */
	protected void onResultOfGroupStream(JSONObject pResponse) {

		// Stays null unless info carries group; then no message in the list is stored as a post,
		// though originator groups still are.
		PublicGroup parentGroup = null;

		try {

			int publicItemsCount = 0;

			JSONObject jResponse;

			// A response with neither success nor an error msg falls through to the same
			// notification as a successful one.
			if (pResponse.has("response")) {

				jResponse = pResponse.getJSONObject("response");

				if (jResponse.has("success")) {

					if (mGroupDataManager == null) {

						mGroupDataManager = new GroupDataManager(mContext);
					}

					boolean isNonPublic = false;

					jResponse = jResponse.getJSONObject("success");

					if (jResponse.has("info")) {

						JSONObject jOwnerGroupInfo = jResponse.getJSONObject("info");

						if (jOwnerGroupInfo.has("group")) {

							JSONObject jGroup = jOwnerGroupInfo.getJSONObject("group");

							// owner is read with getJSONObject, so a group without an owner throws
							// and ends in the catch block, and nothing is notified.
							JSONObject jOwner = jOwnerGroupInfo.getJSONObject("owner");

							parentGroup = PublicJSONParser.parseGroup(jGroup, jOwner);

							// The group is stored here before membership is known, and stored
							// again below when isSubscribed is present.
							mGroupDataManager.insertOrUpdateGroup(parentGroup);

							// Messages of groups unknown to the public data store are not inserted
							isNonPublic = parentGroup != null && !PublicDataManager.groupExists(mContext, parentGroup.getGroupId() + "");
						}

						if (parentGroup != null && jOwnerGroupInfo.has("isSubscribed")) {

							// A subscribed group is marked as a member only when Cache also holds
							// its id, otherwise setMember is not called; an unsubscribed group is
							// always set to 0.
							if (jOwnerGroupInfo.getBoolean("isSubscribed")) {

								if (Cache.contains(parentGroup.getGroupId() + "")) {

									parentGroup.setMember(1);
								}

							} else {

								parentGroup.setMember(0);
							}

							mGroupDataManager.insertOrUpdateGroup(parentGroup);
						}
					}

					// When the group is missing from the public store the whole list is skipped
					// and publicItemsCount stays 0.
					if (!isNonPublic && jResponse.has("list")) {

						JSONArray jMsgList = jResponse.getJSONArray("list");

						// The count is the raw list length, so it includes entries that were not
						// stored because parentGroup is null.
						publicItemsCount = jMsgList.length();

						int len = jMsgList.length();

						PublicMessage message;

						for (int i = 0; i < len; i++) {

							message = PublicJSONParser.parseMessage(jMsgList.getJSONObject(i));

							if (parentGroup != null) {

								PublicDataManager.insertOrUpdatePublicPost(mContext, message, parentGroup);
							}

							if (message.getOriginatorGroup() != null) {

								mGroupDataManager.insertOrUpdateGroup(message.getOriginatorGroup());
							}
						}
					}

				} else if (jResponse.has("error")) {

					jResponse = jResponse.getJSONObject("error");

					// Only an error that carries msg stops here; observers get it through onError
					// under the key ERROR, and the success notification is skipped.
					if (jResponse.has("msg")) {
						
						Map<String, Object> errors = new HashMap< String, Object>();
						
						errors.put("ERROR", jResponse.getString("msg"));
						
						notifyObserversError(errors);
						
						return;
					}

				}

			}

			Map<String, Object> responseParams = new HashMap<String, Object>();

			// Fresh load only when both fields keep their defaults: offset -1 and timestamp -1
			// give null, while a timestamp of 1500 gives a map with isLoadMore 1, lastTimestamp
			// 1500 and the item count.
			if (mOffsetMsgId < 0 && mTimeStamp <= -1) {

				notifyObservers(null);

			} else {

				responseParams.put("isLoadMore", 1);

				responseParams.put("lastTimestamp", mTimeStamp);

				responseParams.put("publicItemsCount", publicItemsCount);

				notifyObservers(responseParams);
			}

		} catch (JSONException e) {

			// A parse error is only logged, so no success or error reaches observers for this
			// response.
			Log.e("JoinedGroupsStreamAPI", "onResultOfGroupStream", e);
		}
	}

	/**
	 * Parses the joined-groups stream, stores each message as a public post under its group and
	 * returns the list length, which also counts entries without a message. A success without list
	 * throws JSONException up to onResult.
	 */
	private int parsePublicStream(JSONObject jObject) throws JSONException {

		int publicItemsCount = 0;

		JSONObject jResponse;

		JSONArray jMessageList;

		// Starting from the stored value keeps the saved newest time from moving backwards: stored
		// 1000 with messages at 1200 and 900 saves 1200; optLong gives 0 for a missing
		// creationTime.
		long latestTimeStamp = SharedPrefrencesUtils.getLongSharedPreferences(mContext, SharedPrefrencesUtils.PUBLIC_CHAT_LATEST_TIMESTAMP);

		if (jObject.has("response")) {

			jResponse = jObject.getJSONObject("response");

			if (jResponse.has("success")) {

				jResponse = jResponse.getJSONObject("success");

				jMessageList = jResponse.getJSONArray("list");

				publicItemsCount = jMessageList.length();

				int len = jMessageList.length();

				PublicGroup group;

				PublicMessage message;

				JSONObject jMessage;

				// Holds group names, not ids, already written in this response, so each group row
				// is written once: messages from A, A and B store three posts but write A and B
				// once each.
				HashSet<String> extGrpIdSet = new HashSet<String>();

				for (int i = 0; i < len; i++) {

					jMessage = jMessageList.getJSONObject(i);

					if (jMessage.has("message")) {

						message = PublicJSONParser.parseMessage(jMessage.getJSONObject("message"));

						latestTimeStamp = Math.max(latestTimeStamp, jMessage.getJSONObject("message").optLong("creationTime"));

						if (message.getOriginatorGroup() != null) {

							if (mGroupDataManager == null) {

								mGroupDataManager = new GroupDataManager(mContext);
							}

							mGroupDataManager.insertOrUpdateGroup(message.getOriginatorGroup());
						}

						if (message != null && jMessage.has("group")) {

							JSONObject jGroup = jMessage.getJSONObject("group");

							JSONObject jOwner = jMessage.getJSONObject("owner");

							group = PublicJSONParser.parseGroup(jGroup, jOwner);

							if (group != null) {

								// Add the group to the joined group list as soon as its message is processed
								Cache.addJoinedGroup(String.valueOf(group.getGroupId()));

								PublicDataManager.insertOrUpdatePublicPost(mContext, message, group);

								if (!extGrpIdSet.contains(group.getName())) {

									// A group seen in this stream is stored as a member, whatever
									// member value the parser gave it.
									group.setMember(1);

									mGroupDataManager.insertOrUpdateGroup(group);

									extGrpIdSet.add(group.getName());
								}
							}
						}
					}
				}
			}
		}

		// The preference is only rewritten when the response carried at least one item, with the
		// newest creation time among them.
		if (publicItemsCount > 0) {

			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, SharedPrefrencesUtils.PUBLIC_CHAT_LATEST_TIMESTAMP, "" + latestTimeStamp);
		}

		return publicItemsCount;
	}

	/**
	 * Handler for getJoinedGroupsStream; like groupStreamhandler it only logs failures and passes
	 * on start, finish and connection failure.
	 */
	JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			onResult(response);
		}

		@Override
		public void onFailure(Throwable e) {
			if (e != null && e.getMessage() != null) {
				Log.e("JoinedGroupsStreamAPI", "JoinedGroupsStreamAPI::handler: " + e.getMessage());
			}
		}

		@Override
		public void onFinish() {

			notifyObserversFinish();
		};

		@Override
		public void onConnectionFailure() {
			notifyObserversConnectionFailure();
		}

		@Override
		public void onStart() {
			notifyObserversStart();
		}

		@Override
		public void onResponseError(String responseString) {
			Log.e("JoinedGroupsStreamAPI", "Error parsing JSON: ");
		}

	};

	/**
	 * Handles the response of the joined groups stream call. The method
	 * isolates the parts of the JSON, creates objects and inserts them into
	 * the database.
	 * 
	 * @param pResponse
	 *            the response returned by the API call
	 */
	public void onResult(JSONObject pResponse) {

		try {

			int publicItemsCount = parsePublicStream(pResponse);

			Map<String, Object> responseParams = new HashMap<String, Object>();

			if (mOffsetMsgId < 0 && mTimeStamp <= -1) {

				notifyObservers(null);

			} else {

				responseParams.put("isLoadMore", 1);

				responseParams.put("lastTimestamp", mTimeStamp);

				responseParams.put("publicItemsCount", publicItemsCount);

				// Contact and share counts are always reported as 0 for this stream.
				responseParams.put("publicContactCount", 0);

				responseParams.put("publicShareCount", 0);

				notifyObservers(responseParams);
			}

		} catch (JSONException e) {

			Log.e("JoinedGroupsStreamAPI", "onResult :", e);
		}
	}

	/**
	 * Requests at most 15 messages of one group: with mTimeStamp set it asks for messages older
	 * than that time, otherwise for messages since last_msg_time with until -1.
	 */
	public void getGroupStream(long last_msg_time, String groupId) {

		RequestParams params = new RequestParams();

		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

		params.put("method", "group.getStream");

		params.put("v", VERSION);

		params.put("range", "15");

		params.put("groupId", groupId);

		if (mTimeStamp > -1) {

			params.put("since", Long.toString(mTimeStamp));

			params.put("older", "true");

		} else {

			params.put("since", Long.toString(last_msg_time));

			params.put("older", "false");

			params.put("until", "-1");
		}

		RestClient.get(mContext, API_BASE_URL, params, groupStreamhandler);
	}

	/**
	 * Same paging rule as getGroupStream but for all joined groups with a range chosen by the
	 * caller; since is left out when last_msg_time is 0, so a first load sends only older=false
	 * and until=-1.
	 */
	public void getJoinedGroupsStream(long last_msg_time, String range) {

		RequestParams params = new RequestParams();

		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

		params.put("method", "user.getJoinedGroupsStream");

		params.put("v", VERSION);

		params.put("range", range);

		if (mTimeStamp > -1) {

			params.put("since", Long.toString(mTimeStamp));

			params.put("older", "true");

		} else {

			if (last_msg_time != 0) {

				params.put("since", Long.toString(last_msg_time));
			}

			params.put("older", "false");

			params.put("until", "-1");
		}

		RestClient.get(mContext, API_BASE_URL, params, handler);
	}

	/**
	 * Affects only how the result is reported to observers, not the request itself.
	 */
	public void setOffsetMsgId(int offsetMsgId) {

		mOffsetMsgId = offsetMsgId;
	}

	/**
	 * Set it before the request it should shape, since both the request parameters and the
	 * reported result read it.
	 */
	public void setTimestamp(long timestamp) {

		mTimeStamp = timestamp;
	}

}
