/*
 * Acts on the row picked in the export format dialog. Row 0 tries openTemplateExport on the task's
 * target and shares the files when that returns false; any other row saves them with
 * saveWithDefaultName, matching preference values 1 and 2 in ExportTask.
 */
package com.evvonix.scanwritr;

import android.content.DialogInterface;

import java.util.List;

/**
 * Click listener for the export format choice dialog.
 */
public class ScanWritrMain$ExportTask$ExportFormatListener implements DialogInterface.OnClickListener {
    public final List files;
    public final ScanWritrMain$ExportTask task;

    public ScanWritrMain$ExportTask$ExportFormatListener(ScanWritrMain$ExportTask task, List files) {
        this.files = files;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            if (this.task.main.openTemplateExport(this.task.targetMain, false, "")) {
                return;
            }
            ScanWritrMain.shareFiles(this.task.main, this.files, false, "");
            return;
        }
        this.task.main.saveWithDefaultName(this.files);
    }
}
