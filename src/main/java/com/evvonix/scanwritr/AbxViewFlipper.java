/*
 * ViewFlipper given the constructors for code and for XML inflation. It adds no behaviour of its
 * own, so it switches children exactly as ViewFlipper does.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper the screens' layouts use to switch between their states (idle, busy, lists ...)
 * with setDisplayedChild / getDisplayedChild.
 */
public class AbxViewFlipper extends ViewFlipper {
    public AbxViewFlipper(Context context) {
        super(context);
    }

    public AbxViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
