/*
 * Stand-in for the ad SDK's AdViewState: the fields of an ad view that FullScreenChromeClient
 * reads and sets while a web ad's custom view is shown full screen.
 */
package com.flurry.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

final class AdViewState {
	Context context;
	Activity activity;
	FlurryAds ads;
	AdUnit adUnit;
	WebChromeClient chromeClient;
	View customView;
	FrameLayout customViewContainer;
	WebChromeClient.CustomViewCallback customViewCallback;
	int savedOrientation;
	FullScreenDialog fullScreenDialog;
	Dialog previousDialog;
}
