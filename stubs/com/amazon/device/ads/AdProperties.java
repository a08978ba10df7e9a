/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls. Never made here, as no ad loads.
 */
package com.amazon.device.ads;

/** What a loaded ad is like. */
public class AdProperties {
}
