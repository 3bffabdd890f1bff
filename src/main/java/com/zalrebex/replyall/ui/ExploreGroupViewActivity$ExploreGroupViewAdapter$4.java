/*
 * Click listener for sharing a group post. It records a SHARE event with the post id, then, if the
 * group is known, opens sharing through UtilsActivity.openShare with the group, post id, text and
 * timestamp.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.UtilsActivity;

final class ExploreGroupViewActivity$ExploreGroupViewAdapter$4 implements View.OnClickListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    final String postId;
    final PublicGroup publicGroup;
    final String postMsg;
    final String postTimestamp;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$4(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final String postId, final PublicGroup publicGroup, final String postMsg,
            final String postTimestamp) {
        this.adapter = adapter;
        this.postId = postId;
        this.publicGroup = publicGroup;
        this.postMsg = postMsg;
        this.postTimestamp = postTimestamp;
    }

    @Override
    public final void onClick(final View arg0) {
        // Tracking happens before the null check, so the event is recorded even when publicGroup
        // is null and nothing opens.
        ReplyAll.getTracker().trackEvent(adapter.activity.mContext, GATracker.GAEvents.SHARE,
                postId);
        if (publicGroup != null) {
            UtilsActivity.openShare(adapter.activity, publicGroup, postId, postMsg, postTimestamp);
        }
    }
}
