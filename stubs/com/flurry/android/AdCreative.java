/*
 * Stand-in for the ad SDK's AdCreative: holds the size and layout values AdFactory gives it.
 */
package com.flurry.android;

final class AdCreative {

	private final int height;
	private final int width;
	private final String format;
	private final String fix;
	private final String alignment;

	AdCreative(int height, int width, String format, String fix, String alignment) {
		this.height = height;
		this.width = width;
		this.format = format;
		this.fix = fix;
		this.alignment = alignment;
	}
}
