/*
 * Handles the result of a repost request, mostly by sending messages to the activity's handlers
 * instead of touching views. A connection failure sends message 0 to mGenericHandler. Success
 * sends message 0 to handler and stores true under public_refresh in shared preferences. An error
 * key inside the success map sends message 1 with the error text, while onError shows a general
 * error dialog.
 */
package com.zalrebex.replyall.ui;

import android.os.Bundle;
import android.os.Message;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.Map;

final class ExploreGroupViewActivity$8 implements APIResponseListener {
    final ExploreGroupViewActivity activity;

    ExploreGroupViewActivity$8(final ExploreGroupViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailure() {
        activity.mGenericHandler.sendEmptyMessage(0);
    }

    @Override
    public final void onError(final Map<String, Object> errorList) {
        // Guards against a null map; an error map without the error key leads to no tracking and
        // no dialog.
        if ((errorList != null) && errorList.containsKey("error")) {
            ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOST_RESULT, "error");
            Utils.showDialog(activity.mContext, activity.mContext.getString(R.string.repost_dialog_title_error),
                    activity.mContext.getString(R.string.common_info_message_general_error));
        }
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onStart(final Map<String, Object> arg0) {
    }

    @Override
    public final void onSuccess(final Map<String, Object> successList) {
        if (successList.containsKey("success")) {
            ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOST_RESULT, "success");
            activity.handler.sendEmptyMessage(0);
            SharedPrefrencesUtils.insertOrUpdateSharedPreferences(activity.mContext, "public_refresh",
                    true);
        } else {

            if (successList.containsKey("error")) {
                ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOST_RESULT, "error");
                final String msg = (String) successList.get("error");
                // A what value of 1 marks the error case for handler, apart from 0 on success, and
                // the text travels in the message's data Bundle under the key message.
                Message msgh = new Message();
                Bundle data = new Bundle();
                data.putCharSequence("message", msg);
                msgh.what = 1;
                msgh.setData(data);
                activity.handler.sendMessage(msgh);
            }
        }
    }
}
