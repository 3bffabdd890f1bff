/*
 * Stand-in for the AdMob ad network's AdListener: the ad SDK's listener implements it, and no ad
 * network here calls it, so it declares nothing.
 */
package com.google.ads;

public interface AdListener {
}
