package com.zalrebex.replyall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @class SyncStartReceiver This is a Broadcast receiver which is registered from
 *        contact list screen and intented to receive only when sync started.
 * 
 */
final class SyncStartReceiver extends BroadcastReceiver {

	/**
	 * Observer activity of this broadcast receiver to access its member
	 * 
	 */
	final BaseContactsActivity mActivity;

	/**
	 * initalized with the Observer activity object
	 * 
	 * @param activity
	 */
	SyncStartReceiver(BaseContactsActivity activity) {
		// The receiver keeps a reference to the activity, so it must be unregistered in onPause,
		// which drops it.
		this.mActivity = activity;
	}

	/**
	 * This broadcast receiver will be called when sync started and drops
	 * the activity's "All" contacts adapter.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {

		//When sync started do not load the any earlier adapters to the list.
		mActivity.mAllContactsAdapter = null;

	}
}
