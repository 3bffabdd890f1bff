/*
 * Stand-in for the ad SDK's AdViewBase, the base of the ad network adapters: keeps the context
 * its adapters launch with.
 */
package com.flurry.android;

import android.content.Context;

abstract class AdViewBase {

	private final Context context;

	AdViewBase(Context context, FlurryAds flurryAds, AdLog adLog, AdUnit adUnit) {
		this.context = context;
	}

	Context getContext() {
		return context;
	}

	public abstract void launch();
}
