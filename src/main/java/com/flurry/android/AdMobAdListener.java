package com.flurry.android;

import com.google.ads.AdListener;

final class AdMobAdListener implements AdListener {

    private AdMobAdapter adapter;

    /**
     * Holds the target passed at construction; nothing shown here reads it.
     */
    private AdMobAdListener(AdMobAdapter target) {
        adapter = target;
    }

    // Package-visible route to the private constructor; the byte only sets the signature apart.
    AdMobAdListener(AdMobAdapter target, byte ignored) {
        this(target);
    }
}
