/*
 * Marks posts as favorite and loads the user's favorite posts page by page, passing the parsed
 * results to registered observers as maps. Each public method builds RequestParams with a method
 * name, VERSION, the medium and the stored token, then calls RestClient.get with one of two
 * handlers that the constructor builds once and reuses. Both handlers look under "response" for a
 * "success" or an "error" object, and a reply with neither sends no notification. Observers tell
 * outcomes apart by map keys: "success", "post_id" and "status" for a favorite toggle,
 * "success_posts" and "empty" for a list page, and "error" for either.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.obj.dataitem.PublicPostItemDataModel;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoriteAPI extends ObservableAPI {
	
	/**
	 * Static, so each new FavoriteAPI overwrites it for all instances with the base URL configured
	 * at that moment.
	 */
	private static String BASE_URL = null;	
	private Context mContext = null;
	
	private JsonHttpResponseHandler mFavoriteResponseHandler = null; 
	private JsonHttpResponseHandler mMyFavoritesListResponseHandler = null;
	
	public FavoriteAPI(Context context) {
		super(context);
		mContext = context;
		BASE_URL = Configuration.getGupShupBaseUrl();
		
		// Handles message.favorite replies and calls the superclass onSuccess before parsing.
		// Example: {"response":{"success":{"messageId":42,"status":true}}} notifies {success=1,
		// post_id=42L, status=true}.
		mFavoriteResponseHandler = new PublicJsonHttpResponseHandlerImpl(FavoriteAPI.this,mContext){
		    @Override
			public final void onSuccess(JSONObject jsonResponse) {
				
				super.onSuccess(jsonResponse);
				
				try {
					if(jsonResponse.has("response")) {
						JSONObject response = jsonResponse.getJSONObject("response");
						
						if(response.has("success")) {
							Map<String, Object> results = new HashMap<String, Object>();
							results.put("success", 1);
							JSONObject responseObj = response.getJSONObject("success");
							// post_id and status are added only when present, so observers must
							// check for them rather than assume them alongside "success".
							if(responseObj.has("messageId")) {
								results.put("post_id", responseObj.getLong("messageId"));
							}
							if(responseObj.has("status")) {
								results.put("status", responseObj.getBoolean("status"));
							}
							
							FavoriteAPI.this.notifyObservers(results);
 						} else if(response.has("error")) {
 							Map<String, Object> results = new HashMap<String, Object>();
 							JSONObject errorObj = response.getJSONObject("error");
 							if(errorObj.has("msg")) {
 								results.put("error", errorObj.getString("msg"));
 							} else {
 								// Fallback text used when the error object carries no "msg".
 								results.put("error", "Could not mark as like.");
 							}
 							FavoriteAPI.this.notifyObservers(results);
 						}
					}
				} catch(JSONException e) {
					// A parse failure part-way through is only logged, and observers receive no
					// notification for this reply.
					Log.e("FavoriteAPI", "FavoriteAPI:: onSuccess ::", e);
				}
				
			}
		};
		
		// Handles user.getFavorites replies. Unlike the favorite handler, it does not call
		// super.onSuccess. It turns each list entry into a PublicPostItemDataModel tagged
		// "my_favorites".
		mMyFavoritesListResponseHandler = new PublicJsonHttpResponseHandlerImpl(FavoriteAPI.this,mContext){
			@Override
			public final void onSuccess(JSONObject jsonResponse) {
				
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
									if (successObj.has("list")) {

										JSONArray listArr = successObj
												.getJSONArray("list");
										int listSize = listArr.length();										
										String msg = "FavoriteAPI onMyFavoritesResult:: OnSuccess: "
												+ listSize + " size";
										for (int j = 0; j < listSize; j++) {
											JSONObject postJson = listArr
													.getJSONObject(j);
											// Entries without a "message" object are skipped, so
											// postsList can be shorter than listSize.
											if (postJson.has("message")) {
												JSONObject messageObj = postJson
														.getJSONObject("message");
												JSONObject groupObj = null;
												if (postJson.has("group"))
													groupObj = postJson
															.getJSONObject("group");

												boolean isSubscribed = false;
												if (postJson.has("isSubscribed"))
													isSubscribed = postJson
															.getBoolean("isSubscribed");
												
												
												PublicGroup group = PublicJSONParser
														.parseGroup(groupObj);
												PublicMessage message = PublicJSONParser
														.parseMessage(messageObj);
												PublicPostItemDataModel myFavPostModel = new PublicPostItemDataModel(
														"my_favorites");
												// IDs and counts are stored as strings by
												// concatenating them with "".
												myFavPostModel
														.setGroupId(""
																+ group.getGroupId());
												myFavPostModel.setGroupName(group
														.getName());
												myFavPostModel
														.setGroupImg(group
																.getImageUrl());
												myFavPostModel
														.setPostId(""
																+ message
																		.getMessageId());
												myFavPostModel
														.setPostMessage(message
																.getText());
												myFavPostModel
														.setPostTimestamp(message
																.getCreationTime());
												myFavPostModel
														.setPostReplyCount(""
																+ message
																		.getReplyCount());
												myFavPostModel
														.setPostRepostCount(""
																+ message
																		.getRepostCount());
												myFavPostModel
														.setPostFavoriteCount(""
																+ message
																		.getFavoriteCount());
												// The entry-level isSubscribed flag becomes the
												// originator group's member value, 1 or 0. This is
												// set only when the message has an originator.
												PublicGroup postOriginatr = message
														.getOriginatorGroup();
												if (postOriginatr != null) {
													if (isSubscribed) {
														postOriginatr
																.setMember(1);
													} else {
														postOriginatr
																.setMember(0);
													}
												}
												myFavPostModel
														.setPostOriginator(postOriginatr);
												
												// Only the exact value 1 counts as a favorite, and
												// any other value stores false.
												if(message.getIsUserFavorite() == 1) {                                           
                                					myFavPostModel.setUserFavorite(true);
                                				} else {
                                					myFavPostModel.setUserFavorite(false);
                                				}

												postsList.add(myFavPostModel);
											}
										}
									}
									// The list is added even when "list" was absent, so observers
									// always get "success_posts" on a success reply.
									results.put("success_posts", postsList);

									// "empty"=1 marks a page with no usable entries, for example a
									// list of only message-less items.
									if (postsList.size() == 0) {
										results.put("empty", 1);
									}
									FavoriteAPI.this.notifyObservers(results);
								}
							} catch (JSONException e) {
								// Errors caught here are only printed, and observers are not
								// notified for this reply.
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
								results.put("error", "Could not mark as like.");
							}
							FavoriteAPI.this.notifyObservers(results);
						}
					}
				} catch (JSONException e) {
					Log.e("FavoriteAPI", "FavoriteAPI:: onSuccess ::", e);
				}
				
			}
		};
	}
	
	/**
	 * The analytics event is sent before validation, so it is recorded even when an empty postId
	 * or favStatus means no request is sent.
	 */
	public final void markFavorite(String postId, String favStatus) {
		ReplyAll.getTracker().trackEvent(mContext,GATracker.GAEvents.FAVORITE_CLICKED,favStatus);
		
		if(TextUtils.isEmpty(postId) || TextUtils.isEmpty(favStatus))
			return;
		
		RequestParams params = new RequestParams();
		params.put("method","message.favorite");
		params.put("v",VERSION);
		params.put("medium", "MC_ANDROID");
		params.put("token",SharedPrefrencesUtils.getStringSharedPreferences(mContext,"token"));
		params.put("msgId", postId);
		// favStatus is passed to the server unchanged as the "fav" value.
		params.put("fav",favStatus);
		
	    RestClient.get(mContext,BASE_URL,params, mFavoriteResponseHandler);
 	}

	
	/**
	 * Requests up to 15 favorites starting at fromId. Because of the "" + fromId concatenation, a
	 * null fromId is sent as the text "null".
	 */
	public final void getFavorites(String fromId) {
		ReplyAll.getTracker().trackEvent(mContext,GATracker.GAEvents.GET_FAVORITES,null);
		
		RequestParams params = new RequestParams();
		params.put("method","user.getFavorites");
		params.put("v",VERSION);
		params.put("medium", "MC_ANDROID");
		params.put("token",SharedPrefrencesUtils.getStringSharedPreferences(mContext,"token"));
		params.put("from","" + fromId);
		params.put("range","15");
		
	    RestClient.get(mContext,BASE_URL,params, mMyFavoritesListResponseHandler);
 	} 
	
}
