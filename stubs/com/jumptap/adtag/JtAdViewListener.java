/*
 * Stand-in for the Jumptap ad network's JtAdViewListener: the ad SDK's listener implements it,
 * and no ad network here calls it, so it declares nothing.
 */
package com.jumptap.adtag;

public interface JtAdViewListener {
}
