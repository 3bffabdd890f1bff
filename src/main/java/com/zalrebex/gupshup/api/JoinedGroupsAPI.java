/*
 * Fetches every group the user has joined and syncs that list into the local group database and
 * the in-memory joined-group cache. getJoinedGroups issues a GET with the stored token and
 * getAll=true, and the shared handler relays start, finish, failure and connection failure to
 * observers. On success the database's joined state is cleared and rebuilt from the parsed groups,
 * after which observers receive null.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JoinedGroupsAPI extends ObservableAPI {

	private Context mContext;

	private String API_BASE_URL = null;

	private GroupDataManager mGroupDataManager = null;

	public JoinedGroupsAPI(Context context) {
		super(context);
		mContext = context;
		API_BASE_URL = Configuration.getGupShupBaseUrl();
		mGroupDataManager = new GroupDataManager(context);
	}

	public final void getJoinedGroups() {

		RequestParams params = new RequestParams();

		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		params.put("v", VERSION);
		params.put("method", "user.getJoinedGroups");
		params.put("getAll", "true");

		RestClient.get(mContext, API_BASE_URL, params, handler);
	}

	/**
	 * One handler per instance, reused by every getJoinedGroups call; mGroupDataManager is
	 * assigned in the constructor, before any request can answer.
	 */
	private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

		@Override
		public final void onConnectionFailure() {
			notifyObserversConnectionFailure();
		}

		@Override
		public final void onFailure(Throwable error) {
			if (error != null) {
				error.getMessage();
			}

			// Observers get an error with no detail; the Throwable's message is read but not
			// passed on.
			notifyObserversError(null);
		}

		@Override
		public final void onFinish() {
			notifyObserversFinish();
		}

		@Override
		public final void onResponseError(String response) {
			Log.e("JoinedGroupsAPI", "Error parsing JSON: " + response);
		}

		@Override
		public final void onStart() {
			notifyObserversStart();
		}

		@Override
		public final void onSuccess(JSONObject response) {

			if(Configuration.DEBUG){
				String s = "Response : " + response.toString();
			}

			ArrayList<PublicGroup> mGroupSets = PublicJSONParser.parseJoinedGroupsResponse(response);

			// The cache is reset only when parsing yields a list, but the joined column below is
			// zeroed regardless, so a null parse clears joined state in the database while the
			// cache keeps its old entries.
			if(mGroupSets != null){
				Cache.resetJoinedGroups();
			}

			//Reset previous data
			mGroupDataManager.setAllGroupsJoinedColumnToZero();
			mGroupDataManager.setMemberFlag(true);
			int groupId;
			if(mGroupSets != null){
				for(PublicGroup pbGrp : mGroupSets){
					groupId =  pbGrp.getGroupId();
					// Groups with an empty name are not written to the database, yet their id is
					// still added to the joined cache.
					if(! TextUtils.isEmpty(pbGrp.getName())){
						mGroupDataManager.insertOrUpdateGroup(pbGrp);
					}

					Cache.addJoinedGroup(Integer.toString(groupId));
				}
			}

			notifyObservers(null);
		}

	};
}
