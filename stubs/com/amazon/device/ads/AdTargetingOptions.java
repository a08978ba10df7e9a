/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls.
 */
package com.amazon.device.ads;

/** The targeting of one ad request (the app sets none). */
public class AdTargetingOptions {
}
