package com.evvonix.scanwritr;

import android.app.Activity;

import startup.InitTask;

/**
 * Runnable that kicks off the startup initialization.
 */
public class ScanWritrMain$StartupRunnable implements Runnable {
    public final Activity activity;
    public final ScanWritrMain main;

    public ScanWritrMain$StartupRunnable(ScanWritrMain owner, Activity activity) {
        this.activity = activity;
        this.main = owner;
    }

    @Override
    public void run() {
        // Only starts InitTask with the activity's appContext; the result arrives in
        // StartupCallback.onInitResult.
        new InitTask(new ScanWritrMain$StartupRunnable$StartupCallback(this), this.main.appContext).execute(new Void[0]);
    }
}
