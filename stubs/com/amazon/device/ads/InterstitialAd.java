/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls. No ad service is reached: the interstitial never loads, so it never shows.
 */
package com.amazon.device.ads;

import android.app.Activity;

/** Amazon's full-screen ad. */
public class InterstitialAd implements Ad {

    public InterstitialAd(Activity activity) {
    }

    public boolean loadAd() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
