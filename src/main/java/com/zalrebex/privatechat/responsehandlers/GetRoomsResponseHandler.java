/*
 * Turns a JSON array of rooms from the server into groups, members and messages stored through
 * PrivateGroupManager, then reports success to the API's observers. Each array element is handed
 * to ResponseUtils.handleRoomResponse1 together with three lists, and those lists are then written
 * in bulk: groups first, then members, then messages. A null array reports an error instead.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.utils.ResponseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetRoomsResponseHandler extends PrivateJsonHttpResponseHandlerImpl {

    private static String TAG = "PrivateAPI_GetRoomsResponseHandler";

    public GetRoomsResponseHandler(final ObservableAPI apiObj, final Context context) {
        super(apiObj, context);
    }

    @Override
    public final void onSuccess(final JSONArray jsonResponse) {
        super.onSuccess(jsonResponse);

        if (jsonResponse != null) {
            // insert rooms
            final PrivateGroupManager pgm = new PrivateGroupManager(mContext);
            final int responseLength = jsonResponse.length();
            ArrayList<PrivateGroup> privateGroupList = new ArrayList<PrivateGroup>();
            ArrayList<PrivateGroupMember> pgmList = new ArrayList<PrivateGroupMember>();
            ArrayList<PrivateMessage> pmList = new ArrayList<PrivateMessage>();
            JSONObject jsonObject = null;
            // An element that is not a JSON object is logged and skipped; the rest of the batch is
            // still saved and success is still reported.
            for(int i = 0; i < responseLength; i++) {
                try {
                    jsonObject = jsonResponse.getJSONObject(i);
                    ResponseUtils.handleRoomResponse1(mContext, TAG, jsonObject, privateGroupList, pgmList, pmList);
                } catch (JSONException je) {
                    Log.e(TAG, "GetRoomsResponseHandler::onSuccess: Could not get json object from JSON array", je);
                }
            }
            // The writes happen only after the loop, so the database gets one bulk call per kind
            // of record rather than one per room.
            pgm.bulkInsertIfNotExists(privateGroupList);
            // add members to each group
            pgm.bulkAddMember(pgmList);
            // add messages to each group
            pgm.bulkSaveMessages(pmList);

            successResult();
        } else {
            errorResult();
        }


    }

}
