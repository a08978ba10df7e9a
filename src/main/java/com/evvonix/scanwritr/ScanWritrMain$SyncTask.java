/*
 * Prepares an export that needs local files. syncFiles fills pendingDownloads with cloud-only
 * files and, only if none were found, adds the selection to allFiles. onSyncDone clears busy and
 * then either offers a download snackbar or calls runExportFiles with the chosen action, so the
 * export runs only when no download is pending.
 */
package com.evvonix.scanwritr;

import java.util.List;

import app.pdfexport.BackgroundTask;


/**
 * Background task that queues pending downloads and collects files.
 */
public class ScanWritrMain$SyncTask extends BackgroundTask {
    /**
     * Passed unchanged to runExportFiles once every file is local.
     */
    public final ScanWritrMain.ExportAction action;
    public final List allFiles;
    public final List pendingDownloads;
    public final ScanWritrMain main;

    public ScanWritrMain$SyncTask(ScanWritrMain owner, List pendingDownloads, List allFiles, ScanWritrMain.ExportAction action) {
        this.pendingDownloads = pendingDownloads;
        this.allFiles = allFiles;
        this.action = action;
        this.main = owner;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return syncFiles((Void[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        onSyncDone((Void) result);
    }

    public Void syncFiles(Void... voids) {
        this.main.collectCloudOnlyFiles(this.pendingDownloads);
        // Files are collected only when nothing is pending once collectCloudOnlyFiles returns.
        if (this.pendingDownloads.size() == 0) {
            this.main.addSelectedFilesTo(this.allFiles);
        }
        return null;
    }

    public void onSyncDone(Void result) {
        this.main.setBusy(false);
        // The pending list decides the branch, e.g. two pending downloads show the snackbar, and
        // syncFiles has then added nothing to allFiles.
        if (this.pendingDownloads.size() > 0) {
            ScanWritrMain$SyncTask$ShowFilesClickListener listener = new ScanWritrMain$SyncTask$ShowFilesClickListener(this);
            // The Download action reuses this task's pendingDownloads through
            // ShowFilesClickListener.
            this.main.showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download, listener, true);
        } else {
            ScanWritrMain.runExportFiles(this.main, this.allFiles, this.action);
        }
    }
}
