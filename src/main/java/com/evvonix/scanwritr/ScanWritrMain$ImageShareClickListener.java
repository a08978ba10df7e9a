/*
 * Starts an image share when an app is picked. It marks the owner busy, disables the grid, and
 * hands itself and the picked index to ImageShareTask. That task reads every other field from this
 * listener, then clears busy and re-enables the grid when done. A failure to start is logged and
 * shown as a share error.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;


/**
 * Click listener for JPEG/image share options.
 */
public class ScanWritrMain$ImageShareClickListener implements DialogInterface.OnClickListener {
    public final String action;
    public final List files;
    public final String prefix;
    /**
     * Options indexed by which; each OptionItem tag holds the target package name.
     */
    public final List packages;
    public final Activity activity;
    public final ScanWritrMain main;

    public ScanWritrMain$ImageShareClickListener(ScanWritrMain owner, String action, List files, String prefix, List packages, Activity activity) {
        this.action = action;
        this.files = files;
        this.prefix = prefix;
        this.packages = packages;
        this.activity = activity;
        this.main = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.main.setBusy(true);
            ScanWritrMain.getGridView(this.main).setEnabled(false);

            new ScanWritrMain$ImageShareClickListener$ImageShareTask(this, which).execute(new String[0]);
        } catch (Throwable t) {
            AppUtils.logException(t);
            ScanWritrMain.setErrorDialog(this.main, AppUtils.showMessageDialog(this.activity, R.string.share, R.string.error_could_not_share, true, null));
        }
    }
}
