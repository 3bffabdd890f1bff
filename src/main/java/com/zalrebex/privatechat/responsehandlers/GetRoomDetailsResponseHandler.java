package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.utils.ResponseUtils;

import org.json.JSONObject;

/**
 * Room details are stored by ResponseUtils, whose result is ignored here.
 */
public final class GetRoomDetailsResponseHandler extends PrivateJsonHttpResponseHandlerImpl {
	private static String TAG = "PrivateAPI_GetRoomsResponseHandler";

	/**
	 * Constructor
	 * 
	 * @param apiObj
	 *            Observable API object for notifying activities.
	 * @param context
	 *            Activity context to get rooms to. Used for database access.
	 */
	public GetRoomDetailsResponseHandler(ObservableAPI apiObj, Context context) {
		super(apiObj, context);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.loopj.android.http.JsonHttpResponseHandler#onSuccess(org.json.
	 * JSONObject)
	 */
	@Override
	public final void onSuccess(JSONObject response) {
		super.onSuccess(response);
		if (response != null) {
			ResponseUtils.handleRoomResponse(mContext, TAG, response);
			// Success gets reported whatever handleRoomResponse returns.
			successResult();
		} else {
			errorResult();
		}
	}

}
