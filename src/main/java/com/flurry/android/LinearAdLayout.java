package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Chooses LinearLayout.LayoutParams so the sizes computed by AdLayoutSizer apply when the ad view
 * is placed inside a LinearLayout parent.
 */
final class LinearAdLayout extends AdLayoutSizer {

	/**
	 * Create the LinearLayout.LayoutParams to be used when constructing the AdView for the
	 * specified AdSpace.
	 * 
	 * @param context
	 *            The context used when calculating the layout.
	 * @param adSpaceLayout
	 *            The AdSpace being displayed.
	 * 
	 * @return The LayoutParams.
	 */
	@Override
	public final ViewGroup.LayoutParams createLayoutParams(Context context, AdSpaceLayout adSpaceLayout) {
		return new LinearLayout.LayoutParams(calcWidth(context, adSpaceLayout),
				calcHeight(context, adSpaceLayout));
	}

}
