/*
 * Confirm handler for the repost dialog: it starts the prepared RepostAsyncTask with the post text
 * and id held by the parent listener, then dismisses the activity's mYesNoDialog.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

final class ExploreGroupViewActivity$ExploreGroupViewAdapter$6$1 implements View.OnClickListener {
    final ExploreGroupViewActivity$ExploreGroupViewAdapter$6 parent;
    final ExploreGroupViewActivity.RepostAsyncTask repostTask;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$6$1(
            final ExploreGroupViewActivity$ExploreGroupViewAdapter$6 parent,
            final ExploreGroupViewActivity.RepostAsyncTask repostTask) {
        this.parent = parent;
        this.repostTask = repostTask;
    }

    @Override
    public final void onClick(final View v) {
        // Text comes first, then id, the same order as the direct execute call in the parent.
        repostTask.execute(parent.postMsg, parent.postId);
        parent.adapter.activity.mYesNoDialog.dismiss();
    }
}
