package com.zalrebex.replyall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the server's push messages (C2DM: com.google.android.c2dm.intent.RECEIVE) and hands
 * their extras ("type", "payload", "timestamp") to PushNotificationHandler, one at a time off the
 * main thread, since the handler fetches what the push announces.
 */
public class C2DMReceiver extends BroadcastReceiver {

	private static final ExecutorService pushHandler = Executors.newFixedThreadPool(1);

	@Override
	public void onReceive(final Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		pushHandler.execute(new Runnable() {
			public void run() {
				new PushNotificationHandler(context).handleMessage(extras);
			}
		});
	}
}
