/*
 * A single shared instance gathers changed files without duplicates. flush() passes the ones
 * inside a cloud folder to the active provider and then empties the whole list, including files
 * that lie outside any cloud folder. Both methods lock the instance.
 */
package sync;

import app.dropbox.FileTransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files changed on the device that the active cloud service has to learn about. flush() hands
 * those in its folder to the service's update queue, which the next sync sends.
 */
public class SyncQueue {

    public static final SyncQueue instance = new SyncQueue();

    public final List<File> files = new ArrayList<>();

    public static SyncQueue getInstance() {
        return instance;
    }

    public synchronized void enqueueAll(List<File> changed) {
        for (File file : changed) {
            // contains compares by File.equals, which compares paths, so one file reached by two
            // different paths is stored twice.
            if (!files.contains(file)) files.add(file);
        }
    }

    public synchronized void flush() {
        for (File file : files) {
            if (FileTransferUtils.isInCloudFolder(file)) {
                FileTransferUtils.getActiveProvider().queueForUpload(file);
            }
        }
        files.clear();
    }
}
