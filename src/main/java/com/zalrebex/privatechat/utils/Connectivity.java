package com.zalrebex.privatechat.utils;

import android.content.Context;

/**
 * Network state of the device, as {@link com.zalrebex.replyall.utils.Connectivity} tells it.
 */
public final class Connectivity {

	/**
	 * True when the device has an active network that is connected.
	 */
	public static boolean isConnected(Context context) {
		return com.zalrebex.replyall.utils.Connectivity.isConnected(context);
	}
}
