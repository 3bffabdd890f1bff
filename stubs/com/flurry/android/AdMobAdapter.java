/*
 * Stand-in for the ad SDK's AdMob adapter, which its AdMob listener AdMobAdListener is given.
 */
package com.flurry.android;

final class AdMobAdapter {
}
