/*
 * Stand-in for the ad SDK's DismissListener of the full screen dialog: a dismissed dialog (back
 * key) leaves full screen through the chrome client.
 */
package com.flurry.android;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {

	private final FullScreenChromeClient client;

	DismissListener(FullScreenChromeClient client) {
		this.client = client;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		client.onHideCustomView();
	}
}
