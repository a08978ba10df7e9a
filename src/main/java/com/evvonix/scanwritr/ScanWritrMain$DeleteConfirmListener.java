/*
 * Handles the positive click of the delete confirmation. It marks the owner busy, disables the
 * grid, reads the dialog's checkbox and starts a DeleteTask with that value; DeleteTask later
 * clears busy and re-enables the grid. If starting fails, the exception is logged and a
 * could-not-delete dialog is shown.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.List;


/**
 * Click listener for the delete confirmation dialog.
 * Deletes the selected files on background thread.
 */
public class ScanWritrMain$DeleteConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Used only when the dialog has no alert_dialog_checkbox_component view.
     */
    public final boolean defaultChecked;
    /**
     * Raw list of files; DeleteTask passes it to both removeFromSelection and runDeleteFiles.
     */
    public final List files;
    public final Activity activity;
    public final ScanWritrMain main;

    public ScanWritrMain$DeleteConfirmListener(ScanWritrMain owner, boolean defaultChecked, List files, Activity activity) {
        this.defaultChecked = defaultChecked;
        this.files = files;
        this.activity = activity;
        this.main = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.main.setBusy(true);
            ScanWritrMain.getGridView(this.main).setEnabled(false);

            // The cast expects an androidx AlertDialog; any other dialog type throws
            // ClassCastException, which the catch reports as a delete error.
            CheckBox checkbox = (CheckBox) ((androidx.appcompat.app.AlertDialog) dialog).findViewById(R.id.alert_dialog_checkbox_component);
            boolean checkValue = checkbox != null ? checkbox.isChecked() : this.defaultChecked;
            // The empty array only satisfies execute; DeleteTask reads its files from this
            // listener.
            new ScanWritrMain$DeleteConfirmListener$DeleteTask(this, checkValue).execute(new String[0]);
        } catch (Exception e) {
            AppUtils.logException(this.main.getApplication(), this.main.getApplicationContext(), e);
            ScanWritrMain.setErrorDialog(this.main, AppUtils.showMessageDialog(this.activity, R.string.delete, R.string.error_could_not_delete, true, null));
        }
    }
}
