/*
 * Deletes old temporary files in the background. startCleanup claims the cleaning flag under
 * cleanLock, so only one run goes at a time. Its task deletes files with the temp extension that
 * are at least daysOld days old anywhere under the temp dir, and it removes whole directories
 * whose names start with ".swrd-dir." under the cache dir. It then refreshes app state and clears
 * the sync status. The flag is cleared in onPostExecute, so a call made while a run is going
 * returns without starting another.
 */
package app.pdfexport;

import sync.SyncStatus;
import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public abstract class TempFileCleaner {

    // Lock
    public static Object cleanLock = new Object();

    // Is Running Cleanup
    public static boolean cleaning;

    /** Start Background Cleaner */
    public static void startCleanup(final int daysOld) {
        try {

            synchronized (cleanLock) {

                if (!cleaning) {
                    cleaning = true;
                } else {
                    // A call made during a run is dropped, not queued.
                    return;
                }

            }

            new BackgroundTask<Void, Void, Void>() {

                public Void doInBackground(Void... args) {

                    try{

                        // Get dirs
                        File dirTemp = new File(AppUtils.getTempDirPath(false));
                        File dirCache = new File(AppUtils.getCacheDirPath(false));

                        // Delete old files
                        deleteOldFiles(dirTemp, daysOld);

                        // Delete old dirs
                        deleteTempDirs(dirCache);

                        // Reached only when both passes finished without throwing.
                        AppUtils.refreshState(true, 2);

                        SyncStatus.clear();

                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }

                    return null;
                }

                public void onPostExecute(Void result) {
                    try {

                        synchronized (getCleanLock()){
                            setCleaning(false);
                        }

                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                        // If the locked clear fails, the flag is still cleared so later cleanups
                        // are not blocked for good.
                        setCleaning(false);
                    }
                }

            }.execute();

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    public static Object getCleanLock(){
        return cleanLock;
    }

    public static void setCleaning(boolean value){
        cleaning=value;
    }

    /** Delete all Old Files */
    public static void deleteOldFiles(File dir, long daysOld) {

        // Walks depth first; an entry whose name ends with the temp extension is handled as a file
        // even if it is a directory, so it is not descended into.
        for (File nextFile : AppUtils.safeFiles(dir.listFiles())) {

            // The name is lower-cased under Locale.US, so the suffix test does not depend on the
            // device locale.
            String fileNameLwr = nextFile.getName().toLowerCase(Locale.US);

            if (fileNameLwr.endsWith(AppUtils.getTempExtension())) {

                if (nextFile.exists()) {

                    // daysSince counts whole days, so with daysOld 2 a file changed 47 hours ago
                    // counts as 1 day and stays, while with daysOld 0 every matching file is
                    // deleted.
                    if (daysSince(nextFile.lastModified()) >= daysOld) {
                        nextFile.delete();
                    }

                }

                // Else Directory Iterate
            } else if (nextFile.isDirectory()) {
                deleteOldFiles(nextFile, daysOld);
            }

        }
    }

    /** Delete all TEMP dirs */
    public static void deleteTempDirs(File dir) {

        for (File nextFile : AppUtils.safeFiles(dir.listFiles())) {

            if (nextFile.isDirectory()) {

                // A case-sensitive prefix test; a match is removed whole without looking inside,
                // and any other directory is searched.
                boolean bDirMatch = nextFile.getName().startsWith(".swrd-dir.");

                if (bDirMatch) {
                    AppUtils.deleteRecursively(nextFile);
                } else {
                    deleteTempDirs(nextFile);
                }

            }

        }
    }

    /** Number of days since Last Modified DateTime */
    public static long daysSince(long lastModified) {

        long daysSinceLastModified = 0;

        try {

            Date dToDay = new Date();
            long diff = dToDay.getTime() - lastModified;
            // Milliseconds become whole hours and then whole days, both by truncating division:
            // 90,000,000 ms is 25 hours, which gives 1 day.
            daysSinceLastModified = diff / (60 * 60 * 1000) / 24;

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        // A modification time in the future gives a negative difference, which is clamped to 0
        // days.
        if (daysSinceLastModified < 0) {
            daysSinceLastModified = 0;
        }

        return daysSinceLastModified;
    }

}
