/*
 * Stand-in for the Mobclix ad network's MobclixFullScreenAdView: requests and shows no ad, so its
 * listeners hear nothing.
 */
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixFullScreenAdView {

	public MobclixFullScreenAdView(Activity activity) {
	}

	public void addMobclixAdViewListener(Object listener) {
	}

	public void requestAndDisplayAd() {
	}
}
