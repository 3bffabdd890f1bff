/*
 * Runnable run on the UI thread after more posts are appended to mGroupPosts; it tells the
 * adapter, if one exists, that its data changed.
 */
package com.zalrebex.replyall.ui;

final class ExploreGroupViewActivity$9$2 implements Runnable {
        final ExploreGroupViewActivity$9 parent;

        ExploreGroupViewActivity$9$2(final ExploreGroupViewActivity$9 parent) {
            this.parent = parent;
        }

        @Override
        public final void run() {
            if (parent.activity.mExploreGroupViewAdapter != null) {
                parent.activity.mExploreGroupViewAdapter.notifyDataSetChanged();
            }
        }
    }
