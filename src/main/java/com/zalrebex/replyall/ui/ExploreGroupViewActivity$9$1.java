/*
 * Runnable run on the UI thread that passes the activity to the static displayGroupPosts once the
 * first page of posts has been stored.
 */
package com.zalrebex.replyall.ui;

final class ExploreGroupViewActivity$9$1 implements Runnable {
        final ExploreGroupViewActivity$9 parent;

        ExploreGroupViewActivity$9$1(final ExploreGroupViewActivity$9 parent) {
            this.parent = parent;
        }

        @Override
        public final void run() {
            ExploreGroupViewActivity.displayGroupPosts(parent.activity);
        }
    }
