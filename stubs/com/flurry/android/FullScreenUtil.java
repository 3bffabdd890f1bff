/*
 * Stand-in for the ad SDK's FullScreenUtil: sets the activity's requested orientation on entering
 * full screen and puts the saved one back on leaving.
 */
package com.flurry.android;

import android.app.Activity;

final class FullScreenUtil {

	private FullScreenUtil() {}

	static void applyRequestedOrientation(Activity activity, int requestedOrientation) {
		activity.setRequestedOrientation(requestedOrientation);
	}

	static void restoreOrientation(Activity activity, int savedOrientation) {
		activity.setRequestedOrientation(savedOrientation);
	}
}
