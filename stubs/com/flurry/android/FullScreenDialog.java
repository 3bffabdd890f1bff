/*
 * Stand-in for the ad SDK's FullScreenDialog: a plain full screen dialog shown while a web ad's
 * custom view is full screen.
 */
package com.flurry.android;

import android.app.Dialog;
import android.content.Context;

final class FullScreenDialog extends Dialog {

	FullScreenDialog(FullScreenChromeClient client, Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
}
