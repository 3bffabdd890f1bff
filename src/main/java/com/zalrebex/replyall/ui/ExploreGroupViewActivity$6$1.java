/*
 * Runnable posted to the UI thread that redraws the join state from the activity's mIsSubscribed,
 * read when it runs rather than when it was queued.
 */
package com.zalrebex.replyall.ui;

final class ExploreGroupViewActivity$6$1 implements Runnable {
        final ExploreGroupViewActivity$6 parent;

        ExploreGroupViewActivity$6$1(final ExploreGroupViewActivity$6 parent) {
            this.parent = parent;
        }

        @Override
        public final void run() {
            parent.activity.updateJoinStatus(parent.activity.mIsSubscribed);
        }
    }
