/*
 * Holds the shared static state of one document conversion: the attached activity, a cancel flag,
 * an idle flag and the list of temporary page paths. attachActivity marks the state busy, and
 * reset marks it idle again, empties the path list and clears the cancel flag under the same lock.
 * deleteTempFiles walks that list, so it has to run before reset to remove anything.
 */
package app.pdfexport;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentConvertActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DocumentConvertState {

    public static Object lock = new Object();
    /**
     * volatile so a cancel() made on one thread is seen by isCancelled() on another without taking
     * the lock.
     */
    public static volatile boolean cancelled;
    /**
     * Starts true; attachActivity sets it false and only reset sets it back, so detaching leaves
     * it false.
     */
    public static boolean idle = true;
    public static DocumentConvertActivity activity;
    public static List tempPaths = new ArrayList<>();

    public static void attachActivity(DocumentConvertActivity newActivity) {
        try {
            synchronized (lock) {
                activity = newActivity;
                idle = false;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static void detachActivity() {
        try {
            synchronized (lock) {
                // Only the activity is dropped; idle, the cancel flag and the collected paths are
                // kept for a later attach.
                activity = null;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static void addTempPath(String tempPath) {
        tempPaths.add(tempPath);
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void cancel() {
        cancelled = true;
    }

    public static void reset() {
        synchronized (lock) {
            tempPaths.clear();
            cancelled = false;
            idle = true;
        }
    }

    /**
     * Deletes each page with the files beside it (image, thumbnail, text). Paths stay in the list
     * after deletion; reset() empties it. An exception ends the loop, so later paths are not
     * visited.
     */
    public static void deleteTempFiles() {
        try {
            Iterator iterator = tempPaths.iterator();

            while (iterator.hasNext()) {
                for (File file : AppUtils.withPageFiles(new File((String) iterator.next()), true)) {
                    AppUtils.clearDirectory(file, true);
                    AppUtils.deleteRecursively(file, true);
                    // If the file is still there after both helper calls, a plain delete is tried
                    // last; its result is not checked.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }
}
