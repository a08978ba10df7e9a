/*
 * Runs the jobs in order on one lazily created single-thread executor. Each job remembers the
 * generation it was queued under and does nothing if cancelPending has raised it since. The
 * gallery refresh is posted to the main thread and skipped when no document is open. stop also
 * drops the executor, so the next download creates a new one.
 */
package app.dropbox;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the thumbnails of cloud-only files one at a time, off the folder scan: the provider
 * downloads the thumbnail into the cache file (named by the cloud id), its cloud time is recorded,
 * and it is copied to the placeholder's thumbnail path, after which the gallery redraws it.
 */
public class ThumbnailDownloader {

    public static ExecutorService executor;
    /** Raised by cancelPending; jobs queued under an older value are skipped. */
    public static int generation = 0;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void download(File dataFolder, final String localPath, final SyncProvider provider, final String id,
                                             final String cloudPath, final File tempFile, final File cacheFile, final long serverModified) {
        // Created on first use and again after stop.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Captured when the job is queued, not when it runs, so a cancel in between makes the job
        // skip.
        final int jobGeneration = generation;
        executor.execute(new Runnable() {
            public void run() {
                // Checked only at the start, so a job that has already begun downloading finishes.
                if (jobGeneration != generation) return;
                Log.d("ThumbnailDownloader", "download: " + cloudPath + " -> " + cacheFile.getAbsolutePath());
                // On a failed download nothing is recorded or copied.
                if (!provider.downloadThumbnail(id, cacheFile)) return;
                // The cloud time is recorded before the copy, so it stays saved even if the copy
                // below fails.
                provider.saveThumbTimestamp(id, serverModified);
                try {
                    AppUtils.copyFile(cacheFile, tempFile);
                } catch (Exception e) {
                    AppUtils.logException(e);
                    return;
                }
                // Redrawing touches views, so it is posted to the main thread.
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (AppUtils.currentDocument == null) return;
                        // The local item is refreshed too when a path is given, then the
                        // placeholder's thumbnail path.
                        if (localPath != null) AppUtils.currentDocument.refreshItem(localPath);
                        AppUtils.currentDocument.refreshItem(tempFile.getAbsolutePath());
                    }
                });
            }
        });
    }

    /** Drops the downloads not started yet, as when the user leaves the folder. */
    public static synchronized void cancelPending() {
        // Each call invalidates every job queued so far.
        generation++;
    }

    public static synchronized void stop() {
        cancelPending();
        if (executor != null) {
            // shutdownNow also drops the jobs still waiting in the queue.
            executor.shutdownNow();
            executor = null;
        }
    }
}
