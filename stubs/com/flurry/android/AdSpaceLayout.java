/*
 * Stand-in for the ad SDK's AdSpaceLayout: holds only the size (in dip, 0 for none) and the
 * format, fix and alignment values that its callers read.
 */
package com.flurry.android;

final class AdSpaceLayout {

	private final int adWidth;
	private final int adHeight;
	private final CharSequence fix;
	private final CharSequence format;
	private final CharSequence alignment;

	AdSpaceLayout(int adWidth, int adHeight, CharSequence fix, CharSequence format, CharSequence alignment) {
		this.adWidth = adWidth;
		this.adHeight = adHeight;
		this.fix = fix;
		this.format = format;
		this.alignment = alignment;
	}

	int getAdWidth() {
		return adWidth;
	}

	int getAdHeight() {
		return adHeight;
	}

	CharSequence getFix() {
		return fix;
	}

	CharSequence getFormat() {
		return format;
	}

	CharSequence getAlignment() {
		return alignment;
	}
}
