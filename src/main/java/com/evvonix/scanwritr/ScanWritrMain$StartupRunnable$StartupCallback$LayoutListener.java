/*
 * Recomputes the grid columns with updateGridColumns on every global layout pass of the grid,
 * where StartupCallback registers it; errors are logged rather than thrown out of the layout pass.
 */
package com.evvonix.scanwritr;

import android.view.ViewTreeObserver;

/**
 * Listener that refreshes the grid columns when the grid view's global layout changes.
 */
public class ScanWritrMain$StartupRunnable$StartupCallback$LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScanWritrMain$StartupRunnable$StartupCallback callback;

    public ScanWritrMain$StartupRunnable$StartupCallback$LayoutListener(ScanWritrMain$StartupRunnable$StartupCallback callback) {
        this.callback = callback;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        try {
            this.callback.runnable.main.updateGridColumns();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }
}
