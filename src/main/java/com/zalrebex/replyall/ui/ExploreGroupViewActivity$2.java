/*
 * Forwards a long click on a group post to the activity's static handleItemLongClick, passing the
 * clicked view and the post timestamp, and returns the boolean it yields.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.replyall.adapters.ActivityStreamAdapter;

/**
 * Handles the long click on a group post.
 */
final class ExploreGroupViewActivity$2 implements
        ActivityStreamAdapter.OnPublicItemLongClickListener {
    final ExploreGroupViewActivity activity;

    ExploreGroupViewActivity$2(final ExploreGroupViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClickEvent(final View commItem, final long timestamp) {

        return ExploreGroupViewActivity.handleItemLongClick(activity, commItem, timestamp);
    }
}
