package com.zalrebex.replyall;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Environment of the app. Every server URL is derived from one setting, the system property
 * "replyall.server" (for instance "http://127.0.0.1:8080"), read when the application starts.
 */
public final class Configuration {

	public static boolean DEBUG = false;

	private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

	private static String sServer;

	private static boolean sIsProd = false;

	public static void configureEnvironment(Context context) {
		sServer = System.getProperty("replyall.server", DEFAULT_SERVER);
		DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		sIsProd = "prod".equals(context.getString(R.string.app_medium));
	}

	public static boolean isProd() {
		return sIsProd;
	}

	/** The "method=" API. */
	public static String getGupShupBaseUrl() {
		return sServer + "/api";
	}

	/** Private rooms; a room id is appended to it. */
	public static String getPrivateRoomsUrl() {
		return sServer + "/rooms/";
	}

	public static String getPrivateEventsUrl() {
		return sServer + "/events";
	}

	public static String getPrivateConnectivityUrl() {
		return sServer + "/connectivity";
	}

	public static String getPrivateAPIVersion() {
		return "1";
	}

	public static String getMediaBaseUrl() {
		return sServer + "/media";
	}

	/** Query parameters ("&res=", "&token=", "&sets=") are appended to it. */
	public static String getGupShupEmoticonUrl() {
		return sServer + "/emoticons?v=1";
	}

	public static String getGupShupEmoticonAllSetsUrl() {
		return sServer + "/emoticons/sets?v=1";
	}

	public static String getGupShupSubmitEmoticonUrl() {
		return sServer + "/emoticons/submit";
	}
}
