package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

/**
 * This class is responsible for calculating the size of Flurry AdView objects for the
 * various layout types.
 *
 */
abstract class AdLayoutSizer {

	/**
	 * Calculate the width to be used for the layout of a Flurry AdView.
	 * 
	 * @param context The context used to calculate the layout.
	 * @param adSpaceLayout The AdSpace whose layout is being calculated.
	 * 
	 * @return The calculated width.
	 */
	public static int calcWidth(Context context, AdSpaceLayout adSpaceLayout) {
		// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so a zero ad width fills the parent width.
		int width = -1;
		if (adSpaceLayout.getAdWidth()!= 0) {
			// A width of 50 dip on a density of 2.0 gives 100 pixels.
			width = DensityUtil.dipToPixels(context, adSpaceLayout.getAdWidth());
		}
		return width;
	}
	
	/**
	 * Calculate the height to be used for the layout of a Flurry AdView.
	 * 
	 * @param context The context used to calculate the layout.
	 * @param adSpaceLayout The AdSpace whose layout is being calculated.
	 * 
	 * @return The calculated height.
	 */
	public final int calcHeight(Context context, AdSpaceLayout adSpaceLayout) {
		int height;
		if (adSpaceLayout.getAdHeight() != 0) {
			height = DensityUtil.dipToPixels(context, adSpaceLayout.getAdHeight());
		} else {
			// A zero ad height falls back to the default, which subclasses may override; the base
			// default wraps content.
			height = getDefaultHeight();
		}
		return height;
	}
	
	/**
	 * Returns the default height that should be used for layout.
	 * 
	 * @return The default height.
	 */
	public int getDefaultHeight() {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * Create the LayoutParams to be used when constructing the AdView for the
	 * specified AdSpace.
	 * 
	 * @param context
	 *            The context used when calculating the layout.
	 * @param adSpaceLayout
	 *            The AdSpace being displayed.
	 * 
	 * @return The LayoutParams.
	 */
	public abstract ViewGroup.LayoutParams createLayoutParams(Context context, AdSpaceLayout adSpaceLayout);

}
