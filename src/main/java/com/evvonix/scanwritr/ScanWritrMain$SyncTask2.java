/*
 * The missing and files lists passed in are filled on the worker thread by owner methods, and read
 * again in finishTask on the UI thread. The same List instances therefore carry the result, and
 * doInBackground just returns null.
 */
package com.evvonix.scanwritr;

import app.pdfexport.BackgroundTask;

import java.util.List;

/**
 * Same flow as the download task, except it exports through printSelection with no file name.
 */
public class ScanWritrMain$SyncTask2 extends BackgroundTask<Void, Void, Void>
{
    public final ScanWritrMain owner;
    public final List missing;
    public final List files;

    public ScanWritrMain$SyncTask2(final ScanWritrMain owner, final List missing, final List files) {
        this.owner = owner;
        this.missing = missing;
        this.files = files;
    }

    @Override
    public Void doInBackground(final Void... params) {
        this.owner.collectCloudOnlyFiles(this.missing);
        // files is filled only when collectCloudOnlyFiles left missing empty. Otherwise finishTask
        // offers the download and never prints.
        if (this.missing.size() == 0) {
            this.owner.addSelectedFilesTo(this.files);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        this.finishTask(result);
    }

    public void finishTask(Void result) {
        // The busy flag is cleared on both branches, so the owner leaves the busy state whether or
        // not anything gets printed.
        this.owner.setBusy(false);
        if (this.missing.size() > 0) {
            this.owner.showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download, new ScanWritrMain$SyncTask2$SyncRetryListener(this), true);
        } else {
            this.owner.printSelection(this.files);
        }
    }
}
