/*
 * Handles the result of a report-abuse request: it records the outcome with the app tracker under
 * REPOSRT_ABUSE_RESULT and tells the user with a long toast. A result map with SUCCESS shows a
 * fixed string resource, and one with ERROR shows the server's text after "Error: ". A map with
 * neither key is ignored, and onError only records the event.
 */
package com.zalrebex.replyall.ui;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.Utils;

import java.util.Map;

final class ExploreGroupViewActivity$7 implements APIResponseListener {
    final ExploreGroupViewActivity activity;

    ExploreGroupViewActivity$7(final ExploreGroupViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailure() {
    }

    @Override
    public final void onError(final Map<String, Object> errorList) {
        ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onStart(final Map<String, Object> arg0) {
    }

    @Override
    public final void onSuccess(final Map<String, Object> successList) {
        if (successList.containsKey("SUCCESS")) {
            ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT,
                    "success");
            Utils.showToastLong(activity.mContext,
                    activity.mContext.getString(R.string.rep_abuse_sucess_msg), true);
        } else if (successList.containsKey("ERROR")) {
            ReplyAll.getTracker().trackEvent(activity.mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT,
                    "error");
            final String msg = (String) successList.get("ERROR");
            // The last argument is false here and true on the success toast; what it changes is
            // decided inside Utils.showToastLong.
            Utils.showToastLong(activity.mContext, "Error: " + msg, false);
        }

    }

}
