/*
 * Shares scanned images as JPEG. doInBackground builds an intent with the listener's action and
 * adds one stream URI for each image path from buildImageFile. It targets the package at index
 * which and starts the intent with request code 12. Before API 24 the URIs are plain file URIs;
 * from 24 on they come from FileProvider and carry a read grant. finishImageShare then dismisses
 * the progress dialog, clears busy, re-enables the grid, and shows a share error when the result
 * is not null.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.pdfexport.BackgroundTask;
import app.pdfexport.OptionItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Background task that builds the share intent with image file URIs.
 */
public class ScanWritrMain$ImageShareClickListener$ImageShareTask extends BackgroundTask {
    /**
     * Index of the tapped option in listener.packages, whose tag names the target app package.
     */
    public final int which;
    public final ScanWritrMain$ImageShareClickListener listener;

    public ScanWritrMain$ImageShareClickListener$ImageShareTask(ScanWritrMain$ImageShareClickListener listener, int which) {
        this.which = which;
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return buildImageIntent((String[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        finishImageShare((String) result);
    }

    /**
     * Builds and starts the intent on the background thread; returns null, or "" when it failed,
     * which finishImageShare reports.
     */
    public String buildImageIntent(String... strings) {
        try {
            Intent intent = new Intent(this.listener.action);
            // Several files go into EXTRA_STREAM as a parcelable ArrayList; one file goes in as a
            // single Uri at index 0 of a count of 1. An empty list also takes the single-file
            // branches, where get(0) throws and the catch returns "".
            if (this.listener.files.size() > 1) {
                ArrayList uriList = new ArrayList();
                for (int i = 0; i < this.listener.files.size(); i++) {
                    if (Build.VERSION.SDK_INT < 24) {
                        ScanWritrMain$ImageShareClickListener listener = this.listener;
                        // buildImageFile gets each position and the total along with prefix, e.g.
                        // two files give (0, 2) and then (1, 2); its String result is wrapped in a
                        // File.
                        uriList.add(Uri.fromFile(new File(ScanWritrMain.buildImageFile(listener.main, (File) listener.files.get(i), i, listener.files.size(), this.listener.prefix))));
                    } else {
                        uriList.add(FileProvider.getUriForFile(this.listener.main.appContext, this.listener.main.getFileProviderAuthority(), new File(ScanWritrMain.buildImageFile(this.listener.main, (File) this.listener.files.get(i), i, this.listener.files.size(), this.listener.prefix))));
                    }
                }
                if (Build.VERSION.SDK_INT >= 24) {
                    // The read grant is set once for the whole list, and only on the API levels
                    // where FileProvider URIs were added.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uriList);
            } else if (Build.VERSION.SDK_INT < 24) {
                ScanWritrMain$ImageShareClickListener listener3 = this.listener;
                intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(ScanWritrMain.buildImageFile(listener3.main, (File) listener3.files.get(0), 0, 1, this.listener.prefix))));
            } else {
                intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.listener.main.appContext, this.listener.main.getFileProviderAuthority(), new File(ScanWritrMain.buildImageFile(this.listener.main, (File) this.listener.files.get(0), 0, 1, this.listener.prefix))));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The tag of the OptionItem at which becomes the package name; an index outside
            // packages throws and yields "".
            intent.setPackage(((OptionItem) this.listener.packages.get(this.which)).tag.toString());
            // The type is image/jpeg for any file count.
            intent.setType("image/jpeg");
            // Request code 12 is also the one ShareTask uses for shares not flagged as email.
            ScanWritrMain.startIntent(this.listener.main, intent, 12);
            // null marks success; finishImageShare treats any non-null value, here only "", as
            // failure.
            return null;
        } catch (Throwable t) {
            AppUtils.logException(t);
            return "";
        }
    }

    public void finishImageShare(String result) {
        try {
            // Progress, busy and the grid are restored before the result is checked, so both
            // outcomes end the busy state.
            this.listener.main.dismissProgressDialog();
            this.listener.main.setBusy(false);
            ScanWritrMain.getGridView(this.listener.main).setEnabled(true);
            if (result != null) {
                ScanWritrMain.setErrorDialog(this.listener.main, AppUtils.showMessageDialog(this.listener.activity, R.string.share, R.string.error_could_not_share, true, null));
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }
}
