/*
 * Starts downloading the cloud-only files that SyncTask found when the snackbar's Download action
 * is tapped, by passing the task's pendingDownloads list to downloadFiles.
 */
package com.evvonix.scanwritr;

import android.view.View;

import app.dropbox.FileTransferUtils;

/**
 * Click listener for download action on offline files.
 */
public class ScanWritrMain$SyncTask$ShowFilesClickListener implements View.OnClickListener {
    public final ScanWritrMain$SyncTask task;

    public ScanWritrMain$SyncTask$ShowFilesClickListener(ScanWritrMain$SyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        FileTransferUtils.downloadFiles(this.task.main.appContext, this.task.pendingDownloads);
    }
}
