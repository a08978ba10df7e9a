/*
 * Supplies the mobile-data question's title, message and button texts to SyncDialogBase.show,
 * which builds the dialog. The folder passed in comes back unchanged as data in the listener's
 * result or cancel call.
 */
package sync;

import android.app.Activity;

import com.evvonix.scanwritr.R;

/**
 * Asks before a cloud folder syncs over mobile data; data is the folder (".dropbox/...",
 * ".gdrive/...") whose service is to sync.
 */
public class SyncDialog extends SyncDialogBase {

    public interface Listener {
        void onSyncDialogResult(SyncDialogBase dialog, Object data);

        void onSyncDialogCancel(SyncDialogBase dialog, Object data);
    }

    public SyncDialog(Object data) {
        super(data);
    }

    public static SyncDialog show(Activity activity, String folder) {
        SyncDialog dialog = new SyncDialog(folder);
        dialog.show(activity, R.string.sync_mobile_data_title, R.string.sync_mobile_data_message, R.string.sync_now, R.string.cancel);
        return dialog;
    }
}
