/*
 * Stand-in for the ad SDK's FlurryAds: no ad service is reached. It gives the time for new logs,
 * knows no location, treats every URL as already final and opens nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Location;

final class FlurryAds {

	static final String TAG = "FlurryAds";

	static String getRedirectUrl(Context context, String url) {
		// No redirector to ask: the URL given is the final one.
		return url;
	}

	static void launchUrl(Context context, String url) {
		// Opens nothing.
	}

	long getTimestamp() {
		return System.currentTimeMillis();
	}

	Location getLocation() {
		return null;
	}

	void addAdLog(AdLog adLog) {
		// Keeps nothing: no ad logs are sent.
	}

	void handleResolvedUrl(Context context, String url, boolean open, AdUnit adUnit) {
		// Opens nothing.
	}

	void onOpenFullScreen() {
		// Reports nothing.
	}

	void onCloseFullScreen() {
		// Reports nothing.
	}
}
