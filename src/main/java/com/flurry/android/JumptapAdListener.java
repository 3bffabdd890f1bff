/*
 * Ad view listener that keeps the adapter passed at construction for later use.
 */
package com.flurry.android;

import com.jumptap.adtag.JtAdViewListener;

final class JumptapAdListener implements JtAdViewListener {

    private JumptapAdapter adapter;

    JumptapAdListener(JumptapAdapter container) {
        adapter = container;

    }
}
