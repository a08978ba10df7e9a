/*
 * Shares a PDF with the app picked from listener.packages. prepareShareFile returns cachedPath
 * when it is set, or builds the PDF with runBuildPdf; "" means failure. shareFile then ends the
 * busy state, re-enables the grid and logs the P030 event. It sends a VIEW intent with the file as
 * data or a SEND intent with it as EXTRA_STREAM, depending on the action of listener.intent. File
 * URIs are used before API 24, and FileProvider content URIs with a read grant from 24 on.
 * Email-flagged sources start with request code 11, all others with 12.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.pdfexport.BackgroundTask;
import app.pdfexport.OptionItem;

import java.io.File;


/**
 * Background task that creates the shareable file then dispatches
 * the intent to the selected app.
 */
public class ScanWritrMain$ShareClickListener$ShareTask extends BackgroundTask {
    /**
     * Index into listener.packages chosen in the dialog.
     */
    public final int which;
    public final ScanWritrMain$ShareClickListener listener;

    public ScanWritrMain$ShareClickListener$ShareTask(ScanWritrMain$ShareClickListener listener, int which) {
        this.which = which;
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return prepareShareFile((String[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        shareFile((String) result);
    }

    public String prepareShareFile(String... strings) {
        try {
            // An empty cachedPath means no PDF exists yet; a non-empty one is returned unchanged
            // without building.
            if (this.listener.cachedPath.equals("")) {
                ScanWritrMain$ShareClickListener listener = this.listener;
                // runBuildPdf gets the listener's files, flatten flag and fileName, and its
                // returned string goes on to shareFile as the path.
                return ScanWritrMain.runBuildPdf(listener.main, listener.files, listener.flatten, listener.fileName);
            }
            return this.listener.cachedPath;
        } catch (Throwable t) {
            AppUtils.logException(t);
            // A throw becomes "", which shareFile shows as an error titled with listener.title.
            return "";
        }
    }

    public void shareFile(String result) {
        try {
            // Progress, busy and the grid are restored before the result is checked, so a failure
            // also leaves the grid enabled.
            this.listener.main.dismissProgressDialog();
            this.listener.main.setBusy(false);
            ScanWritrMain.getGridView(this.listener.main).setEnabled(true);

            if (result.equals("")) {
                ScanWritrMain$ShareClickListener listener = this.listener;
                ScanWritrMain.setErrorDialog(listener.main, AppUtils.showMessageDialog(listener.activity, listener.title, R.string.error_could_not_share, true, null));
                return;
            }

            AppUtils.logAnalyticsEvent(this.listener.main.getApplication(), this.listener.main.getApplicationContext(), "P030");

            Intent shareIntent = new Intent();
            // A source intent whose getAction() is null throws here and is caught as a share
            // error.
            if (this.listener.intent.getAction().equals("android.intent.action.VIEW")) {
                shareIntent.setAction("android.intent.action.VIEW");
                shareIntent.setPackage(((OptionItem) this.listener.packages.get(this.which)).tag.toString());
                if (Build.VERSION.SDK_INT < 24) {
                    shareIntent.setDataAndType(Uri.fromFile(new File(result)), "application/pdf");
                    // setFlags replaces any flags set earlier.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    shareIntent.setDataAndType(FileProvider.getUriForFile(this.listener.main.appContext, this.listener.main.getFileProviderAuthority(), new File(result)), "application/pdf");
                    // The receiving app needs it to read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.setPackage(((OptionItem) this.listener.packages.get(this.which)).tag.toString());
                shareIntent.setType("application/pdf");
                if (Build.VERSION.SDK_INT < 24) {
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + result));
                } else {
                    Uri fileUri = FileProvider.getUriForFile(this.listener.main.appContext, this.listener.main.getFileProviderAuthority(), new File(result));
                    shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // A default recipient on the source intent becomes a one-element EXTRA_EMAIL array.
            if (this.listener.intent.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                shareIntent.putExtra("android.intent.extra.EMAIL", new String[]{this.listener.intent.getStringExtra("MAIL_DEFAULT_RECIPIENT")});
            }

            // Source intents flagged as email start with request code 11 instead of 12.
            if (this.listener.intent.getBooleanExtra("THIS_IS_AN_EMAIL_INTENT", false)) {
                shareIntent.removeExtra("THIS_IS_AN_EMAIL_INTENT");
                ScanWritrMain.startIntent(this.listener.main, shareIntent, 11);
                return;
            }

            ScanWritrMain.startIntent(this.listener.main, shareIntent, 12);
        } catch (Throwable t) {
            AppUtils.logException(t);
            ScanWritrMain$ShareClickListener listener3 = this.listener;
            // An error while building or starting the intent shows the same dialog as a failed PDF
            // build.
            ScanWritrMain.setErrorDialog(listener3.main, AppUtils.showMessageDialog(listener3.activity, listener3.title, R.string.error_could_not_share, true, null));
        }
    }
}
