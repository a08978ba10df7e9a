/*
 * Click handler for the download action on the missing-files snackbar. It hands the owning task's
 * missing list and the activity's appContext to FileTransferUtils.downloadFiles.
 */
package com.evvonix.scanwritr;

import android.view.View;

import app.dropbox.FileTransferUtils;

public class ScanWritrMain$DownloadTask$DownloadRetryListener implements View.OnClickListener
{
    public final ScanWritrMain$DownloadTask task;

    public ScanWritrMain$DownloadTask$DownloadRetryListener(ScanWritrMain$DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        FileTransferUtils.downloadFiles(this.task.owner.appContext, this.task.missing);
    }
}
