package com.flurry.android;

import com.google.ads.AdListener;

final class w implements AdListener {

    private em al;

    /**
     * Holds the target passed at construction; nothing shown here reads it.
     */
    private w(em target) {
        al = target;
    }

    // Package-visible route to the private constructor; the byte only sets the signature apart.
    w(em target, byte ignored) {
        this(target);
    }
}
