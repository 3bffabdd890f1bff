/*
 * Animation listener that keeps the adapter's isOpeningMenu true while an expand animation runs
 * and sets it false when it ends.
 */
package com.zalrebex.replyall.ui;

import android.view.animation.Animation;

// Animation listener so we can assign boolean values on start/end of the Animation.
final class ExploreGroupViewActivity$ExploreGroupViewAdapter$1 implements Animation.AnimationListener {

    final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter;
    /**
     * Set once per listener; when false, start and end leave isOpeningMenu unchanged.
     */
    final boolean expand;

    ExploreGroupViewActivity$ExploreGroupViewAdapter$1(final ExploreGroupViewActivity.ExploreGroupViewAdapter adapter,
            final boolean expand) {
        this.adapter = adapter;
        this.expand = expand;
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        if (expand) {
            adapter.isOpeningMenu = false;
        }
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
        if (expand) {
            adapter.isOpeningMenu = true;
        }
    }
}
