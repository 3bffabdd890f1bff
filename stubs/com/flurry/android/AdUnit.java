/*
 * Stand-in for the ad SDK's AdUnit: holds only the name of its ad space.
 */
package com.flurry.android;

final class AdUnit {

	private final CharSequence adSpace;

	AdUnit(CharSequence adSpace) {
		this.adSpace = adSpace;
	}

	CharSequence getAdSpace() {
		return adSpace;
	}
}
