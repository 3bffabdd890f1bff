/*
 * Stand-in for the ad SDK's ShowListener of the full screen dialog: does nothing on show.
 */
package com.flurry.android;

import android.content.DialogInterface;

final class ShowListener implements DialogInterface.OnShowListener {

	ShowListener(FullScreenChromeClient client) {
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}
}
