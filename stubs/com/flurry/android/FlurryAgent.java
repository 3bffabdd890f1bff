/*
 * Stand-in for the Flurry analytics agent: sessions, page views and events are accepted and
 * dropped; no analytics service is reached.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void setLogLevel(int level) {
	}

	public static void setUserId(String userId) {
	}

	public static void setVersionName(String versionName) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
