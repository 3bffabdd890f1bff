/*
 * Click listener that, for a known group, opens an app chooser through
 * UtilsActivity.displayAppChooser with the post text and the post id as an int.
 */
package com.zalrebex.replyall.ui;

import android.util.Log;
import android.view.View;

import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.UtilsActivity;

final class ExploreGroupViewActivity$ExploreGroupViewAdapter$5 implements View.OnClickListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    final String postId;
    final PublicGroup publicGroup;
    final String postMsg;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$5(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final PublicGroup publicGroup, final String postId, final String postMsg) {
        this.adapter = adapter;
        this.publicGroup = publicGroup;
        this.postId = postId;
        this.postMsg = postMsg;
    }

    @Override
    public final void onClick(final View arg0) {
        if (publicGroup != null) {
            int postMessageId;
            // A postId that does not parse as an int, such as "abc" or anything above 2147483647,
            // is logged and replaced by 0, so the chooser still opens.
            try {
                postMessageId = Integer.parseInt(postId);
            } catch (final NumberFormatException e) {
                postMessageId = 0;
                Log.e("ExploreGroupViewActivity", "NumberFormatException :: postId: " + postId, e);
            }
            UtilsActivity.displayAppChooser(adapter.activity.mContext, postMsg, postMessageId);
        }
    }
}
