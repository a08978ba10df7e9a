package com.evvonix.scanwritr;

import app.pdfexport.BackgroundTask;

import java.util.List;

/**
 * Checks for missing files in the background. It e-mails to recipient only when nothing is
 * missing; otherwise it offers a download action instead.
 */
public class ScanWritrMain$DownloadTask extends BackgroundTask<Void, Void, Void>
{
    public final ScanWritrMain owner;
    public final List missing;
    public final List files;
    public final String recipient;

    public ScanWritrMain$DownloadTask(final ScanWritrMain owner, final List missing, final List files, final String recipient) {
        this.owner = owner;
        this.missing = missing;
        this.files = files;
        this.recipient = recipient;
    }

    @Override
    public Void doInBackground(final Void... params) {
        // The size check below reads this same list after the call, so missing must be a mutable
        // list owned by this task.
        this.owner.collectCloudOnlyFiles(this.missing);
        // Files are prepared only when nothing is missing, so an export never starts from an
        // incomplete set.
        if (this.missing.size() == 0) {
            this.owner.addSelectedFilesTo(this.files);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        this.finishTask(result);
    }

    /**
     * Runs after the background work. The flag is cleared in both branches, so it never stays set
     * once the task ends.
     */
    public void finishTask(Void result) {
        this.owner.setBusy(false);
        if (this.missing.size() > 0) {
            // The snackbar is persistent, so the retry action stays available until the user acts
            // on it.
            this.owner.showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download, new ScanWritrMain$DownloadTask$DownloadRetryListener(this), true);
        } else {
            // Sends to the recipient given at construction; an empty missing list is the only path
            // that reaches it.
            this.owner.emailFilesTo(this.files, this.recipient);
        }
    }
}
