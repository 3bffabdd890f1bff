/*
 * Sends the unread-count-changed broadcast with the extra reset_private set to 1, using the given
 * context.
 */
package com.zalrebex.privatechat.ui;

import android.content.Context;
import android.content.Intent;

public final class RefreshPrivateEvents {

	public static long lastRefreshTime = 0;
	
	public static void refreshPrivateCounter(Context context) {

		Intent privateCountRefreshIntent = new Intent();
		privateCountRefreshIntent.setAction("com.zalrebex.replyall.ui.unreadcountchanged");
		privateCountRefreshIntent.putExtra("reset_private", 1);
		context.sendBroadcast(privateCountRefreshIntent);
	}

}
