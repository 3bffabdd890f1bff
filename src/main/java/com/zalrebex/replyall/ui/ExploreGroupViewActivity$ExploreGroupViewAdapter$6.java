/*
 * Click listener for reposting a group post. For a known group it records a REPOST event and
 * creates a RepostAsyncTask. When the public_repost_dont_show_dialog preference is true, the task
 * runs at once. Otherwise a CustomDialogs confirmation naming mGupshupGroupName is shown, and its
 * handler $ExploreGroupViewAdapter$6$1 runs the task.
 */
package com.zalrebex.replyall.ui;

import android.view.View;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

final class ExploreGroupViewActivity$ExploreGroupViewAdapter$6 implements View.OnClickListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    final String postId;
    final PublicGroup publicGroup;
    final String postMsg;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$6(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final PublicGroup publicGroup, final String postId, final String postMsg) {
        this.adapter = adapter;
        this.publicGroup = publicGroup;
        this.postId = postId;
        this.postMsg = postMsg;
    }

    @Override
    public final void onClick(final View arg0) {
        if (publicGroup != null) {
            ReplyAll.getTracker().trackEvent(adapter.activity.mContext, GATracker.GAEvents.REPOST,
                    postId);
            // Show repost message and ask for confirmation
            final boolean dontShowDialog = SharedPrefrencesUtils.getBooleanSharedPreferences(
                    adapter.activity.mContext, "public_repost_dont_show_dialog");

            // The task is made before the branch so both paths use one instance; a new one is made
            // on each click because an AsyncTask can be executed only once.
            final ExploreGroupViewActivity.RepostAsyncTask repostTask = adapter.activity.new RepostAsyncTask();

            if (!dontShowDialog) {
                final String title = adapter.activity.mContext
                        .getString(R.string.select_messages_confirmation_dialog_title);
                // For a group named Cricket, the text is the confirmation string, a space, then
                // "Cricket ?".
                final String message = adapter.activity.mContext
                        .getString(R.string.public_repost_message_confirmation)
                        + " "
                        + adapter.activity.mGupshupGroupName + " ?";
                final String checkbocText = adapter.activity.mContext
                        .getString(R.string.common_check_box_dont_show_dialog);
                // The dialog is kept in mYesNoDialog so the confirm handler can dismiss it, and
                // the last argument is always false on this branch.
                adapter.activity.mYesNoDialog =
                        new CustomDialogs(adapter.activity.mContext, title, message, checkbocText,
                        new ExploreGroupViewActivity$ExploreGroupViewAdapter$6$1(this, repostTask),
                        dontShowDialog);
                adapter.activity.mYesNoDialog.show();
            } else {
                repostTask.execute(postMsg, postId);
            }

        }
    }
}
