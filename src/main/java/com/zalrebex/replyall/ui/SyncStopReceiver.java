package com.zalrebex.replyall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @class SyncStopReceiver This is a Broadcast receiver which is registered from
 *        contact list screen and intented to receive only when sync stoped.
 * 
 */
final class SyncStopReceiver extends BroadcastReceiver {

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
	SyncStopReceiver(BaseContactsActivity activity) {
		this.mActivity = activity;
	}

	/**
	 * This broadcast receiver will be called when sync stoped; the observing
	 * activity rebuilds its lists and updates its header with the new
	 * sync time stamp
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {

		// Sent to the handler rather than rebuilding directly, so the lists are rebuilt in a later
		// main-thread message.
		mActivity.mContactsListChangeHandler.sendEmptyMessage(0);
		if (mActivity.mCustomDialogs != null && mActivity.mCustomDialogs.isShowing()) {
			mActivity.mCustomDialogs.dismiss();

		}
		// The five-second delay gives the sync time to store its new timestamp before the header
		// reads it.
		mActivity.mSyncViewChangeHandler.sendEmptyMessageDelayed(0, 5000L);
	}
}
