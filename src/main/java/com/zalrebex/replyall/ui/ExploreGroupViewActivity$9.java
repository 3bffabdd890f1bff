/*
 * Handles the result of the group stream request and fills in the activity's details text, group
 * object and post list. Each key present in the one result map is handled on its own. The first
 * batch of posts replaces the list and rebuilds the display. Later batches are appended and the
 * adapter is notified, and an empty later batch turns off load-more.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.GroupsGetStreamAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.obj.PublicGroup;

import java.util.ArrayList;
import java.util.Map;

final class ExploreGroupViewActivity$9 implements APIResponseListener {
    final ExploreGroupViewActivity activity;

    ExploreGroupViewActivity$9(final ExploreGroupViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailure() {
        activity.endProgress();
        activity.showNoConnError();
        activity.mRelativeLayout.setEnabled(false);
        activity.findViewById(R.id.explore_grp_btn_subscribe).setEnabled(false);
    }

    @Override
    public final void onError(final Map<String, Object> errorList) {
        activity.endProgress();
    }

    @Override
    public final void onFinish() {
        activity.endProgress();
    }

    @Override
    public final void onStart(final Map<String, Object> arg0) {
        // Progress shows only while mGroupPosts is null, so requests made after a list exists run
        // without it.
        if (activity.mGroupPosts == null) {
            activity.startProgress();
        }
    }

    @Override
    public final void onSuccess(final Map<String, Object> successList) {
        activity.endProgress();
        if (successList != null) {
            if (successList.containsKey("success_owner_details")) {
                final String details = (String) successList.get("success_owner_details");
                // An empty details string hides the view instead of leaving blank text.
                if (details.length() > 0) {
                    activity.mTvDetailsView.setText(details);
                } else {
                    activity.mTvDetailsView.setVisibility(View.GONE);
                }
            }
            if (successList.containsKey("success_group_details")) {
                activity.mPublicGroup = (PublicGroup) successList.get("success_group_details");

            }

            if (successList.containsKey("success_get_stream")) {
                // An empty list counts as the first page: the fetched list object itself becomes
                // mGroupPosts, and the display is rebuilt on the UI thread.
                if (activity.mGroupPosts.isEmpty()) {
                    final ArrayList<GroupsGetStreamAPI.GroupPostStream> tempGrpPosts =
                            (ArrayList<GroupsGetStreamAPI.GroupPostStream>) successList
                                    .get("success_get_stream");
                    activity.mGroupPosts = tempGrpPosts;

                    activity.runOnUiThread(new ExploreGroupViewActivity$9$1(this));
                } else {
                    final ArrayList<GroupsGetStreamAPI.GroupPostStream> tempGrpPosts =
                            (ArrayList<GroupsGetStreamAPI.GroupPostStream>) successList
                                    .get("success_get_stream");

                    // A later page with zero posts turns off load-more on the adapter; since
                    // nothing is added, no notify is queued.
                    if (tempGrpPosts.size() == 0) {
                        if (activity.mExploreGroupViewAdapter != null) {
                            activity.mExploreGroupViewAdapter.disableLoadMore();
                        }
                    } else {
                        // Posts are appended on the calling thread, and only the notify is queued
                        // to the UI thread.
                        for (final GroupsGetStreamAPI.GroupPostStream g : tempGrpPosts) {
                            activity.mGroupPosts.add(g);
                        }

                        activity.runOnUiThread(new ExploreGroupViewActivity$9$2(this));

                    }
                }
            }
        }
    }
}
