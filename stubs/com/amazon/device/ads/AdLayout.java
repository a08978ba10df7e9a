/*
 * Stand-in for Amazon's mobile ads SDK (com.amazon.device.ads), which the registry does not serve:
 * only what the app calls. The banner view stays empty: no ad service is reached, so each load
 * fails at once with a network error, told to the listener.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/** Amazon's banner view. */
public class AdLayout extends FrameLayout implements Ad {

    public AdListener listener;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isShowing() {
        return false;
    }

    public boolean loadAd() {
        return loadAd(new AdTargetingOptions());
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (listener != null) {
            // The listener hears this failure before loadAd returns, whereas Amazon's SDK answers
            // later, once its request ends.
            listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NETWORK_ERROR, "No ad service here"));
        }
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
