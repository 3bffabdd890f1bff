/*
 * Talks to the GupShup group endpoints for the discover screen: searching groups, paging the
 * featured stream, and joining or leaving a group. Each request is a GET to the configured base
 * URL carrying the stored token. Each request gets a fresh JsonHttpResponseHandler whose callbacks
 * relay start, finish and connection failure to the observers. Search and featured-stream replies
 * are parsed into DiscoverDataItem lists. Join and leave replies update the joined-group cache,
 * the group database and the activity_refresh and public_refresh preference flags. fetchDataFor
 * starts at 0, so the app stream is fetched unless setFetchDataFor changes it first.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.dataitem.DiscoverDataItem;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoverAPI extends ObservableAPI {

	/**
	 * Static, so every constructor overwrites it for all instances with the base URL configured at
	 * that moment.
	 */
	private static String API_SUBSCRIBE = null;
	private Context mContext = null;
	/**
	 * Selects the stream that getDiscoverData requests. It is read when the request is built, not
	 * when the reply arrives.
	 */
	private int fetchDataFor = 0;

	public DiscoverAPI(Context context) {
		super(context);
		mContext = context;
		API_SUBSCRIBE = Configuration.getGupShupBaseUrl();
	}

	public void setFetchDataFor(int fetchDataFor) {
		this.fetchDataFor = fetchDataFor;
	}

	/**
	 * Uses the same parser as the featured stream, so search results arrive as the same "success"
	 * list of DiscoverDataItem.
	 */
	public void getSearchData(String nameToSearch) {
		JsonHttpResponseHandler responseHandler = returnJHandler();
		RequestParams params = new RequestParams();
		params.put("v", VERSION);
		params.put("method", "groups.search");
		params.put("query", nameToSearch);
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));
		RestClient.get(mContext, API_SUBSCRIBE, params, responseHandler);

	}

	/**
	 * Both ints are sent unchanged as decimal strings, from under "from" and to under the name
	 * "range".
	 */
	public void getDiscoverData(int from, int to) {
		JsonHttpResponseHandler responseHandler = returnJHandler();
		RequestParams params = new RequestParams();
		params.put("v", VERSION);
		params.put("from", Integer.toString(from));
		params.put("range", Integer.toString(to));
		params.put("method", "gupshup.getFeaturedStream");
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));

		// 0 fetches the app stream, 1 the web stream
		switch (fetchDataFor) {
		case 0:
			params.put("forApp", "true");
			break;

		case 1:
			params.put("forApp", "false");
			break;
		}

		// Any fetchDataFor other than 0 or 1 sends the request with no forApp parameter.
		RestClient.get(mContext, API_SUBSCRIBE, params, responseHandler);

	}

	/**
	 * Builds a new handler for each call, so a search and a stream request in flight together keep
	 * separate callbacks and share only this object's observers.
	 */
	private JsonHttpResponseHandler returnJHandler() {

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject serverResponse) {
				// A null body notifies nobody, not even with an error.
				if (serverResponse != null) {
					if (Configuration.DEBUG)
						Log.d("DiscoverAPI", "serverResponse: " + serverResponse.toString());
					Map<String, Object> result = new HashMap<String, Object>();
					if (serverResponse.has("response")) {
						try {
							List<DiscoverDataItem> lstDiscoverDataItems = new ArrayList<DiscoverDataItem>();
							JSONObject response = serverResponse.getJSONObject("response");
							if (response.has("success")) {
								JSONObject success = response.getJSONObject("success");
								JSONArray arrList = success.getJSONArray("list");
								int arrayListLength = arrList.length();
								// An empty list still counts as success. Observers get an empty
								// "success" list plus "empty" = 1, so they can tell "no results"
								// apart from a failure.
								if (arrayListLength == 0) {
									result.put("success", lstDiscoverDataItems);
									result.put("empty", 1);
									notifyObservers(result);
									return;
								}
								for (int i = 0; i < arrayListLength; i++) {
									JSONObject jsonGroupFrmArray = arrList.getJSONObject(i);
									// Each entry needs both group and owner objects. If either is
									// absent, the exception ends the whole parse, discards the
									// items already built, and observers get a null error.
									JSONObject jsonGroup = jsonGroupFrmArray.getJSONObject("group");
									JSONObject jsonOwner = jsonGroupFrmArray.getJSONObject("owner");

									// Fields the server omits keep these defaults, e.g. a group
									// without totalPosts is shown with 0 posts and an empty owner
									// nick gives "".
									String description = "";
									String groupName = "";
									String imageUrl = "";
									String owner = "";
									int grpId = 0;
									int postCount = 0;
									long memCount = 0;

									if (jsonGroup.has("isSubscribed")) {
										jsonGroup.getBoolean("isSubscribed");

									}
									if (jsonGroup.has("description")) {
										description = jsonGroup.getString("description");
									}
									if (jsonGroup.has("name")) {
										groupName = jsonGroup.getString("name");
									}
									if (jsonGroup.has("id")) {
										grpId = jsonGroup.getInt("id");
									}
									if (jsonGroup.has("totalPosts")) {
										postCount = jsonGroup.getInt("totalPosts");
									}
									if (jsonGroup.has("totalSubscribers")) {
										memCount = jsonGroup.getLong("totalSubscribers");
									}
									if (jsonGroup.has("imageUrl")) {
										imageUrl = jsonGroup.getString("imageUrl");
									}
									if (jsonOwner.has("nick")) {
										owner = jsonOwner.getString("nick");
									}
									DiscoverDataItem discoverDataItem = new DiscoverDataItem();
									discoverDataItem.setGrpId(grpId);
									discoverDataItem.setGroup(groupName);
									discoverDataItem.setMemberCount(memCount);
									discoverDataItem.setPostCount(postCount);
									discoverDataItem.setImage(imageUrl);
									discoverDataItem.setOwnerName(owner);
									discoverDataItem.setMessage(description);

									lstDiscoverDataItems.add(discoverDataItem);
								}
								// With at least one entry, the loop has added one item per entry.
								// Returning here keeps the null-error notification below from also
								// firing.
								if (lstDiscoverDataItems.size() > 0) {
									result.put("success", lstDiscoverDataItems);
									notifyObservers(result);
									return;
								}

							} else if (PublicJSONParser.hasJsonError(serverResponse)) {
								// A reply carrying an error instead of success is passed on with
								// the parsed message under "error".
								result.put("error", PublicJSONParser.parseError(serverResponse));
								notifyObserversError(result);
								return;
							}
						} catch (JSONException e) {
							Log.e("DiscoverAPI", "DiscoverAPI:: getDiscoverData: ", e);
						}

					}
					// Reached when there is no "response", when it has neither success nor a
					// recognised error, or after a JSONException was logged.
					notifyObserversError(null);
				}
			}

			public void onResponseError(final String errString) {
				Log.e("DiscoverAPI", "Error parsing JSON: " + errString);
			}

			// A transport failure reaches observers as a null error, the same as an unparseable
			// reply.
			public void onFailure(Throwable error, String content) {
				notifyObserversError(null);
			}

			public void onConnectionFailure() {
				notifyObserversConnectionFailure();
			}

			public void onFinish() {
				notifyObserversFinish();
			}

			public void onStart() {
				notifyObserversStart();
			}
		};
		return responseHandler;

	}

	/**
	 * On a success reply, the group is removed from the joined-group cache and the database, and
	 * observers get "leave_success" with the id. Both refresh flags are raised so other screens
	 * reload.
	 */
	public void leaveRoom(final String groupId) {
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject serverResponse) {
				if (Configuration.DEBUG)
					Log.d("DiscoverAPI", "onSucess :" + serverResponse.toString());
				Map<String, Object> result = new HashMap<String, Object>();
				// Created for every reply, before it is known whether anything will be deleted.
				GroupDataManager gdm = new GroupDataManager(mContext);
				try {
					if (serverResponse.has("response")) {
						JSONObject response = serverResponse.getJSONObject("response");
						if (response.has("success")) {
							Cache.removeJoinedGroup(groupId);

							gdm.deleteGroupEveryWhere(groupId);

							result.put("leave_success", groupId);
							notifyObservers(result);

							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"activity_refresh", true);
							SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
									"public_refresh", true);
						} else if (PublicJSONParser.hasJsonError(serverResponse)) {
							Map<Integer, String> errorsInResponse = PublicJSONParser.getError(serverResponse);
							// An error reply whose parsed map is empty notifies nobody.
							if (errorsInResponse.size() > 0) {

								// error 104 still counts as a successful leave
								if (errorsInResponse.containsKey(104)) {
									// The group is deleted from the database and reported as left,
									// as in the success branch.
									gdm.deleteGroupEveryWhere(groupId);

									result.put("leave_success", groupId);
									notifyObservers(result);

									SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
											"activity_refresh", true);
									SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
											"public_refresh", true);
									return;
								}

								// Only the first message the map's iterator yields is reported,
								// even when several errors came back.
								Iterator<Map.Entry<Integer, String>> errorIt = errorsInResponse.entrySet().iterator();
								String errorMsg = errorIt.next().getValue();
								Log.e("DiscoverAPI", "DiscoverAPI::leaveRoom:JSONParser.hasJsonError:: " + errorMsg);
								Map<String, Object> errors = new HashMap<String, Object>();
								// Observers receive the same error_join keys that joinRoom uses,
								// with the group id in place of a group name.
								errors.put("error_join", groupId);
								errors.put("error_join_reason", errorMsg);

								notifyObserversError(errors);
							}

						}
					}
				} catch (JSONException e) {
					Log.e("DiscoverAPI", "DiscoverAPI::leaveRoom:", e);
				}

			}

			public void onResponseError(final String errString) {
				Log.e("DiscoverAPI", "Error parsing JSON: " + errString);
			}

			// Nothing is notified here, unlike the getDiscoverData handler, so a transport failure
			// during a leave reaches observers only through the other callbacks.
			public void onFailure(Throwable error, String content) {

			}

			public void onConnectionFailure() {
				notifyObserversConnectionFailure();
			}

			public void onFinish() {
				notifyObserversFinish();
			}

			public void onStart() {
				notifyObserversStart();
			}

		};

		RequestParams roomToLeave = new RequestParams();
		roomToLeave.put("v", VERSION);
		roomToLeave.put("method", "group.leave");
		roomToLeave.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));
		roomToLeave.put("groupId", groupId);
		RestClient.get(mContext, API_SUBSCRIBE, roomToLeave, responseHandler);
		// Tracked as soon as the request is handed to RestClient, whatever the server later
		// answers.
		ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_UNJOINED, groupId);

	}

	/*
	 * joinRooms -This API join different rooms together based on their group id
	 */
	public void joinRooms(String groupId) {
		// The reply is only logged. Observers learn of start, finish and connection failure, but
		// not whether the join succeeded.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject serverResponse) {
				if (Configuration.DEBUG)
					Log.d("DiscoverAPI", "onSucess :" + serverResponse.toString());
			}

			public void onResponseError(final String errString) {
				Log.e("DiscoverAPI", "Error parsing JSON: " + errString);
			}

			public void onFailure(Throwable error, String content) {

			}

			public void onConnectionFailure() {

				notifyObserversConnectionFailure();
			}

			public void onFinish() {

				notifyObserversFinish();
			}

			public void onStart() {
				notifyObserversStart();
			}
		};

		RequestParams groupJoinParams = new RequestParams();
		groupJoinParams.put("v", VERSION);
		groupJoinParams.put("method", "groups.join");
		groupJoinParams.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));
		groupJoinParams.put("groupId", groupId);
		groupJoinParams.put("subscribeOn", "NONE");
		if (Configuration.DEBUG)
			Log.d("DiscoverAPI", "DiscoverAPI::joinRooms:  " + API_SUBSCRIBE + " " + groupId);
		RestClient.get(mContext, API_SUBSCRIBE, groupJoinParams, responseHandler);

	}

	/**
	 * Joins one group, by spamBusterId when it holds a real id and by notification name otherwise.
	 */
	public void joinRoom(final String spamBusterId, final String groupNotificationName) {
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject serverResponse) {
				if (Configuration.DEBUG)
					Log.d("DiscoverAPI", "onSuccess :" + serverResponse.toString());
				Map<String, Object> result = new HashMap<String, Object>();
				try {
					if (serverResponse.has("response")) {
						JSONObject response = serverResponse.getJSONObject("response");
						if (response.has("success")) {
							JSONObject jsonSucessResponse = response.getJSONObject("success");
							// Success counts only when a status object is present. A success
							// without it falls through to the null error below.
							if (jsonSucessResponse.has("status")) {
								JSONObject status = jsonSucessResponse.getJSONObject("status");
								// A reply lacking isSubscribed throws here. The catch then logs
								// it, and no observer is notified and the cache is not updated.
								status.getString("isSubscribed");
								// Reports the name the method was called with, even when the join
								// went by id.
								result.put("success_join", groupNotificationName);
								if (spamBusterId != null && !spamBusterId.equalsIgnoreCase("-1"))
									Cache.addJoinedGroup(spamBusterId);
								SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
										"activity_refresh", true);
								SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
										"public_refresh", true);
								notifyObservers(result);
								return;
							}

						} else if (PublicJSONParser.hasJsonError(serverResponse)) {
							String errorMsg = PublicJSONParser.parseError(serverResponse);
							Log.e("DiscoverAPI", "DiscoverAPI::joinRoom:: JSONParser.hasJsonError: " + errorMsg);
							Map<String, Object> errors = new HashMap<String, Object>();
							errors.put("error_join", groupNotificationName);
							errors.put("error_join_reason", errorMsg);
							notifyObserversError(errors);
							return;
						}
					}
					// Also reached when "response" is missing or success has no status.
					notifyObserversError(null);
				} catch (JSONException e) {
					Log.e("DiscoverAPI", "DiscoverAPI::joinRoom:: ", e);
				}

			}

			public void onResponseError(final String errString) {
				Log.e("DiscoverAPI", "Error parsing JSON: " + errString);
			}

			public void onFailure(Throwable error, String content) {

			}

			public void onConnectionFailure() {

				notifyObserversConnectionFailure();
			}

			public void onFinish() {

				notifyObserversFinish();
			}

			public void onStart() {
				notifyObserversStart();
			}

		};

		RequestParams groupJoinParams = new RequestParams();
		groupJoinParams.put("v", VERSION);
		groupJoinParams.put("method", "group.join");
		groupJoinParams.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
				"token"));
		// A non-null id other than "-1" takes precedence. For example, ("-1", "cricket") joins by
		// group name "cricket", while ("-1", "") sends nothing.
		if (spamBusterId != null && !spamBusterId.equalsIgnoreCase("-1")) {
			groupJoinParams.put("groupId", spamBusterId);
		} else {
			if (groupNotificationName != null && groupNotificationName.length() > 0) {
				groupJoinParams.put("group", groupNotificationName);
			} else {
				// Returning here skips both the request and the tracking event, so observers get
				// no start or finish.
				return;
			}
		}
		groupJoinParams.put("subscribeOn", "NONE");
		RestClient.get(mContext, API_SUBSCRIBE, groupJoinParams, responseHandler);
		// spamBusterId may be null or "-1" here when the join went by name.
		ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_JOINED, spamBusterId);
	}
}
