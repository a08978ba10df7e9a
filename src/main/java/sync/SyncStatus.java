/*
 * Keeps one static map behind synchronized static methods. A file that was never set, or was set
 * false, reads as not transferring.
 */
package sync;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Which files of the open folder are being transferred, as FileTransferUtils.refreshFileStatus last
 * found them. Cleared when the folder or the selection changes.
 */
public class SyncStatus {

    public static final Map<File, Boolean> transferring = new HashMap<>();

    public static synchronized void setTransferring(File file, boolean value) {
        transferring.put(file, value);
    }

    public static synchronized boolean isTransferring(File file) {
        Boolean value = transferring.get(file);
        // The null check comes first because unboxing a missing entry would throw.
        return value != null && value;
    }

    public static synchronized void clear() {
        transferring.clear();
    }
}
