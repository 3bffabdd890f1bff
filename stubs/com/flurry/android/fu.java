/*
 * Stand-in for the ad SDK's class fu, the Jumptap adapter that its Jumptap listener z is given.
 */
package com.flurry.android;

final class fu {
}
