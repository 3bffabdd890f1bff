package com.flurry.android;

import com.jumptap.adtag.JtAdViewListener;

final class z implements JtAdViewListener {

    /**
     * Keeps the container passed in; no listener methods are shown that use it.
     */
    private fu bl;

    z(fu container) {
        bl = container;

    }
}
