package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.utils.UtilsActivity;

/**
 * Click handler that opens the reply screen for one post of the open group.
 */
final class ExploreGroupViewActivity$ExploreGroupViewAdapter$2 implements View.OnClickListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    final String postTimestamp;
    final String postId;
    final PublicGroup publicGroup;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$2(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final PublicGroup publicGroup, final String postId, final String postTimestamp) {
        this.adapter = adapter;
        this.publicGroup = publicGroup;
        this.postId = postId;
        this.postTimestamp = postTimestamp;
    }

    @Override
    public final void onClick(final View arg0) {

        // Without a group there is nothing to reply in, so the click does nothing.
        if (publicGroup != null) {
            final PublicDataItem publicDataItem = new PublicDataItem();
            final String grpName = publicGroup.getName();
            publicDataItem.setGrpId(publicGroup.getGroupId());
            publicDataItem.setGroup(grpName);
            publicDataItem.setImage(publicGroup.getImageUrl());
            // postId must be a decimal long. Any other value throws NumberFormatException here.
            final long lPostId = Long.parseLong(postId);
            publicDataItem.setPostId(lPostId);
            // The message field receives postTimestamp, not the post text.
            publicDataItem.setMessage(postTimestamp);
            // The counts start at zero because the reply screen is built from this click and not
            // from the stream data.
            publicDataItem.setReplyCount(0);
            publicDataItem.setFavoriteCount(0);
            publicDataItem.setRepostCount(0);

            // Launch post reply activity for result for a open group.
            UtilsActivity.openPostReplyForResult(adapter.activity.mContext, publicDataItem);

        }
    }
}
