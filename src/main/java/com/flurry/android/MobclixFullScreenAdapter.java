/*
 * Shows a Mobclix full-screen ad when launched; the context must be an Activity because launch
 * casts it, and ad events go to a MobclixAdListener bound to this adapter.
 */
package com.flurry.android;

import android.app.Activity;
import android.content.Context;

import com.mobclix.android.sdk.MobclixFullScreenAdView;

final class MobclixFullScreenAdapter extends AdViewBase {

    private static final String TAG = MobclixFullScreenAdapter.class.getSimpleName();
    
	public MobclixFullScreenAdapter(Context context, FlurryAds flurryAds, AdLog adLog, AdUnit adUnit) {
		super(context, flurryAds, adLog, adUnit);
	}

	@Override
	public final void launch() {
		Activity activity = (Activity) getContext();

		MobclixFullScreenAdView adView = new MobclixFullScreenAdView(activity);
		adView.addMobclixAdViewListener(new MobclixAdListener(this));
		adView.requestAndDisplayAd();
	}

}
