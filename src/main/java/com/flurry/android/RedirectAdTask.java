package com.flurry.android;

import android.content.Context;

/**
 * Background task for resolving a redirect URL.
 * 
 */
final class RedirectAdTask extends AsyncAdTask {

	private Context context;
	private String url;
	private boolean openAfterResolve;
	private AdUnit unit;
	private FlurryAds ads;

	/**
	 * Configure the RedirectAdTask.
	 * 
	 * @param ads
	 *            The FlurryAds instance.
	 * @param context
	 *            The context.
	 * @param url
	 *            The URL to resolve.
	 * @param adUnit
	 *            The AdUnit.
	 */
	RedirectAdTask(FlurryAds ads, Context context, String url,
			AdUnit adUnit) {
		this.ads = ads;
		this.context = context;
		this.url = url;
		// Always true here, so every resolved URL is opened.
		this.openAfterResolve = true;
		this.unit = adUnit;
	}

	/**
	 * Execute the task.
	 * 
	 */
	@Override
	public final void execute() {
		// resolve the final URL through the redirector
		final String assetUrl = FlurryAds.getRedirectUrl(context, url);

		if (assetUrl != null) {
			// Only a resolved URL is passed on; a null result is logged and dropped.
			ads.handleResolvedUrl(context, assetUrl, openAfterResolve, unit);
		} else {
			AdLogger.warn(FlurryAds.TAG, "Redirect URL could not be found for: " + url);
		}
	}

}
