/*
 * Stand-in for the ad SDK's MobclixAdListener, the listener of a Mobclix full screen ad: the
 * stand-in ad view shows no ad, so no event ever reaches it.
 */
package com.flurry.android;

final class MobclixAdListener {

	MobclixAdListener(MobclixFullScreenAdapter adapter) {
	}
}
