/*
 * Loads a page of a group's message stream and reports the posts, the group's details and a short
 * owner summary to observers. groupGetStream sends group.getStream with a "since" timestamp and a
 * range of 15, naming the group by id or else by name. The shared handler turns start, connection
 * failure and finish into observer notifications and passes successful replies to onResult.
 * onResult turns each list item into a GroupPostStream. Optional "info" data adds
 * "success_group_details" and "success_owner_details" to the same map, which is sent only when the
 * response has "success".
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupsGetStreamAPI extends ObservableAPI {
	

	/**
	 * A single stream post read directly from its JSON object. isUserFavorite and favoriteCount
	 * can be changed after construction.
	 */
	public final class GroupPostStream {
		
		long msgId;
		String msg;
		long timeStamp;
		
		private  boolean isUserFavorite;
		private int replyCount; 
		private int favoriteCount;
		private int repostCount; 

		public final long getMsgId() {
			return msgId;
		}
		
		public final String getMsg() {
			return msg;
		}
		
		public final long getTimeStamp() {
			return timeStamp;
		}
		
		public final boolean getUserFavoriteStatus() {
			return isUserFavorite;
		}
		
		public final void setUserFavoriteStatus(boolean isUserFavorite) {
			this.isUserFavorite = isUserFavorite;
		}
		
		public final int getReplyCount() {
			return replyCount;
		}
		
		public final int getFavoriteCount() {
			return favoriteCount;
		}
		
		public final void setFavoriteCount(int favoriteCount) {
			this.favoriteCount = favoriteCount;
		}
		
		public final int getRepostCount() {
			return repostCount;
		}
		
		/**
		 * Fields are read in order, and reading stops at the first missing or mistyped key, which
		 * is only logged. Later fields keep their defaults. Example: an item without "summary"
		 * keeps text, time, id and favorite flag, but all three counts stay 0.
		 */
		public GroupPostStream(final JSONObject jObj) {
			try {
				msg = jObj.getString("text");
				timeStamp = jObj.getLong("creationTime");
				msgId = jObj.getLong("messageId");
				
				isUserFavorite = jObj.getBoolean("isFavorite");
				replyCount = jObj.getJSONObject("summary").getInt("numReplies");
				favoriteCount = jObj.getJSONObject("summary").getInt("numFavs");
				repostCount = jObj.getJSONObject("summary").getInt("numShares");
			} catch (Exception e) {
				Log.e("GroupsGetStreamAPI", "GroupsGetStreamAPI GroupPostStream constructor: ", e);
			}
		}
	}
	/**
	 * Static, so each constructor call overwrites the URL for every instance.
	 */
	private static String API_BASE_URL = null; 
	
	/**
	 * One handler per API instance, shared by every groupGetStream call it makes.
	 */
	JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){
		
		@Override
		public final void onResponseError(String error) {
			// Reply-parse errors are only logged, and observers are not notified.
			Log.e("GroupsGetStreamAPI","Error parsing JSON: "+error);
		}
		
		@Override
		public final void onStart() {
			GroupsGetStreamAPI.this.notifyObserversStart();
		}

		// General failures are only logged, and only connection failures reach observers.
		@Override
		public final void onFailure(Throwable throwable) {
			if(throwable!=null && throwable.getMessage()!=null) {
				Log.e("GroupsGetStreamAPI","GroupsGetStreamAPI:: "+throwable.getMessage());
			}
			
		}
		
		@Override
		public final void onConnectionFailure() {
			GroupsGetStreamAPI.this.notifyObserversConnectionFailure();
			
		}

		@Override
		public final void onSuccess(JSONObject jsonResponse) {						
			// Parsing is done in onResult, outside the handler.
			GroupsGetStreamAPI.this.onResult(jsonResponse);		
		}

		
		@Override
        public final void onFinish() {
            GroupsGetStreamAPI.this.notifyObserversFinish();
        }
	};
	
	public GroupsGetStreamAPI(final Context context) {
		super(context);
		API_BASE_URL = Configuration.getGupShupBaseUrl();
		}	

	/**
	 * jsonarr is a JSON object. If it has no "response", getJSONObject throws and nothing is
	 * notified. A response without "success", such as an error, sends no notification at all.
	 */
	protected final void onResult(final JSONObject jsonarr) {

		if(Configuration.DEBUG)
		{
			String msg = "Response: "+jsonarr.toString();
		}
		
		Map<String, Object> results = new HashMap<String, Object>();
		ArrayList<GroupPostStream> posts = new ArrayList<GroupPostStream>();
				
		JSONObject response;
		try {
			response = jsonarr.getJSONObject("response");
			
			if(response.has("success")) {
				JSONObject successObj = response.getJSONObject("success");
				
				if(successObj.has("list")) {
					JSONArray postsArr = successObj.getJSONArray("list");
					int iLen = postsArr.length();
					String msg = iLen + " size";
					// A bad item does not stop the loop, because the GroupPostStream constructor
					// catches its own errors.
					for (int i = 0; i < iLen; i++) {
						final JSONObject jsonObj2 = postsArr.getJSONObject(i);
						posts.add(new GroupPostStream(jsonObj2));
					}
					// Added only when "list" exists, so observers may receive a map without
					// "success_get_stream".
					results.put("success_get_stream", posts);
				}
				
				if(successObj.has("info")) {
					JSONObject infoObj = successObj.getJSONObject("info");
					if(infoObj.has("group")) {
						JSONObject groupObj = infoObj.getJSONObject("group");
						PublicGroup group = PublicJSONParser.parseGroup(groupObj);
						// Group details are included only when the parser returns a group.
						if(group != null) {
							results.put("success_group_details",group);
						}
					}
					
					 
					if(infoObj.has("owner")) {
						JSONObject ownerObj = infoObj.getJSONObject("owner");
						if(ownerObj.has("profile")) {
							JSONObject ownerProfileObj = ownerObj.getJSONObject("profile");
									
							// Age 0 means no date of birth was given, and it is left out of the
							// summary.
							int age = 0;
							String sex = null;
							String location = null;
							
							if(ownerProfileObj.has("dob")) {
								// dob is epoch milliseconds, turned into a Calendar for
								// Utils.calcAge.
								long dobInMillis = ownerProfileObj.getLong("dob");
								Calendar dob = Calendar.getInstance();
								dob.setTimeInMillis(dobInMillis);
								age = Utils.calcAge(dob);
							}
							
							if(ownerProfileObj.has("gender")) {
								sex = ownerProfileObj.getString("gender");
							}
							
							if(ownerProfileObj.has("userLocation")) {
								location = ownerProfileObj.getString("userLocation");
							}
							
							// Example: age 25, gender "Male" and location "Town" build "25, M,
							// Town, ", which is trimmed to "25, M, Town". No known fields gives
							// "".
							StringBuilder sb = new StringBuilder();
							if(age > 0) {
								sb.append(age).append(", ");
							}
							
							if(!TextUtils.isEmpty(sex)) {
								char genderChar = sex.charAt(0);
								// Only an uppercase first letter M or F is shown. Any other gender
								// value is omitted.
								if(genderChar == 'M' || genderChar =='F') {
									sb.append(genderChar).append(", ");
								}
							}
							
							if(location!=null) {
								sb.append(location).append(", ");
							}
							
							// drop the trailing ", " separator
							String ownerDetailsStr = "";
							if(sb.length() > 0) {
								ownerDetailsStr = sb.substring(0, sb.length() - 2);
							}
							results.put("success_owner_details",ownerDetailsStr);
						}
					}					
				}
				this.notifyObservers(results);
			}
			
			
		} catch (JSONException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * groupName is used only when groupid is null or empty, and is sent as "group". timeStamp is
	 * the "since" cursor for the 15-item page.
	 */
	public final void groupGetStream(final String groupid, final String groupName, final long timeStamp) {
		RequestParams params = new RequestParams();
		params.put("method","group.getStream");
		params.put("since", Long.toString(timeStamp));
		params.put("range", Integer.toString(15));
		params.put("v",VERSION);
		params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		if(!TextUtils.isEmpty(groupid))
			params.put("groupId", groupid);
		else
			params.put("group", groupName);
			
		
		RestClient.get(mContext,API_BASE_URL , params, handler);	
	}
	
	
}
