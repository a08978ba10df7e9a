/*
 * Builds and shows an AlertDialog whose two buttons call back the activity that asked, passing
 * along this object and the data given at construction. The activity must implement
 * SyncDialog.Listener.
 */
package sync;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A question about syncing, answered to the activity that asked (a SyncDialog.Listener): the
 * positive button hands back data as the result, the negative one cancels with it.
 */
public class SyncDialogBase {

    public final Object data;
    /**
     * Set by show() and null until then.
     */
    public AlertDialog dialog;

    public SyncDialogBase(Object data) {
        this.data = data;
    }

    public void show(final Activity activity, int title, int message, int positive, int negative) {
        // The cast runs before the dialog is built, so an activity that is not a
        // SyncDialog.Listener fails here with a ClassCastException and no dialog appears.
        final SyncDialog.Listener listener = (SyncDialog.Listener) activity;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onSyncDialogResult(SyncDialogBase.this, data);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onSyncDialogCancel(SyncDialogBase.this, data);
                    }
                })
                .show();
    }
}
