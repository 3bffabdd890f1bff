/*
 * Stand-in for the ad SDK's AdCreative: AdFactory makes one from a layout's size and values; no
 * ad is shown, so nothing reads them.
 */
package com.flurry.android;

final class AdCreative {

	AdCreative(int height, int width, String format, String fix, String alignment) {
	}
}
