/*
 * Stand-in for the ad SDK's class em, the AdMob adapter that its AdMob listener w is given.
 */
package com.flurry.android;

final class em {
}
