/*
 * Listens for the result of a join or leave group request. On success it sets mDataChanged and
 * mIsSubscribed based on which key the result map carries, then queues $6$1 on the UI thread to
 * redraw the join state. On connection failure it shows the no-connection error and disables both
 * the layout and the subscribe button.
 */
package com.zalrebex.replyall.ui;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.replyall.R;

import java.util.Map;

final class ExploreGroupViewActivity$6 implements APIResponseListener {
    final ExploreGroupViewActivity activity;

    ExploreGroupViewActivity$6(final ExploreGroupViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailure() {
        activity.showNoConnError();
        activity.mRelativeLayout.setEnabled(false);
        activity.findViewById(R.id.explore_grp_btn_subscribe).setEnabled(false);
    }

    @Override
    public final void onError(final Map<String, Object> errorList) {
    }

    @Override
    public final void onSuccess(final Map<String, Object> successList) {
        if (successList.containsKey("success_join")) {
            final String grpName = (String) successList.get("success_join");
            final String lMessage = "Join sucess for grp : " + grpName;
            activity.mDataChanged = true;
            activity.mIsSubscribed = true;
        } else if (successList.containsKey("leave_success")) {
            final String grpName = (String) successList.get("leave_success");
            final String lMessage = "leave sucess for grp : " + grpName;
            activity.mDataChanged = true;
            activity.mIsSubscribed = false;
        }

        // This runs even when neither key is present, so the UI is redrawn from the unchanged
        // mIsSubscribed.
        activity.mContext.runOnUiThread(new ExploreGroupViewActivity$6$1(this));

    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onStart(final Map<String, Object> arg0) {
    }
}
