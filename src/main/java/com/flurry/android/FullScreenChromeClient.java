package com.flurry.android;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * This class provides functionality for displaying full screen for WebChrome.
 *
 */
final class FullScreenChromeClient extends WebChromeClient {
    final AdViewState host;

    FullScreenChromeClient(AdViewState state) {
        this.host = state;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // Without an activity no full screen view can be attached, so the request is ignored.
        if (host.activity != null) {
            // use the activity's current requested orientation
            onShowCustomView(view, host.activity.getRequestedOrientation(), customViewCallback);
        }
    }

    @Override
    public final void onShowCustomView(View view, int requestedOrientation,
            CustomViewCallback customViewCallback) {
        if (host.activity == null) {
            return;
        }

        // A second show while one is displayed only hides the current view; the new view is not
        // shown.
        if (host.customView != null && host.chromeClient != null) {
            // There is already a custom view displayed, so hide it instead.
            host.chromeClient.onHideCustomView();
            return;
        }

        // save reference to provided custom view
        host.customView = view;

        // keep track of original orientation at the time we entered full screen
        // in order for us to return the user back accordingly
        host.savedOrientation = host.activity.getRequestedOrientation();

        // keep track of customViewCallback - used to inform WebKit that we
        // are finished with the custom view
        host.customViewCallback = customViewCallback;

        // create a container to hold the custom view on top of the activity's decor view
        host.customViewContainer = new FrameLayout(host.context);
        // Black fills the space around the custom view, which is centered in the container.
        host.customViewContainer.setBackgroundColor(Color.BLACK);
        host.customViewContainer.addView(host.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));

        ((ViewGroup) host.activity.getWindow().getDecorView()).addView(host.customViewContainer,
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // Prepare the full screen dialog
        if (host.fullScreenDialog == null) {
            // The dialog is built only once per full screen session; onHideCustomView resets it to
            // null.
            host.fullScreenDialog = new FullScreenDialog(this, host.context);
            
            // Window type 1000 is WindowManager.LayoutParams.FIRST_SUB_WINDOW.
            host.fullScreenDialog.getWindow().setType(1000);

            host.fullScreenDialog.setOnShowListener(new ShowListener(this));
            host.fullScreenDialog.setOnDismissListener(new DismissListener(this));

            host.fullScreenDialog.setCancelable(true);

            // now open the full screen dialog
            host.fullScreenDialog.show();
        }

        // apply the requested orientation
        FullScreenUtil.applyRequestedOrientation(host.activity, requestedOrientation);

        // Report that we've entered full screen
        host.adUnit.getAdSpace().toString();
        host.ads.onOpenFullScreen();
    }

    @Override
    public final void onHideCustomView() {
        // Hiding needs the activity's decor view; without an activity nothing is undone.
        if (host.activity == null) {
            return;
        }

        // customView is null both before any show and after a hide, so repeated hides do nothing.
        if (host.customView == null) {
            // it's been hidden - prevents being called multiple times
            return;
        }

        // restore dialog as it's expected
        if (host.previousDialog != null) {
            host.previousDialog.show();
        }

        // remove our container from the decor view and the custom view from our container
        ((ViewGroup) host.activity.getWindow().getDecorView()).removeView(host.customViewContainer);
        // The custom view is detached so WebKit can reuse it after onCustomViewHidden.
        host.customViewContainer.removeView(host.customView);

        // close the full screen dialog
        if (host.fullScreenDialog != null && host.fullScreenDialog.isShowing()) {
            host.fullScreenDialog.hide();

            // clear the dismiss listener before dismissing
            host.fullScreenDialog.setOnDismissListener(null);
            // The dismiss listener is cleared first so dismissing here does not trigger the
            // listener's own close handling again.
            host.fullScreenDialog.dismiss();
        }
        host.fullScreenDialog = null;

        // Return orientation to original state
        FullScreenUtil.restoreOrientation(host.activity, host.savedOrientation);

        // Tell it we're done. And reset
        host.customViewCallback.onCustomViewHidden();
        // Clearing these fields marks full screen as exited; the next show starts fresh.
        host.customViewCallback = null;
        host.customViewContainer = null;
        host.customView = null;

        // Report that we've exited full screen
        host.adUnit.getAdSpace().toString();
        host.ads.onCloseFullScreen();
    }
}
