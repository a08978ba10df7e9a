/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls. No ad service is reached: a banner's load fails with a network error,
 * an interstitial never loads or shows.
 */
package com.amazon.device.ads;

/** An ad that a listener hears about. */
public interface Ad {
}
