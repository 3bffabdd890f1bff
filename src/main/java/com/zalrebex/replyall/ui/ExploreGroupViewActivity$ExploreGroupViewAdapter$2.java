/*
 * Click listener for replying to a group post. It builds a PublicDataItem from the group's id,
 * name and image plus the post's id and text, and passes it to
 * UtilsActivity.openPostReplyForResult on the activity's context. Nothing happens when publicGroup
 * is null.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.utils.UtilsActivity;

final class ExploreGroupViewActivity$ExploreGroupViewAdapter$2 implements View.OnClickListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    final String postMessage;
    final String postId;
    final PublicGroup publicGroup;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$2(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final PublicGroup publicGroup, final String postId, final String postMessage) {
        this.adapter = adapter;
        this.publicGroup = publicGroup;
        this.postId = postId;
        this.postMessage = postMessage;
    }

    @Override
    public final void onClick(final View arg0) {

        if (publicGroup != null) {
            final PublicDataItem publicDataItem = new PublicDataItem();
            final String grpName = publicGroup.getName();
            publicDataItem.setGrpId(publicGroup.getGroupId());
            publicDataItem.setGroup(grpName);
            publicDataItem.setImage(publicGroup.getImageUrl());
            // postId must be a decimal string that fits in a long; for example "4821" becomes
            // 4821L.
            final long lPostId = Long.parseLong(postId);
            publicDataItem.setPostId(lPostId);
            // The reply screen shows the post's text above the reply.
            publicDataItem.setMessage(postMessage);
            // The counts are set to zero because only the id, text and group are passed in, not
            // the post's own counts.
            publicDataItem.setReplyCount(0);
            publicDataItem.setFavoriteCount(0);
            publicDataItem.setRepostCount(0);

            // Launch post reply activity for result for a open group.
            UtilsActivity.openPostReplyForResult(adapter.activity.mContext, publicDataItem);

        }
    }
}
