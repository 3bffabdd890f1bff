/*
 * Issues the private chat REST calls. Each public method fills RequestParams, then makeGetRequest
 * or makePostRequest refreshes the Accept and Authorization headers on RestClient's shared client
 * and passes the request to it. Every request gets a response handler built with this instance and
 * its context. Deletes are sent as POSTs carrying "_method"="delete", not as HTTP DELETE. Headers
 * sit on the shared client, so they are rebuilt before every request, and a changed username or
 * token applies from the next call.
 */
package com.zalrebex.privatechat.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.responsehandlers.AddMemberResponseHandler;
import com.zalrebex.privatechat.responsehandlers.CreateRoomResponseHandler;
import com.zalrebex.privatechat.responsehandlers.DeleteMemberResponseHandler;
import com.zalrebex.privatechat.responsehandlers.GetMessagesResponseListener;
import com.zalrebex.privatechat.responsehandlers.GetRoomDetailsResponseHandler;
import com.zalrebex.privatechat.responsehandlers.GetRoomMembersResponseHandler;
import com.zalrebex.privatechat.responsehandlers.GetRoomsResponseHandler;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public final class PrivateAPI extends ObservableAPI {

    /**
     * Reads the same stored account username that addHeaders puts into the Authorization header.
     */
    public static String getUserPhone(Context context) {
        return SharedPrefrencesUtils.getStringSharedPreferences(context, "account_username");
	}

	public PrivateAPI(Context context) {
		super(context);
	}

	/**
	 * Sets the headers first, so the GET carries the current account's credentials.
	 */
	private void makeGetRequest(String url, RequestParams params, AsyncHttpResponseHandler respHandler) {
		addHeaders();
		RestClient.get(mContext, url, params, respHandler);
	}

    /**
     * Unlike makeGetRequest this is public, so other code can POST with the same header setup.
     */
    public final void makePostRequest(String url, RequestParams params, AsyncHttpResponseHandler respHandler) {
        addHeaders();
        RestClient.post(mContext, url, params, respHandler);
    }

	/**
	 * Reads both preferences on every call, not once at construction.
	 */
	private void addHeaders(){
		// add the custom Authorization header to identify the user
		Map<String, String> headerMap = new HashMap<String, String>();
		// With PRIVATE_API_VERSION "1" the media type ends in "-v1+json". ObservableAPI's
		// constructor sets the version from Configuration; otherwise it is the default "1".
		headerMap.put("Accept", "application/vnd.gupshup.privatechat-v" + PRIVATE_API_VERSION + "+json"); 
		// The value is the scheme word, a space, then username and token joined by a colon.
		headerMap.put("Authorization", "Gupshup " + SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username") + ":" + SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		RestClient.addHeaders(headerMap);
	}

    /**
     * Lists the rooms; GetRoomsResponseHandler receives the reply.
     */
    public final void fetchData() {
        makeGetRequest(Configuration.getPrivateRoomsUrl(), new RequestParams(),
                new GetRoomsResponseHandler(this,mContext));
    }

    /**
     * Posts the delete override to the rooms collection URL itself, with a null group id for the
     * handler.
     */
    public final void deleteAllRooms() {
        RequestParams deleteRequestParams=new RequestParams();
        deleteRequestParams.put("_method","delete");
        makePostRequest(Configuration.getPrivateRoomsUrl(), deleteRequestParams, new DeleteMemberResponseHandler(this, mContext, null));
    }

	public final void fetchRoomMessages(PrivateGroup group) {
		RequestParams params = new RequestParams();
		// Sends the group's last message time as text. For example, 1500 becomes after=1500, so
		// the request is keyed on that time.
		params.put("after", ""+group.getLastMsgTime());
		makeGetRequest(group.getMessagesUrl(), params,
				new GetMessagesResponseListener(this,mContext, group));
	}

	public final void fetchRoomMembers(PrivateGroup group) {
		makeGetRequest(group.getMembersUrl(), new RequestParams(),
				new GetRoomMembersResponseHandler(this, mContext, group));
	}

	/**
	 * Creates a room with one POST; members is passed through as a single string in whatever form
	 * the caller built it.
	 */
	public final void addRoom(String roomName, String members, String creatorNumber, String message) {
		RequestParams createRoomRequestParams = new RequestParams();
		String welcomeMessage = message;
		createRoomRequestParams.put("welcomemessage", welcomeMessage);
		createRoomRequestParams.put("name",roomName);
		createRoomRequestParams.put("creator", creatorNumber);
		createRoomRequestParams.put("members", members);

		makePostRequest(Configuration.getPrivateRoomsUrl(), createRoomRequestParams, new CreateRoomResponseHandler(this, mContext));
	}

	public final void deleteRoom(String membersUrl, String groupId, String memberId) {
		// Removes one member. For example, membersUrl ".../members" with memberId "42" targets
		// ".../members/42". groupId goes only to the handler.
		String actualRemoveUrl = membersUrl.concat("/").concat(memberId);
		RequestParams removeRoomParams=new RequestParams();
		removeRoomParams.put("_method","delete");
		makePostRequest(actualRemoveUrl,  removeRoomParams, new DeleteMemberResponseHandler(this, mContext, groupId));
	}

	/**
	 * Posts memberId to the members URL; groupId is used only by AddMemberResponseHandler.
	 */
	public final void addMemberToRoom(String membersUrl, String groupId, String memberId) {
		RequestParams addMemberParams = new RequestParams();
		addMemberParams.put("member", memberId);
		makePostRequest(membersUrl, addMemberParams, new AddMemberResponseHandler(this, mContext, groupId));
	}


   /**
    * Fetches one room by its full URL rather than building it from Configuration.
    */
   public final void fetchRoomDetail(String roomUrl) {
		makeGetRequest(roomUrl, new RequestParams(), new GetRoomDetailsResponseHandler(this, mContext));
	}

	/**
	 * Posts type=read for the message. Only a 200 reply records the ack locally, keyed by the
	 * message's server id.
	 */
	public final void ackMessage(final PrivateMessage message, String url) {
		RequestParams ackParams = new RequestParams();
		ackParams.put("type", "read");
		makePostRequest(url, ackParams, new JsonHttpResponseHandler() {
			public final void onStart() {
				super.onStart();
			}

			public final void onFinish() {
				super.onFinish();
			}

			public final void onSuccessWithHeaders(JSONObject response, Header[] headers, StatusLine statusLine){
				String msg = "Status code: " + statusLine.getStatusCode();
				if (statusLine.getStatusCode() == 200){
					// A new PrivateGroupManager is created on each success, using the outer API's
					// context.
					PrivateGroupManager privateGroupManager = new PrivateGroupManager(PrivateAPI.this.mContext);
					privateGroupManager.updateMessageAckStatus(message.getServerId());
				}

				super.onSuccessWithHeaders(response, headers, statusLine);
			}

			// Connection failures and response errors leave the local ack status unchanged.
			public final void onConnectionFailure(){

			}

			public final void onFailure(Throwable e, String object) {
				super.onFailure(e, object);
			}

			public final void onResponseError(String object) {
				String msg = "onResponseError: " + object;
			}

		});
	}

	/**
	 * Each of these getters builds a new handler tied to this API and context without sending any
	 * request.
	 */
	public final GetRoomsResponseHandler getRoomsRespHandler() {
		return (new GetRoomsResponseHandler(this, mContext));
	}

	public final GetRoomDetailsResponseHandler getRoomDetailsRespHandler() {
		return (new GetRoomDetailsResponseHandler(this, mContext));
	}

	public final GetRoomMembersResponseHandler getRoomMembersRespHandler(PrivateGroup group) {
		return (new GetRoomMembersResponseHandler(this, mContext, group));
	}

	public final GetMessagesResponseListener getMessagesRespHandler(PrivateGroup group) {
		return (new GetMessagesResponseListener(this, mContext, group));
	}

}
