/*
 * Requests paged data from one API endpoint (joined groups, group subscribers or message search
 * results) and turns each JSON reply into item data models that it passes to observers inside a
 * map. Each request method first sets mDataType and then sends a GET through RestClient with the
 * single shared dataTypeHandler. When the reply arrives, the handler reads mDataType to choose
 * post parsing or group parsing, so each reply is read by the type set in the most recent call.
 * Joined-group replies are also written to the local group database. Start, finish, failure and
 * connection-failure callbacks are forwarded to observers.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.obj.dataitem.PublicGroupItemDataModel;
import com.zalrebex.replyall.obj.dataitem.PublicPostItemDataModel;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicDataAPI extends ObservableAPI {

	/**
	 * All three requests go to this same base URL, and the "method" parameter selects the
	 * operation.
	 */
	private String API_BASE_URL = null; 
	private GroupDataManager mGroupDataManager = null;
	private Context mContext = null;
	/**
	 * Set by each request method and read by the handler when the reply arrives: "Groups",
	 * "Members" or "Posts".
	 */
	private String mDataType = "";

	public PublicDataAPI(Context context) {
		super(context);
		this.mContext = context;
		API_BASE_URL = Configuration.getGupShupBaseUrl();
		mGroupDataManager = new GroupDataManager(context);
	}

	/**
	 * The offset is sent as given and the page size is fixed at 15; for example,
	 * getJoinedGroups(30) sends from="30" and range="15".
	 */
	public final void getJoinedGroups(int from){
		mDataType ="Groups";
		RequestParams requestParams = new RequestParams();
		// The token is read from shared preferences under "token"; VERSION is an inherited
		// constant.
		requestParams.put("token",SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		requestParams.put("v", VERSION);
		requestParams.put("method", "user.getJoinedGroups");
		requestParams.put("from" , Integer.toString(from));
		requestParams.put("range" , Integer.toString(15));
		RestClient.get(mContext, API_BASE_URL, requestParams, dataTypeHandler);
	}

	/**
	 * Sends the same parameters as getJoinedGroups but with group.getSubscribersList; the reply
	 * goes through the group branch of the handler but is not saved to the database.
	 */
	public final void getMembersOfGroup(int from){
		mDataType ="Members";
		RequestParams requestParams = new RequestParams();
		requestParams.put("token",SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		requestParams.put("v", VERSION);
		requestParams.put("method", "group.getSubscribersList");
		requestParams.put("from" , Integer.toString(from));
		requestParams.put("range" , Integer.toString(15));
		RestClient.get(mContext, API_BASE_URL, requestParams, dataTypeHandler);
	}
	
	/**
	 * String.valueOf turns a null hashString into the text "null"; lastfetchedTS is sent as its
	 * decimal text in "since".
	 */
	public final void getHashSearch(String hashString, long lastfetchedTS){
		mDataType = "Posts";
		RequestParams requestParams = new RequestParams();
		requestParams.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		requestParams.put("v", VERSION);
		requestParams.put("method", "messages.search");
		requestParams.put("query", String.valueOf(hashString));
		requestParams.put("since" , String.valueOf(lastfetchedTS));
		requestParams.put("range" , Integer.toString(15));
		RestClient.get(mContext, API_BASE_URL, requestParams, dataTypeHandler);
		
	}
	

	/**
	 * One handler serves all three request types and tells them apart only by mDataType.
	 */
	private JsonHttpResponseHandler dataTypeHandler = new JsonHttpResponseHandler(){

		@Override
		public final void onSuccess(JSONObject responseObject) {

			try {
				if(Configuration.DEBUG){
					String TAG = "Response : "+responseObject.toString();
				}
				// A post reply is expected as response.success.list[], where each entry holds
				// "message", an optional "group" and an optional "isSubscribed".
				if(mDataType== "Posts"){

					Map<String, Object> map = new HashMap<String, Object>();
					ArrayList<Object> itemsList = new ArrayList<Object>();
					JSONObject response = responseObject.getJSONObject("response");
					
					// Retrieving Response Object
					if (response.has("success")) {
						// Retrieve Result Object
						JSONObject result = response.getJSONObject("success");
						// Without "list", itemsList stays empty, so observers still get an empty
						// "success_posts" list flagged with "empty".
						if(result.has("list")){
							// Retrieve List Object
							JSONArray listJSONArray  = result.getJSONArray("list");
							int arrayLength = listJSONArray.length();
							String TAG = arrayLength+" size";
							for(int i =0; i< arrayLength; i++){
								JSONObject dataJSONObject = listJSONArray.getJSONObject(i);
								// Retrieving the message object 
								if(dataJSONObject.has("message")){
									JSONObject msgJSONObject =dataJSONObject.getJSONObject("message");
									JSONObject groupJSONObject =null;
									 if(dataJSONObject.has("group"))								
									 groupJSONObject = dataJSONObject.getJSONObject("group");
									 

									// Treated as not subscribed when "isSubscribed" is absent.
									boolean userJoinedGroupFlag = false;
									// Retrieving the user status obj to know whether the user is subscribed to the group or not
									if(dataJSONObject.has("isSubscribed")){
										userJoinedGroupFlag = dataJSONObject.getBoolean("isSubscribed");
									}

									// Parsing the group JSON Object
									PublicGroup group = (PublicJSONParser.parseGroup(groupJSONObject));
									// Parsing the Message obj
									PublicMessage msg = (PublicJSONParser.parseMessage(msgJSONObject));
									
									// Creating a new PublicPostItemDataModel
									PublicPostItemDataModel postItemModel = new PublicPostItemDataModel(mDataType);
									// Numeric ids and counters are stored as strings through ""
									// concatenation.
									postItemModel.setGroupId(""+group.getGroupId());
									postItemModel.setGroupName(group.getName());
									postItemModel.setGroupImg(group.getImageUrl());
									
									postItemModel.setPostId(""+msg.getMessageId());
									postItemModel.setPostMessage(msg.getText());
									postItemModel.setPostTimestamp(msg.getCreationTime());
									
									// Setting Post Counter ReplyCount, RepostCount, Favoritecount 
									postItemModel.setPostReplyCount(""+msg.getReplyCount());
									postItemModel.setPostRepostCount(""+msg.getRepostCount());
									postItemModel.setPostFavoriteCount(""+msg.getFavoriteCount());

									// Item Group Obj
									PublicGroup originatorGroup = msg.getOriginatorGroup();
									// The subscription flag is copied onto the originator group as
									// 1 or 0; with no originator, null is stored.
									if(originatorGroup!=null){
										// Check whether the user has joined group or not
										if(userJoinedGroupFlag){
											originatorGroup.setMember(1);
										}else{
											originatorGroup.setMember(0);
										}
									}
									postItemModel.setPostOriginator(originatorGroup);
									// Only 1 counts as a favourite; any other value gives false.
									if(msg.getIsUserFavorite() ==1){
										postItemModel.setUserFavorite(true);
									}else{
										postItemModel.setUserFavorite(false);
									}
									itemsList.add(postItemModel);
								}
							}
						}
						// Pass the posts list to the observers
						map.put("success_posts", itemsList);
						// If the reply has no "success" object, observers get no data map at all,
						// only the start and finish callbacks.
						if(itemsList.size()==0)
								map.put("empty", 1);
							PublicDataAPI.this.notifyObservers(map);
						
					} 

				}
				else{

					Map<String, Object> map = new HashMap<String, Object>();

					// Both "Groups" and "Members" replies are parsed by the same joined-groups
					// parser.
					ArrayList<PublicGroup> groups = PublicJSONParser.parseJoinedGroupsResponse(responseObject);

					ArrayList<Object> itemsList = new ArrayList<Object>();

					// Setting 0 for all joined groups saved in local db
					if ("Groups".equals(mDataType)) {
						// The joined column is reset before the loop saves this reply's groups, so
						// the reset cannot undo those saves.
						mGroupDataManager.setAllGroupsJoinedColumnToZero();
						mGroupDataManager.setMemberFlag(true);
					}
					// An empty parse still notifies observers, with an empty "success" list and
					// "empty"=1.
					if (groups.size() == 0) {
						map.put("success", itemsList);
						map.put("empty", 1);
						PublicDataAPI.this.notifyObservers(map);
					} else {

						for (PublicGroup group : groups ) {
							int groupId = group.getGroupId();
							// Groups with an empty or null name are neither saved nor listed.
							if (!TextUtils.isEmpty(group.getName())) {

								// Inserting or updating the groups to local db
								if ("Groups".equals(mDataType))
									mGroupDataManager.insertOrUpdateGroup(group);
								// populating item data model
								PublicGroupItemDataModel groupItem = new PublicGroupItemDataModel(mDataType);
								groupItem.setGroupId("" + groupId);
								groupItem.setGroupName(group.getName());
								groupItem.setGroupImg(group.getImageUrl());
								groupItem.setGroupDesc(group.getDesc());							
								groupItem.setMembersCount(""+group.getTotalSubscribers());
								// Every listed group is marked subscribed, whatever the request
								// type.
								groupItem.setSubscribed(true);
								itemsList.add(groupItem);
							}	
						}
						// If every group lacked a name, no data notification is sent, unlike the
						// empty case above.
						if(itemsList.size()>0){	
							map.put("success", itemsList);
							PublicDataAPI.this.notifyObservers(map);
						}	
					}
				}
			}
			catch (JSONException e) {
				// A JSON error only prints the stack trace, and observers get no data for this
				// reply.
				e.printStackTrace();
			}
		}

		@Override
		public final void onResponseError(String error){
			
			Log.e("JoinedGroupsAPI", "Error parsing JSON: " + error);
			
		}
		@Override
		public final void onFailure(Throwable error) {
			if(error!=null){
				error.getMessage();
			}
			// Observers get the error callback with null data, so no reason is passed on.
			PublicDataAPI.this.notifyObserversError(null);
		}

		@Override
		public final void onFinish() {
			PublicDataAPI.this.notifyObserversFinish();
		}

		@Override
		public final void onConnectionFailure() {
			PublicDataAPI.this.notifyObserversConnectionFailure();
		}

		@Override
		public final void onStart() {

			PublicDataAPI.this.notifyObserversStart();
		}
	};

}
