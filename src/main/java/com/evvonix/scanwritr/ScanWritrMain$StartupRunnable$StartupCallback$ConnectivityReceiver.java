/*
 * Reacts to the connectivity broadcasts that StartupCallback registers. On each broadcast it asks
 * checkNetwork(false) whether a network is up. It starts Dropbox sync or stops syncing only when
 * that answer differs from AppState.networkConnected, and then stores the new answer there.
 */
package com.evvonix.scanwritr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.dropbox.FileTransferUtils;

/**
 * Broadcast receiver that starts or stops syncing when network connectivity changes.
 */
public class ScanWritrMain$StartupRunnable$StartupCallback$ConnectivityReceiver extends BroadcastReceiver {
    public final ScanWritrMain$StartupRunnable$StartupCallback callback;

    public ScanWritrMain$StartupRunnable$StartupCallback$ConnectivityReceiver(ScanWritrMain$StartupRunnable$StartupCallback callback) {
        this.callback = callback;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // AppState.networkConnected holds the last seen network state here; sync is started or stopped
        // only when that state changes.
        boolean networkAvailable = false;
        try {
            Log.d("ScanWritrMain", "onReceive: " + intent.getAction());
            networkAvailable = this.callback.runnable.main.checkNetwork(false);

            if (networkAvailable != AppState.networkConnected) {
                if (networkAvailable) {
                    this.callback.runnable.main.startDropboxSync();
                } else {
                    FileTransferUtils.stopSyncing();
                }
            }
        } catch (Throwable t) {
            try {
                AppUtils.logException(t);
            } finally {
                // If checkNetwork throws, networkAvailable is still false and false is stored, so
                // the next broadcast that finds a network counts as a change and starts sync.
                AppState.networkConnected = networkAvailable;
            }
            return;
        }
        AppState.networkConnected = networkAvailable;
    }
}
