/*
 * Stand-in for the ad SDK's DensityUtil: converts dip to pixels with the screen's density.
 */
package com.flurry.android;

import android.content.Context;

final class DensityUtil {

	private DensityUtil() {}

	static int dipToPixels(Context context, int dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
