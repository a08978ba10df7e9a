/*
 * Starts a PDF share when an app is picked. onClick marks the owner busy, disables the grid and
 * starts ShareTask with the picked index. ShareTask reads every field here to build or reuse the
 * PDF and to address the intent. Unlike the image and delete listeners, a failure to start is only
 * logged, with no dialog.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

/**
 * Click listener for share option selection.
 * Initiates background task to create share file.
 */
public class ScanWritrMain$ShareClickListener implements DialogInterface.OnClickListener {
    /**
     * Path of a PDF that is already built, or "" to have ShareTask build one with runBuildPdf.
     */
    public final String cachedPath;
    public final List files;
    public final boolean flatten;
    public final String fileName;
    public final Activity activity;
    /**
     * Title of the error dialog shown when sharing fails.
     */
    public final String title;
    /**
     * Template intent: its action selects VIEW or SEND, and its extras supply the default mail
     * recipient and the email flag.
     */
    public final Intent intent;
    public final List packages;
    public final ScanWritrMain main;

    public ScanWritrMain$ShareClickListener(ScanWritrMain owner, String cachedPath, List files, boolean flatten, String fileName, Activity activity, String title, Intent intent, List packages) {
        this.cachedPath = cachedPath;
        this.files = files;
        this.flatten = flatten;
        this.fileName = fileName;
        this.activity = activity;
        this.title = title;
        this.intent = intent;
        this.packages = packages;
        this.main = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.main.setBusy(true);
            ScanWritrMain.getGridView(this.main).setEnabled(false);

            new ScanWritrMain$ShareClickListener$ShareTask(this, which).execute(new String[0]);
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }
}
