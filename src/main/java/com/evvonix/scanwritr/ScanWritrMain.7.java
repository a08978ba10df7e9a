package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import cloud.DriveHelper;
import app.dropbox.FileTransferUtils;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentFaxState;
import app.pdfexport.OptionItem;
import app.pdfexport.TraceLogger;
import document.DocumentFile;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanWritrMain extends AppCompatActivity implements r8.b_2.a_2, r5.d_2.c_2 {

    public static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file"};

    public static boolean driveAccountReset = false;

    public static ArrayList selectedFiles = new ArrayList<>();
    public static List documentNames = new ArrayList<>();
    public File pendingFile;
    public String currentName;
    public String currentTitle;
    public String driveUserName;
    public boolean isActive;
    public boolean isStarted;
    public Context appContext;
    public LinearLayout contentLayout;
    public GoogleAccountCredential driveCredential;
    public LinearLayout bottomBar2;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public d.b_2 resultLauncher;
    public String currentPath = "";
    public String imagePath = null;
    public TraceLogger state = new TraceLogger();

    public String searchQuery = "";
    public int pageIndex = 0;
    public int pageCount = 0;

    public boolean adsVisible = false;
    public boolean adsEnabled = false;
    public boolean isBusy = false;
    public int selectedIndex = -1;

    public AlertDialog exportDialog = null;
    public AlertDialog optionsDialog = null;
    public AlertDialog confirmDialog = null;
    public Dialog errorDialog = null;

    public LinearLayout bottomBar = null;
    public LinearLayout adContainer = null;

    public MenuItem cloudMenuItem = null;
    public PopupWindow popupWindow = null;
    public boolean driveLinked = false;

    public boolean documentMode = false;
    public boolean documentDirty = false;

    public enum ExportAction {
        SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT;
    }

    /**
     * Asks before deleting the adapter's selected files. keepLocal picks which cloud warnings
     * apply when sync is on. The calling view stays disabled while the dialog is open and is
     * enabled again on dismiss or when building the dialog fails.
     */
    public void confirmDelete(View view, boolean keepLocal) {

        try {
            if (view != null) {
                view.setEnabled(false);
            }

            AppUtils.trackEvent("gallery", "remove", null, null);

            Resources r = getResources();

            ScanDocument scd = (ScanDocument) gridView.getAdapter();
            List<File> files = scd.getSelected();
            // An empty selection returns here without showing a dialog.
            if (files.size() < 1)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(r.getString(R.string.delete));
            String alertMsg = null;
            boolean firstFileIsSelected = false;

            try {
                File f = (File) files.get(0);

                String name = null;
                if (AppUtils.isDocument(f))
                    name = AppUtils.getDocumentName(f);
                else
                    name = f.getName();

                // The clipboard hint further down depends on this result, not on the name shown in
                // the message.
                firstFileIsSelected = containsSelected(files);
                // In document mode the items are pages, so the message counts pages and has no
                // name. Otherwise one file is named and several are counted.
                if (documentMode)
                    alertMsg = getString(files.size() == 1 ? R.string.confirm_delete_page : R.string.confirm_delete_pages);
                else
                    alertMsg = String
                            .format(r.getString(files.size() == 1 ? R.string.confirm_delete_1_file
                                            : R.string.confirm_delete_more_files),
                                    files.size() == 1 ? name : files.size());

                // Just in case something has gone wrong and we still can't
                // get the selected list of image paths
            } catch (Throwable t) {
                alertMsg = r.getString(R.string.confirm_delete_one_or_more_files);
                AppUtils.logError(t);
            }

            // Encoding happens before any "<br>" is added, so markup in a file name is shown as
            // text while the breaks added below still work in fromHtml.
            alertMsg = TextUtils.htmlEncode(alertMsg);

            // Warnings about cloud copies only apply when the cloud is enabled
            boolean deleteCloudCopy = false;
            boolean cloudWarning = false;
            boolean localFilted = false;
            boolean cloudFileted = false;
            if (FileTransferUtils.isCloudEnabled()) {

                // The local copy is kept here, so a warning is needed only for kinds whose changes
                // are not in the cloud.
                if (keepLocal) {

                    // Removing a file that has no up to date cloud copy
                    if (scd.hasKind(AppUtils.FileKind.LOCAL_FILE)
                            || scd.hasKind(AppUtils.FileKind.CLOUD_LOCALLY_CHANGED_FILE)) {
                        cloudWarning = true;
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_cloud_copy_warning);
                    }

                } else {

                    // localFilted covers LOCAL_FILE and CLOUD_LOCALLY_CHANGED_FILE items.
                    localFilted = scd.hasKind(AppUtils.FileKind.LOCAL_FILE)
                            || scd.hasKind(AppUtils.FileKind.CLOUD_LOCALLY_CHANGED_FILE);
                    // cloudFileted covers LOCAL_DIRECTORY and CLOUD_FILE items.
                    cloudFileted = scd.hasKind(AppUtils.FileKind.LOCAL_DIRECTORY)
                            || scd.hasKind(AppUtils.FileKind.CLOUD_FILE);
                    boolean cloudOnly = scd.hasKind(AppUtils.FileKind.CLOUD_DIRECTORY)
                            || scd.hasKind(AppUtils.FileKind.CLOUD_ONLY_FILE);

                    // The checkbox to also remove the cloud copy appears only when a selected item
                    // is of a cloudFileted or localFilted kind. A purely cloud-only selection gets
                    // no choice.
                    if (cloudFileted || localFilted) {
                        View checkboxView = View.inflate(this, R.layout.alert_dialog_checkbox, null);
                        ((CheckBox) checkboxView.findViewById(R.id.alert_dialog_checkbox_component))
                                .setText(getResources().getString(R.string.confirm_delete_cloud_copy));
                        builder.setView(checkboxView);
                    }

                    // Only one of these warnings is added. A mix of cloud-only and local-only
                    // items gets the no-backup warning, not both.
                    if (cloudOnly && localFilted) {
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_backup_warning);
                        cloudWarning = true;
                    } else if (cloudOnly) {
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_offline_copy_warning);
                        cloudWarning = true;
                        // With only cloud-only items and none of the cloudFileted kinds, the cloud
                        // copy is the only copy, so deleteCloudCopy is set true without offering
                        // the checkbox.
                        if (!cloudFileted)
                            deleteCloudCopy = true;
                    } else if (localFilted) {
                        cloudWarning = true;
                        alertMsg += "<br><br>"
                                + getString(R.string.confirm_delete_no_cloud_copy_warning);
                    }
                }
            }

            // Without a cloud warning, tell the user the files leave the clipboard
            if (!cloudWarning && firstFileIsSelected) {
                alertMsg += "<br><br>" + getString(R.string.remove_from_clipboard);
            }

            builder.setMessage(AppUtils.fromHtml(alertMsg));
            builder.setPositiveButton(r.getString(R.string.yes),
                    new DeleteConfirmListener(this, deleteCloudCopy, files, this));
            builder.setNegativeButton(r.getString(R.string.no), null);

            confirmDialog = builder.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (view != null) {
                        view.setEnabled(true);
                    }
                }
            });

        } catch (Exception ex) {
            AppUtils.reportException(getApplication(), getApplicationContext(), ex);
            int dialogId = R.string.delete;
            errorDialog = AppUtils.showErrorDialog(this, dialogId, R.string.error_could_not_delete, true, null);

            if (view != null) {
                view.setEnabled(true);
            }

        }

    }

    /**
     * Handles the edit screen result, request code 6. The cloud handler sees it first, and a false
     * answer stops all further handling.
     */
    public final void handleEditResult(ActivityResult result) {

        try {

            int rtn = result.getResultCode();

            Intent data = result.getData();
            if (!handleCloudActivityResult(6, rtn, data))
                return;

            if (rtn == RESULT_OK) {

                gridView.setVisibility(View.VISIBLE);

                AppUtils.refreshNeeded = true;

                String imgPath = data.getStringExtra("IMG_PATH");

                // The grid is rebuilt with the saved search and paging values before the file at
                // IMG_PATH is deleted.
                openFolderView(searchQuery, true, pageCount, pageIndex);

                if (imgPath != null) {
                    Log.d("ScanWritrMain", "onActivityResult: IMAGE_ZOOM " + imgPath);
                    deleteFile(new File(imgPath));
                }

                // Same extra as imgPath above.
                imagePath = data.getStringExtra("IMG_PATH");
                pendingFile = new File(imagePath);
                documentDirty = data.getBooleanExtra("SWRD_DIRTY", false);
                String action = data.getStringExtra("ACTION");

                // Each export action first selects every item in the current adapter, so the whole
                // set is exported, not the earlier selection.
                if (action.equals("CROP")) {
                    reprocessFile(pendingFile);
                } else if (action.equals("SHARE")) {

                    AppUtils.currentAdapter.selectAll();

                    showShareSheet();

                } else if (action.equals("PRINT")) {

                    AppUtils.currentAdapter.selectAll();

                    exportIfAllowed(AppUtils.currentAdapter.getSelected());

                } else if (action.equals("MAIL")) {

                    AppUtils.currentAdapter.selectAll();

                    emailFiles(AppUtils.currentAdapter.getSelected());

                } else if (action.equals("FAX")) {

                    AppUtils.currentAdapter.selectAll();

                    exportFiles(AppUtils.currentAdapter.getSelected(), ExportAction.FAX_IT);

                } else if (action.equals("SAVE")) {

                    // With sync on, the gallery is reloaded and scrolled to the top. Otherwise the
                    // selected item is brought into view.
                    switchToParentFolder(false);

                    if (FileTransferUtils.isCloudEnabled()) {
                        refreshGalleryFromFile();
                        scrollToPosition(0);
                    } else {
                        scrollToSelected();
                    }

                } else if (action.equals("OCR")) {
                    AppUtils.currentAdapter.selectAll();
                    loadFilesAsync(AppUtils.currentAdapter.getSelected());
                } else if (action.equals("ORGANIZE")) {
                    // Organizing needs nothing further here
                }

                // Both the OK path and the other path end by trying to show an interstitial.
                showInterstitialAd();

            } else {
                // A non-OK result may come without data, so the dirty flag is read only when an
                // Intent is present.
                if (data != null) {
                    documentDirty = data.getBooleanExtra("SWRD_DIRTY", false);
                }

                switchToParentFolder(false);

                if (FileTransferUtils.isCloudEnabled()) {
                    refreshGalleryFromFile();
                    scrollToPosition(0);
                } else {
                    scrollToSelected();
                }

                showInterstitialAd();
            }

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }

    }

    /**
     * Unlinks the Drive account. With Play services, a fresh credential with the drive.file scope
     * replaces the old one. Without them, the stored user and tokens are cleared. Both paths
     * remove the remembered account name.
     */
    public void resetDriveAccount() {

        DriveHelper dr = DriveHelper.getInstance();

        if (isGooglePlayAvailable()) {

            // Start over with a fresh credential
            driveCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(DRIVE_SCOPES)).setBackOff(
                    new ExponentialBackOff());

        } else {

            AppUtils.saveSetting("GDriveUser", null);
            AppUtils.saveSetting("GDriveAccessToken", null);
            AppUtils.saveSetting("GDriveRefreshToken", null);

            driveUserName = null;
            currentName = null;
            currentTitle = null;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove("pref_google_account_name");
        // commit() writes synchronously, so the account name is gone before resetAccount runs.
        edit.commit();
        dr.resetAccount();
        driveLinked = false;
        // This field is static, so the flag outlives this activity instance.
        driveAccountReset = true;
    }

    /**
     * Lists the apps that can handle the intent and lets the user pick one. A null or empty
     * filesToReturn returns without any dialog.
     */
    public final void showExportApps(List filesToReturn, Intent intent, String fileType,
                                     boolean shareDoc, String emailTitle, String emailText) {

        if (filesToReturn == null || filesToReturn.size() < 1)
            return;

        Resources r = getResources();

        PackageManager pm = getPackageManager();

        List<ResolveInfo> lstInfo = pm.queryIntentActivities(intent, 0);

        // Offer every app that handles the intent, except this app and the system fallback
        List<OptionItem> shareItemList = new ArrayList<OptionItem>();
        for (ResolveInfo ri : lstInfo) {
            String name = ri.loadLabel(pm).toString();
            Drawable icon = ri.loadIcon(pm);
            String packageName = ri.activityInfo.packageName;
            // This is a prefix match, so every package whose name starts with this app's package
            // is excluded.
            if (packageName.startsWith("com.evvonix.scanwritr") || packageName.equals("com.android.fallback"))
                continue;

            shareItemList.add(new OptionItem(name, icon, packageName));
        }

        if (shareItemList.size() < 1) {
            // The empty-list message depends on the action: ACTION_VIEW means opening a PDF, any
            // other action means sending one.
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                errorDialog = AppUtils.showMessageDialog(this, fileType, R.string.export_no_app_open_pdf_text, false, null);
            } else {
                errorDialog = AppUtils.showMessageDialog(this, fileType, R.string.export_no_app_pdf_text, false, null);
            }

        } else {

            // child is built from shareItemList and keeps the same order.
            OptionItem[] child = (OptionItem[]) shareItemList
                    .toArray(new OptionItem[shareItemList.size()]);
            DialogInterface.OnClickListener l1 = new ShareClickListener(
                    this, emailTitle, filesToReturn, shareDoc, emailText, this,
                    fileType, intent, shareItemList);

            exportDialog = AppUtils.showOptionDialog(this, fileType, child, r, l1, null);
        }
    }

    /**
     * Moving focus to the main layout takes it off the search field. A failure while hiding the
     * keyboard is ignored.
     */
    public void clearFocus(View v) {
        RelativeLayout lfm = (RelativeLayout) findViewById(R.id.mainLinearLayout);
        lfm.requestFocus();

        InputMethodManager imm = null;
        try {

            imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(
                    ((EditText) findViewById(R.id.txtSearch)).getWindowToken(), 0);

        } catch (Exception ex) {
            // Do nothing because this just hides the keyboard
        }

    }

    @Override
    public void d(int requestCode, List perms) {
    }

    /**
     * Copies files on a background task. The grid stays disabled and setDeletingAccount(true)
     * stays set until finishCopy reloads the adapter from the current path.
     */
    public void duplicateFiles(final List files, final Activity activity) {

        try {
            setDeletingAccount(true);

            gridView.setEnabled(false);

            AppUtils.pendingFiles.clear();

            new BackgroundTask() {

                @Override
                public Object doInBackground(Object[] params) {
                    return this.copyFiles((String[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    this.finishCopy((String) result);
                }

                public String copyFiles(String... payload) {

                    // The first exception stops the loop. Items copied before it remain.
                    try {
                        // Copy from the last file to the first
                        for (int i = files.size() - 1; i >= 0; i--) {
                            File file = (File) files.get(i);
                            if (AppUtils.isDocument(file))
                                ScanWritrMain.duplicateDocument(ScanWritrMain.this, file);
                            else
                                ScanWritrMain.duplicateImage(ScanWritrMain.this, file);
                        }
                        // Both paths return "", so finishCopy always runs and enables the grid
                        // again.
                        return "";

                    } catch (Exception ex) {
                        AppUtils.reportException(ScanWritrMain.this.getApplication(),
                                ScanWritrMain.this.getApplicationContext(), ex);
                        ScanWritrMain.setErrorDialog(ScanWritrMain.this, AppUtils.showErrorDialog(activity,
                                R.string.rename, R.string.error_could_not_duplicate, true, null));
                        return "";
                    }
                }

                public void finishCopy(String payload) {

                    try {

                        AppUtils.currentAdapter.reload(ScanWritrMain.this.getApplicationContext(),
                                ScanWritrMain.getGridView(ScanWritrMain.this),
                                ScanWritrMain.getCurrentPath(ScanWritrMain.this));
                        AppUtils.currentAdapter.notifyDataSetChanged();

                        ScanWritrMain.this.setDeletingAccount(false);

                        ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                        ScanWritrMain.this.updateSelectionState();
                        ScanWritrMain.updateActionButtons(ScanWritrMain.this);
                    } catch (Throwable t) {
                        AppUtils.logError(t);
                    }

                }

            }.execute(new String[0]);

        } catch (Exception ex) {
            AppUtils.reportException(getApplication(), getApplicationContext(), ex);
            errorDialog = AppUtils.showErrorDialog(activity, R.string.delete,
                    R.string.error_could_not_duplicate, true, null);
        }
    }

    /**
     * Handles the Drive authorization result, request code 10. Ads are toggled only when the cloud
     * handler accepts the result and it is OK.
     */
    public final void onDriveAuthResult(ActivityResult result) {

        try {
            Intent data = result.getData();

            if (handleCloudActivityResult(10, result.getResultCode(), data)) {

                if (result.getResultCode() == RESULT_OK) {
                    toggleAds();
                }
            }

        } catch (Throwable t) {
            AppUtils.logError(t);
        }

    }

    /**
     * Rewrites selectedFiles after a file or folder moves. In path mode, with fromFile /a/x and
     * toFile /b/y, /a/x/p.jpg becomes /b/y/p.jpg and entries outside /a/x are kept. Otherwise only
     * an entry equal to fromFile is swapped. A new list replaces the static field, so anyone
     * holding the old list does not see the change.
     */
    public void replaceSelectedFile(File fromFile, File toFile, boolean pathMode) {

        // In path mode every selected file below fromFile is moved below toFile
        ArrayList replFiles = new ArrayList<>();
        if (pathMode) {

            for (File sf : (List<File>) selectedFiles) {

                String initialPath = fromFile.getAbsolutePath();
                String newPath = toFile.getAbsolutePath();
                String sourcePath = sf.getAbsolutePath();
                if (sourcePath.startsWith(initialPath)) {

                    sourcePath = sourcePath.substring(initialPath
                            .length());
                    replFiles.add(new File(
                            (newPath + sourcePath)));

                } else {
                    // Keep the file in the selected files
                    replFiles.add(sf);
                }

            }

        } else {

            for (File sf : (List<File>) selectedFiles) {

                if (sf.equals(fromFile))
                    replFiles.add(toFile);

                else
                    replFiles.add(sf);
            }

        }

        // Set the new selected file list
        selectedFiles = replFiles;

    }

    /**
     * Decides whether the launch intent should be acted on. A fresh start with no saved state and
     * any error both answer true.
     */
    public final boolean shouldProcessIntent(Bundle savedInstanceState) {

        try {

            if (savedInstanceState != null) {
                boolean ignoreIntent = savedInstanceState.getBoolean(
                        "ignore_intent", false);

                // When state is restored with ignore_intent set, only GET_CONTENT and PICK are
                // handled again. Every other action is skipped.
                if (ignoreIntent) {

                    Intent intent = getIntent();
                    if (intent == null)
                        return false;

                    // Picking content is always handled
                    if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)
                            || intent.getAction().equals(Intent.ACTION_PICK)) {
                        return true;
                    }

                    // ignoreIntent is always true at this point, so this returns false.
                    return !ignoreIntent;

                }
            }

            return true;

        } catch (Throwable t) {
            AppUtils.logError(t);
            return true;
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The result is set before finish so the caller receives a cancel.
     */
    public void doCancelSelectFile(View v) {

        try {
            setResult(RESULT_CANCELED);

            if (AppUtils.currentAdapter != null) {
                AppUtils.currentAdapter.release();
            }

            finish();

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }

    }

    public void doConfirmSelectFile(View v) {
        try {

            exportPdfAsync();

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }

    }

    public void doDelete(View v) {
        confirmDelete(v, false);
    }

    /**
     * Duplicating needs local files. If any selected item is cloud-only, a download offer is shown
     * instead and nothing is copied.
     */
    public void doDuplicate(View view) {

        try {

            final List files = ((ScanDocument) gridView.getAdapter()).getSelectedItems(true);

            // Files that only exist in the cloud have to be downloaded first
            List<File> downloadList = new ArrayList<File>();
            for (File f : (List<File>) files) {
                if (FileTransferUtils.isCloudOnly(f))
                    downloadList.add(f);
            }

            if (downloadList.size() > 0) {
                showPersistentActionSnackbarRes(R.string.download_files_first, R.string.download,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FileTransferUtils.downloadFiles(appContext, downloadList);
                            }
                        }, true);
                return;
            }

            if (view != null)
                view.setEnabled(false);

            AppUtils.trackEvent("gallery", "copy", null, null);
            Resources r = getResources();

            if (files.size() < 1)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(r.getString(R.string.duplicate));
            String alertMsg = null;
            try {
                File f = (File) files.get(0);

                String name = null;
                if (AppUtils.isDocument(f))
                    name = AppUtils.getDocumentName(f);
                else
                    name = f.getName();

                if (documentMode)
                    alertMsg = getString(files.size() == 1 ? R.string.duplicate_page : R.string.duplicate_pages);
                else
                    alertMsg = String
                            .format(r.getString(files.size() == 1 ? R.string.confirm_duplicate_1_file
                                            : R.string.confirm_duplicate_more_files),
                                    files.size() == 1 ? name : files.size());

                // Just in case something has gone wrong and we still can't
                // get the selected list of image paths
            } catch (Throwable t) {

                alertMsg = r.getString(R.string.confirm_duplicate_one_or_more_files);
                AppUtils.logError(t);

            }

            // This message is plain text, not HTML like the delete dialog, so it is not encoded.
            builder.setMessage(alertMsg);

            final Activity main = (ScanWritrMain) this;
            final View buttonView = (View) view;

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    duplicateFiles(files, main);
                }

            };

            builder.setPositiveButton(r.getString(R.string.yes), listener);
            builder.setNegativeButton(r.getString(R.string.no), null);

            this.confirmDialog = builder.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (buttonView != null)
                        buttonView.setEnabled(true);
                }
            });

        } catch (Exception ex) {
            AppUtils.reportException(getApplication(), getApplicationContext(), ex);
            int dialogId = R.string.duplicate;

            errorDialog = AppUtils.showErrorDialog(this, dialogId, R.string.error_could_not_duplicate,
                    true, null);

            if (view != null)
                view.setEnabled(true);

        }

    }

    /**
     * Processes only the first selected file again. A document with more than one page asks first.
     * Any other page count goes straight to reprocessFile.
     */
    public void doProcessAgain(View view) {

        try {

            ScanDocument scd = (ScanDocument) gridView.getAdapter();

            List<File> files = scd.getSelectedItems(false);
            if (files.size() < 1)
                return;

            final File file = (File) files.get(0);

            DocumentFile pdfReader = new DocumentFile(file.getAbsolutePath());
            pdfReader.load();

            // Documents with several pages ask before processing again
            int pageCount = pdfReader.getPageCount();
            // This local pageCount hides the field of the same name.
            if (pageCount > 1) {
                confirmDialog = AppUtils.showConfirmDialog(this, R.string.crop_and_enhance,
                        R.string.prompt_crop_enhance_again, false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {

                                    ScanWritrMain.reprocessDocument(ScanWritrMain.this, file);

                                } catch (Throwable ex) {
                                    AppUtils.logError(ex);
                                }

                            }
                        }, null);
            } else {
                reprocessFile(file);
            }

        } catch (Throwable ex) {
            AppUtils.logError(ex);
            int dialogId = R.string.crop_and_enhance;
            errorDialog = AppUtils.showErrorDialog(this, dialogId, R.string.error_could_not_reprocess,
                    true, null);
        }

    }

    public void doSearchCopy(View v) {

        addSelectedFilesToClipboard(false);
        resetSearchState(true);

    }

    /**
     * documentNames takes the current selection, and the second bottom bar is hidden after the
     * sheet opens.
     */
    public void doSearchExport(View v) {

        documentNames = AppUtils.currentAdapter.getSelected();
        showShareSheet();
        bottomBar2.setVisibility(View.GONE);

    }

    /**
     * An empty selection shows share instructions instead of the share sheet.
     */
    public void doShare(View view) {
        try {

            if (view != null) {
                view.setEnabled(false);
            }

            ScanDocument scd = (ScanDocument) gridView.getAdapter();
            List<File> files = scd.getSelected();

            if (files.isEmpty()) {

                shareInstructions(view);

            } else {

                final List<File> selected = new ArrayList<File>();
                collectSelectedFiles(selected);

                // Any file that collectSelectedFiles gathers must be downloaded first, so the
                // share sheet is not shown.
                if (selected.size() > 0) {
                    showPersistentActionSnackbarRes(R.string.download_files_first,
                            R.string.download, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    FileTransferUtils.downloadFiles(appContext, selected);
                                }
                            }, true);
                    return;
                }

                showShareSheet();

            }

        } catch (Throwable t) {
            AppUtils.reportException(getApplication(), getApplicationContext(), t);
            int dialogId = R.string.share;
            errorDialog = AppUtils.showErrorDialog(this, dialogId, R.string.error_could_not_share,
                    true, null);

            if (view != null)
                view.setEnabled(true);

        }
    }

    /**
     * Builds one PDF from the files in the export folder and opens the fax screen with request
     * code 9. A null or empty list does nothing.
     */
    public void sendFax(List files) {

        if (files == null || files.size() < 1)
            return;

        String filepath = this.createPdfFile(files, false, AppUtils.exportFolder);

        Intent sendIntent = new Intent(this, DocumentFaxItActivity.class);

        sendIntent.putExtra("FILENAME", filepath);
        // PAGENO is the number of files passed in.
        sendIntent.putExtra("PAGENO", files.size());
        // Fax state is reset before the launch so the new screen starts from a cleared state.
        DocumentFaxState.reset();
        dispatchLauncherResult(sendIntent, 9);

    }

}
