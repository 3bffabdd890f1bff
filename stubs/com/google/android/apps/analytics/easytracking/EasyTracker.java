/*
 * Stand-in for the Google Analytics EasyTracker: one shared tracker that accepts activity
 * starts and stops, page views, events and custom variables and sends nothing.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

	private static final EasyTracker sTracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
	}

	public void trackActivityStart(Activity activity) {
	}

	public void trackActivityStop(Activity activity) {
	}

	public void trackActivityRetainNonConfigurationInstance() {
	}

	public void setCustomVar(int index, String name, String value) {
	}

	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
