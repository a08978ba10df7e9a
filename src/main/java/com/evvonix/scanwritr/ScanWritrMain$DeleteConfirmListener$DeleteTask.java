/*
 * Runs a confirmed delete as a background task. doInBackground calls deleteFiles, which removes
 * the owning listener's files from the grid selection and then deletes them through
 * runDeleteFiles; it returns "OK", or "" on any exception. finishDelete receives that result and
 * refreshes the current document against the grid and search query. It then clears the busy state
 * and re-enables the grid that onClick disabled, and shows an error dialog only for "". All state
 * is read from the owning DeleteConfirmListener.
 */
package com.evvonix.scanwritr;

import app.dropbox.FileTransferUtils;
import app.pdfexport.BackgroundTask;


/**
 * Background task that removes files from grid selection and deletes from storage.
 */
public class ScanWritrMain$DeleteConfirmListener$DeleteTask extends BackgroundTask {
    /**
     * Passed to runDeleteFiles as its third argument; DeleteConfirmListener sets it from the
     * dialog checkbox or from its default.
     */
    public final boolean checked;
    public final ScanWritrMain$DeleteConfirmListener listener;

    public ScanWritrMain$DeleteConfirmListener$DeleteTask(ScanWritrMain$DeleteConfirmListener listener, boolean checked) {
        this.checked = checked;
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] params) {
        // deleteFiles never reads the params array; onClick passes an empty String array.
        return deleteFiles((String[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        finishDelete((String) result);
    }

    public String deleteFiles(String... strings) {
        try {
            ScanWritrMain$DeleteConfirmListener listener = this.listener;
            // The files leave the selection before they are deleted; an exception in either step
            // makes the result "" instead of "OK".
            listener.main.removeFromSelection(listener.files);
            ScanWritrMain.runDeleteFiles(this.listener.main, this.listener.files, this.checked);
            return "OK";
        } catch (Exception e) {
            AppUtils.logException(this.listener.main.getApplication(), this.listener.main.getApplicationContext(), e);
            // The empty string is the failure marker that finishDelete checks.
            return "";
        }
    }

    public void finishDelete(String result) {
        // The refresh, busy reset and grid re-enable run for both outcomes, so a failed delete
        // also leaves the grid usable again.
        AppUtils.currentDocument.refresh(this.listener.main.getApplicationContext(), ScanWritrMain.getGridView(this.listener.main), ScanWritrMain.getSearchQuery(this.listener.main), true);
        AppUtils.currentDocument.notifyDataSetChanged();
        this.listener.main.setBusy(false);
        ScanWritrMain.getGridView(this.listener.main).setEnabled(true);

        ScanWritrMain$DeleteConfirmListener listener = this.listener;
        listener.main.updateSelectionState();

        // Called for both outcomes, before the error check.
        FileTransferUtils.onLocalChange();
        this.listener.main.dismissSnackBar();

        // result is only ever "OK" or "" from deleteFiles, never null, so equals cannot throw
        // here.
        if (result.equals("")) {
            ScanWritrMain.setErrorDialog(this.listener.main, AppUtils.showMessageDialog(this.listener.activity, R.string.delete, R.string.error_could_not_delete, true, null));
        }
    }
}
