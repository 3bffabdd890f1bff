/*
 * Base activity that listens for private-event broadcasts only between onResume and onPause. It
 * passes each message's "message" extra to handleStreamMessage on one background thread.
 * Subclasses override that hook.
 */
package com.zalrebex.privatechat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zalrebex.privatechat.ui.eventreceiver.ActivityMessageReceiver;
import com.zalrebex.replyall.ui.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PrivateBaseActivity extends BaseActivity {

	/**
	 * Static, so every subclass instance shares this one thread; messages are handled one at a
	 * time, in arrival order, off the UI thread.
	 */
	private static final ExecutorService incomingMessageHandler = Executors
			.newFixedThreadPool(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected PrivateEventReceiver privateEventReceiver = new PrivateEventReceiver();

	@Override
	protected void onResume() {
		registerReceiver(privateEventReceiver, new IntentFilter(
				ActivityMessageReceiver.INTENT_FILTER_PRIVATE_EVENT));
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unregistering in onPause pairs with registering in onResume; broadcasts sent while
		// paused are not received.
		unregisterReceiver(privateEventReceiver);
		super.onPause();
	}

	protected void handleStreamMessage(String message) {

	}

	private final class PrivateEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Read on the main thread before handing off; it may be null if the extra is absent.
			final String message = intent.getStringExtra("message");

			incomingMessageHandler.execute(new Runnable() {
				@Override
				public void run() {
					handleStreamMessage(message);
				}
			});

		}
	}
}
