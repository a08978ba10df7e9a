package com.evvonix.scanwritr;

/**
 * Runnable posted with a short delay to finish startup.
 */
public class ScanWritrMain$StartupRunnable$StartupCallback$DelayedInitRunnable implements Runnable {
    public final ScanWritrMain$StartupRunnable$StartupCallback callback;

    public ScanWritrMain$StartupRunnable$StartupCallback$DelayedInitRunnable(ScanWritrMain$StartupRunnable$StartupCallback callback) {
        this.callback = callback;
    }

    /**
     * Posted by onInitResult with a 200 ms delay, so it runs on that thread's Looper. It finishes
     * start-up with the storage permission check and the first-run setup that follows it.
     */
    @Override
    public void run() {
        ScanWritrMain.runCheckExternalStoragePermission(this.callback.runnable.main);
    }
}
