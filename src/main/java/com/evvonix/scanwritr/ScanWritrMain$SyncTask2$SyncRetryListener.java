/*
 * Click handler for the download action on the snackbar that SyncTask2 shows. It passes that
 * task's missing list and the owner's appContext to FileTransferUtils.downloadFiles.
 */
package com.evvonix.scanwritr;

import android.view.View;

import app.dropbox.FileTransferUtils;

public class ScanWritrMain$SyncTask2$SyncRetryListener implements View.OnClickListener
{
    public final ScanWritrMain$SyncTask2 task;

    public ScanWritrMain$SyncTask2$SyncRetryListener(final ScanWritrMain$SyncTask2 task) {
        this.task = task;
    }

    @Override
    public void onClick(final View v) {
        FileTransferUtils.downloadFiles(this.task.owner.appContext, this.task.missing);
    }
}
