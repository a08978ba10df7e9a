/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls.
 */
package com.amazon.device.ads;

/** Hears what becomes of a banner's ad. */
public interface AdListener {

    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError adError);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
