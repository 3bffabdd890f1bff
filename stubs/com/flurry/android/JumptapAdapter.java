/*
 * Stand-in for the ad SDK's Jumptap adapter, which its Jumptap listener JumptapAdListener is given.
 */
package com.flurry.android;

final class JumptapAdapter {
}
