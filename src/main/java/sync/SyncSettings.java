/*
 * Reads the mode from the string preference pref_sync_mode and defaults to 1. A stored value that
 * is not an integer makes parseInt throw NumberFormatException.
 */
package sync;

import com.evvonix.scanwritr.AppUtils;

/**
 * How the cloud folders sync: mode 1 syncs by itself when a cloud folder opens and when the
 * network comes back, mode 0 only marks the service enabled and leaves syncing to the user.
 */
public class SyncSettings {

    public static final SyncSettings instance = new SyncSettings();

    public int getSyncMode() {
        return Integer.parseInt(AppUtils.getStringPref("pref_sync_mode", "1"));
    }
}
