package com.evvonix.scanwritr;

import java.util.ArrayList;
import java.util.List;

import app.pdfexport.BackgroundTask;

/**
 * Background task that collects files for export, then exports or shares
 * them according to the share format preference.
 */
public class ScanWritrMain$ExportTask extends BackgroundTask {
    public final ScanWritrMain targetMain;
    public final ScanWritrMain main;

    public ScanWritrMain$ExportTask(ScanWritrMain owner, ScanWritrMain target) {
        this.targetMain = target;
        this.main = owner;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return collectFiles((Void[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        onExportReady((List) result);
    }

    public List collectFiles(Void... voids) {
        ArrayList files = new ArrayList();
        this.main.addSelectedFilesTo(files);
        return files;
    }

    public void onExportReady(List files) {
        // Cleared before any check, so the flag resets even when the quota check fails or the
        // format is unknown.
        this.main.setBusy(false);

        // A non-numeric stored value throws NumberFormatException here.
        int shareFormat = Integer.parseInt(AppUtils.getStringPref("pref_export_share_format", "0"));

        if (this.main.hasQuotaFor(files.size())) {
            // 0 asks via dialog, 1 exports PDF and falls back to sharing when openTemplateExport
            // returns false, 2 hands the files to saveWithDefaultName, anything else does
            // nothing.
            if (shareFormat != 0) {
                if (shareFormat != 1) {
                    if (shareFormat != 2) {
                        return;
                    }
                    this.main.saveWithDefaultName(files);
                    return;
                }
                if (this.main.openTemplateExport(this.targetMain, false, "")) {
                    return;
                }
                ScanWritrMain.shareFiles(this.main, files, false, "");
                return;
            }
            ScanWritrMain$ExportTask$ExportFormatListener listener = new ScanWritrMain$ExportTask$ExportFormatListener(this, files);
            ScanWritrMain.runConfirmAction(this.main, listener);
        }
    }
}
