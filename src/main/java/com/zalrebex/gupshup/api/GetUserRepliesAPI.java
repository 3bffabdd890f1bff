/*
 * Fetches replies for the group id stored in shared preferences, page by page, and reports them to
 * observers as PublicPostItemDataModel entries tagged "Replies". getReplies sends group.getReplies
 * with the token, that group id, a "since" cursor and a range of 15. The handler built in the
 * constructor parses the reply. Each list item is read by PublicJSONParser.parseReplies, and its
 * source group and user are found in the response's "info" object under "group_<id>" and
 * "user_<id>" keys. Observers receive a map with "success_posts" and possibly "empty", or with
 * "error".
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicReplies;
import com.zalrebex.replyall.obj.dataitem.PublicPostItemDataModel;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUserRepliesAPI extends ObservableAPI {
	
	/**
	 * Static, so every new instance overwrites the URL that all instances use.
	 */
	private static String BASE_URL = null;
	private Context mContext = null;
	private JsonHttpResponseHandler mRepliesResponseHandler = null;
	
	public GetUserRepliesAPI(Context context) {
		super(context);
		mContext = context;
		BASE_URL = Configuration.getGupShupBaseUrl();
		
		mRepliesResponseHandler = new PublicJsonHttpResponseHandlerImpl(GetUserRepliesAPI.this,mContext) {
			
			// This override, onConnectionFailure and onFinish only forward to the base handler, so
			// they behave exactly like the inherited methods.
			@Override
			public final void onStart() {
				super.onStart();
			}
			
			@Override
			public final void onConnectionFailure() {
				super.onConnectionFailure();
			}

			@Override
			public final void onSuccess(JSONObject jsonResponse) {
				
				// The base onSuccess runs before any parsing.
				super.onSuccess(jsonResponse);
				try {
					if (jsonResponse.has("response")) {
						JSONObject response = jsonResponse
								.getJSONObject("response");
						if (response.has("success")) {
							Map<String, Object> results = new HashMap<String, Object>();
							ArrayList<PublicPostItemDataModel> postsList = new ArrayList<PublicPostItemDataModel>();
							try {
								if (response.has("success")) {
									JSONObject successObj = response
											.getJSONObject("success");
									// "info" is optional, and without it no source group can be
									// found for any reply.
									JSONObject infoObj = null;
									if (successObj.has("info"))
										infoObj = successObj
												.getJSONObject("info");

									if (successObj.has("list")) {
										JSONArray listArr = successObj
												.getJSONArray("list");
										int listSize = listArr.length();										
										String msg = "GetUserRepliesAPI onRepliesResult:: OnSuccess: "
												+ listSize + " size";
										for (int j = 0; j < listSize; j++) {
											
											PublicPostItemDataModel replyPostModel = null;
											JSONObject replyJson = listArr
													.getJSONObject(j);
											PublicReplies replies = PublicJSONParser
													.parseReplies(replyJson);

											JSONObject sourceGroupObj = null; 
											JSONObject sourceUserObj = null; 
											
											PublicGroup replySourceGroup = null;
											long sourceGroupId = replies.getSourceGroupId(); 
											
											// Example: a reply with source group 7 and source user
											// 12 looks up info.group_7 and info.user_12.
											if (infoObj != null && infoObj.has("group_"+sourceGroupId)) 
												sourceGroupObj = infoObj.getJSONObject("group_"+sourceGroupId); 
											
											long sourceUserId = replies.getSourceUserId();
											if (infoObj != null && infoObj.has("user_"+sourceUserId)) 
												sourceUserObj = infoObj.getJSONObject("user_"+sourceUserId);
											
											// The group is parsed from both the group and user
											// objects. The user object stays null when info has no
											// matching user key.
											if(sourceGroupObj != null)
												replySourceGroup = PublicJSONParser.parseGroup(sourceGroupObj,sourceUserObj); 
											
											// The model is created and filled only when a source
											// group was parsed, and otherwise replyPostModel stays
											// null.
											if(replySourceGroup != null) {
												
												replyPostModel = new PublicPostItemDataModel(
														"Replies");
												replyPostModel.setGroupId(""
														+ replySourceGroup
																.getGroupId());
												replyPostModel
														.setGroupName(replySourceGroup
																.getName());
												replyPostModel.setGroupImg(replySourceGroup
														.getImageUrl());
												replyPostModel
														.setPostId(""
																+ replies.getMessageId());
												replyPostModel
														.setPostMessage(replies.getText());
												replyPostModel
														.setPostTimestamp(replies.getCreationTime());
												// The source group, user and message ids are stored
												// next to the reply's own id.
												replyPostModel
														.setSrcGroupId(""
																+ replies.getSourceGroupId());
												replyPostModel
														.setSrcUserId(""
																+ replies.getSourceUserId());
												replyPostModel
														.setSrcMessageId(""
																+ replies.getSourceMessageId());
												replyPostModel
														.setReplyId(""
																+ replies.getReplyId());
												replyPostModel
														.setSubscribed(replies.getIsSubscribed());
												replyPostModel.setUserFavorite(replies.getIsFavorite());
												replyPostModel
														.setPostReplyCount(""
																+ replies.getReplyCount());
												replyPostModel
														.setPostFavoriteCount(""
																+ replies.getFavoriteCount());
												replyPostModel
														.setPostRepostCount(""
																+ replies.getRepostCount());

											}

											// One entry is appended per server item, and it is
											// null when no source group was found. List positions
											// therefore match the server list, and observers must
											// handle null entries.
											postsList.add(replyPostModel);
										}
									}
									// Added even when "list" is missing, together with "empty"=1,
									// so a success reply always produces "success_posts".
									results.put("success_posts", postsList);									
									if (postsList.size() == 0) {
										results.put("empty", 1);										
									}
									GetUserRepliesAPI.this.notifyObservers(results);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (response.has("error")) {
							Map<String, Object> results = new HashMap<String, Object>();
							JSONObject errorObj = response
									.getJSONObject("error");
							if (errorObj.has("msg")) {
								results.put("error", errorObj.getString("msg"));
							} else {
								// Fallback text used when the error object has no "msg".
								results.put("error",
										"Could not retrive replies.");
							}
							GetUserRepliesAPI.this.notifyObservers(results);
						}
					}
				} catch (JSONException e) {
					// A parse failure outside the inner block is only logged, and observers are
					// not told.
					Log.e("GetUserRepliesAPI", "GetUserRepliesAPI:: onSuccess ::", e);
				}
				
			}
			
			@Override
		    public final void onFinish() {
		        super.onFinish();
		    }

		};
	}
	
	/**
	 * Sends the analytics event, then requests up to 15 replies since fromId. A null fromId is
	 * sent as the text "null".
	 */
	public final void getReplies(String fromId) {
		ReplyAll.getTracker().trackEvent(mContext,GATracker.GAEvents.GET_REPLIES,null);
		
		RequestParams params = new RequestParams();
		params.put("method","group.getReplies");
		params.put("v",VERSION);
		params.put("medium", "MC_ANDROID");
		params.put("token",SharedPrefrencesUtils.getStringSharedPreferences(mContext,"token"));
		// The group comes from the stored "group_id" preference, not from a parameter.
		params.put("groupId",SharedPrefrencesUtils.getStringSharedPreferences(mContext,"group_id"));
		
		params.put("since","" + fromId);
		params.put("range","15");
		
	    RestClient.get(mContext,BASE_URL,params, mRepliesResponseHandler);
 	}
	
}
