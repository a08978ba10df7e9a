package com.evvonix.scanwritr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import app.pdfexport.BackgroundTask;
import app.pdfexport.ProgressDialogFragment;
import app.pdfexport.TraceLogger;
import app.dropbox.FileTransferUtils;
import app.dropbox.SyncProvider;
import docs.FileTextExtractor;
import docs.PdfTextIndexer;
import ocr.OcrHelper;
import pages.PageTextReader;
import permissions.PermissionHelper;
import session.AppSession;
import session.SessionInfo;
import session.SyncDialog;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.PermissionCallbacks, SyncDialog.SyncDialogListener {
    public static File currentFolder;
    public static String gdriveFolderName = ".gdrive";
    public static boolean driveLinked = false;
    public static ArrayList selectedFiles = new ArrayList<>();
    public static ArrayList clipboardFiles = new ArrayList<>();
    public static boolean cloudSyncEnabled = false;
    public static boolean awaitingEmailChoice = false;
    public Snackbar snackbar;
    public boolean isPaused;
    public String pendingPath;
    public d.b_2 pickLauncher;
    public Context context;
    public AbxViewFlipper viewFlipper;
    public LinearLayout mainLayout;
    public LinearLayout bottomBar2;
    public Button selectButton;
    public AbxDraggableGridView gridView;
    public d.b_2 scanLauncher;
    public AbxDragView dragView;
    public androidx.appcompat.app.b_2 drawerToggle;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public FloatingActionButton addFab;
    public String currentPath = "";
    public TraceLogger traceLogger = new TraceLogger();
    public String searchQuery = "";
    public Integer pageIndex = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public boolean initialized = false;
    public boolean adsEnabled = false;
    public boolean isBusy2 = false;
    public AlertDialog infoDialog = null;
    public AlertDialog renameDialog = null;
    public AlertDialog moveDialog = null;
    public AlertDialog deleteDialog = null;
    public AlertDialog confirmDialog = null;
    public boolean cameraStarting = false;
    public Object cameraLock = new Object();
    public AdView adView = null;
    public RelativeLayout adContainer = null;
    public LinearLayout bottomBar = null;
    public LinearLayout adContainer3 = null;
    public Button cloudTrialButton = null;
    public PopupWindow popupWindow = null;
    public MenuItem menuItem = null;
    public boolean searchOpen = false;
    public TextView titleView = null;
    public boolean documentOpen = false;
    public File currentFile = null;
    public boolean documentModified = false;


    @SuppressLint("SetTextI18n")
    public final void refreshHeaderViews() {
        if (adContainer!=null) {
            adContainer.setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        }

        if (bottomBar!=null) {
            // The bottom bar shows only when ads are on and isBusy2 is off, while adContainer3
            // shows only when isBusy2 is on.
            bottomBar.setVisibility(adsEnabled && !isBusy2 ? View.VISIBLE : View.GONE);
        }

        if (isBusy2) {
            if (cloudTrialButton!=null) {
                SessionInfo session = AppSession.current;
                if (session!=null) {
                    String template = session.getTemplate();
                    String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(AppSession.current.getStartDate());
                    // #DATE# in the session template is replaced with the session start date in
                    // the locale's short format.
                    cloudTrialButton.setText(AppUtils.toDisplayText(template.replace("#DATE#", dateString)));
                }
            }

            if (adContainer3!=null) {
                adContainer3.setVisibility(View.VISIBLE);
            }

        } else {
            if (adContainer3!=null) {
                adContainer3.setVisibility(View.GONE);
            }
        }
    }

    public final void showOptionalMenuItem() {
        if (AppUtils.hasFullAccess()) {
            if (searchMenuItem!=null) {
                searchMenuItem.setVisible(true);
            }
        }
    }

    public void resetSearchState(boolean resetSearchQuery) {
        searchQuery = "";
        addFab.show();
        hideKeyboard();
        // Passing false clears the text without submitting it as a query.
        searchView.setQuery("", false);
        if (resetSearchQuery) {
            // Only a full reset reloads the current path and hides the second bottom bar.
            navigateToPath(currentPath);
            bottomBar2.setVisibility(View.GONE);
        }
    }

    public final void handleBackPressed2() {
        try {
            // Back first cancels file selection, then closes an open popup, and only then asks
            // whether to quit.
            if (SelectionState.isSelectingFile()) {
                doCancelSelectFile(null);
                return;
            }

            if (popupWindow!=null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }

            final Activity self = this;
            deleteDialog = AppUtils.createConfirmDialog(this, R.string.quit_title, R.string.quit_prompt, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Scan mode is set before finishing, and a failure in recordExit is
                        // swallowed so the activity still finishes.
                        ScanWritrMain.setScanMode(ScanWritrMain.this, true);
                        try {
                            AppUtils.recordExit(true, 0);
                        } catch (Throwable ignored) {}
                        self.finish();
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            }, null, R.string.yes, R.string.no);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void setButtonEnabled(View v, boolean state) {
        try {
            // This needs a left compound drawable. Without one, the tint step throws and is
            // logged, but the enabled state has already changed.
            Button button = ((Button) v);
            button.setEnabled(state);
            @ColorInt
            int disabledColor = ContextCompat.getColor(this, R.color.disabledButtonForegroundColor);
            Drawable d0 = DrawableCompat.wrap(button.getCompoundDrawables()[0]);
            if (state) {
                button.setTextColor(Color.BLACK);
                // mutate() keeps the tint from spreading to other views that share the same
                // drawable state.
                DrawableCompat.setTint(d0.mutate(), Color.BLACK);
            } else {
                button.setTextColor(disabledColor);
                DrawableCompat.setTint(d0.mutate(), disabledColor);
            }
            button.setCompoundDrawables(d0, null, null, null);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public void clearPendingFiles() {
        dismissSnackBar();
        // Selected files are deleted from disk only when both flags are set. Otherwise they are
        // merely forgotten.
        if (awaitingEmailChoice && cloudSyncEnabled) {
            for (Object selectedFile : selectedFiles) {
                File file = (File) selectedFile;
                file.delete();
            }
        }
        selectedFiles.clear();
        cloudSyncEnabled = false;
        if (currentFolder!=null) {
            // The work folder of currentFolder is kept while that same folder is the open
            // document.
            if (!currentFolder.equals(currentFile)) {
                FileTextExtractor extractor = new FileTextExtractor(currentFolder);
                AppUtils.deleteRecursive(extractor.getOutputFile());
            }
            currentFolder = null;
        }
        awaitingEmailChoice = false;
    }

    public final String[] getFavoriteEmails() {
        try {
            String email1 = AppUtils.getPrefString("pref_fav_email_1", "").trim();
            String email2 = AppUtils.getPrefString("pref_fav_email_2", "").trim();
            String email3 = AppUtils.getPrefString("pref_fav_email_3", "").trim();
            int count = 0;
            if (email1.length()>0) {
                count++;
            }
            if (email2.length()>0) {
                count++;
            }
            if (email3.length()>0) {
                count++;
            }
            // Counting first sizes the array with no null gaps. With the first email blank and
            // "x", "y" in the others, the result is ["x","y"].
            String[] emails = new String[count];
            int index = 0;
            if (email1.length()>0) {
                emails[index++] = email1;
            }
            if (email2.length()>0) {
                emails[index++] = email2;
            }
            if (email3.length()>0) {
                // This is the last possible slot, so the index does not need to advance.
                emails[index] = email3;
            }
            return emails;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return new String[0];
        }
    }

    public void moveSelectionToGDrive(List files) {
        clearPendingFiles();
        SyncProvider provider = FileTransferUtils.getProvider();
        // Navigating first makes the cloud folder the current folder, and copyFiles below copies
        // into whatever getCurrentFolderPath returns. Reordering these steps would copy into the
        // wrong folder.
        navigateToPath(gdriveFolderName);
        if (!isCloudConfigured()) {
            showMessage("Cloud account is not configured!");
            return;
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        AppUtils.copyFiles(new File(AppUtils.getCurrentFolderPath()), fileArray, false);
        List copiedFiles = new ArrayList<>();
        // copyResults is read from a shared static list that the copyFiles call just filled, so
        // nothing may run another copy in between.
        for (AppUtils.CopyResult result : (List<AppUtils.CopyResult>) AppUtils.copyResults) {
            Log.d("ScanWritrMain", "moveSelectionToGDrive: " + result.getTarget().getAbsolutePath());
            copiedFiles.add(result.getTarget());
        }
        // One file goes through the single-file upload and anything else through the batch upload,
        // including an empty result.
        if (copiedFiles.size()==1) {
            FileTransferUtils.uploadFile(context, (File) copiedFiles.get(0));
        } else {
            FileTransferUtils.uploadFiles(context, copiedFiles);
        }
        if (provider!=null) {
            // Sources are removed from the provider only after the uploads have been started, and
            // only when a provider existed before navigation.
            for (AppUtils.CopyResult result : (List<AppUtils.CopyResult>) AppUtils.copyResults) {
                provider.removeItem(result.getSource());
            }
        }
    }

    public final void setAdsEnabled(boolean enabled) {
        try {
            adsEnabled = enabled;
            // Views update right away, so the ad state shown always follows the flag.
            refreshHeaderViews();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void startCropActivity(String imagePath, int rotation, int width, int height, boolean doLoad, boolean keepImagePath, String twfFile) {
        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(this, DocumentCropActivity.class);
        intent.putExtra("IMG_PATH", imagePath);
        intent.putExtra("IMG_ROTATE", rotation);
        intent.putExtra("IMG_W", width);
        intent.putExtra("IMG_H", height);
        intent.putExtra("IMG_DO_LOAD", doLoad);
        // A null file becomes "" so the extra is always present as a string.
        if (twfFile!=null) {
            intent.putExtra("TWF_FILE", twfFile);
        } else {
            intent.putExtra("TWF_FILE", "");
        }
        // The request code 4 identifies the crop result. The temp image path is recorded after the
        // launch and cleared unless keepImagePath is set.
        launchForResult(intent, 4);
        if (keepImagePath) {
            SelectionState.setTempImagePath(imagePath);
            return;
        }
        SelectionState.setTempImagePath(null);
    }

    public final String getFileProviderAuthority() {
        // This gives "<package name>.provider", which must match the FileProvider authority
        // declared for the app.
        return context.getApplicationContext().getPackageName() + ".provider";
    }

    public void addFromCamera() {
        try {
            if (isCloudConfigured()) {
                // The lock and flag make repeated taps return early instead of starting a second
                // camera launch.
                synchronized (cameraLock) {
                    if (cameraStarting) {
                        return;
                    }
                    cameraStarting = true;
                }
                AppUtils.trackEvent("gallery", "add new from camera", null, null);
                showBusyMessage(getString(R.string.loading_camera));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on a worker thread, so the UI stays free to show the
                            // busy message. An interrupt only cuts the wait short, and the camera
                            // still launches.
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ScanWritrMain.launchCamera(ScanWritrMain.this);
                    }
                }).start();
                return;
            }
            showMessage(getString(R.string.cloud_not_configured));
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void applyViewBackground(View view, BitmapDrawable drawable) {
        setViewBackground(view, drawable);
    }

    public final void startFileChooser(String action, String mimeType, String chooserTitle, int requestCode) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("com.evvonix.scanwritr.package.name", App.getContext().getPackageName());
        launchForResult(Intent.createChooser(intent, chooserTitle), requestCode);
    }

    public final void refreshGrid() {
        AppUtils.gridAdapter.clearItems();
        // Items are cleared before the data set is invalidated, so the grid redraws empty until it
        // is reloaded.
        AppUtils.gridAdapter.notifyDataSetInvalidated();
    }

    public String getGoogleAccountName() {
        return getPreferences(MODE_PRIVATE).getString("pref_google_account_name", null);
    }

    public void createNewFolder() {
        try {
            if (!isCloudConfigured()) {
                showMessage(getString(R.string.cloud_not_configured));
                return;
            }
            String folderPath = AppUtils.getUniqueFolderPath(getString(R.string.untitled_new_folder), false);
            String defaultName = new File(folderPath).getName();
            AppUtils.showInputDialog(this, getString(R.string.new_folder_name), defaultName, 50, new AppUtils.InputListener() {
                @Override
                public void onInput(String name) {
                    try {
                        // Existence is checked on the raw name, before sanitizing, so the
                        // sanitized folder name can differ from the one checked.
                        if (new File(AppUtils.getCurrentFolderPath(), name).exists()) {
                            Toast.makeText(ScanWritrMain.this.context, R.string.folder_exists, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String folderName = AppUtils.sanitizeFileName(name);
                        // A name that sanitizes to nothing is dropped silently.
                        if (folderName.isEmpty()) {
                            return;
                        }
                        File folder = AppUtils.createFolder(folderName);
                        OcrIndexService.indexFolder(ScanWritrMain.this.context, folder.getAbsolutePath());
                        ScanWritrMain.this.navigateToPath(AppUtils.getCurrentRelativePath() + File.separator + folderName);
                    } catch (Exception e) {
                        AppUtils.reportError(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), e);
                    }
                }
            }, null, null);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void setViewBackground(View view, BitmapDrawable drawable) {
        view.setBackground(drawable);
    }

    public final void startEnhanceActivity(String imagePath) {
        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(this, DocumentEnhanceActivity.class);
        intent.putExtra("IMG_PATH", imagePath);
        // Request code 13 identifies the enhance result.
        launchForResult(intent, 13);
    }

    public final void leaveDocument(final String path) {
        if (!documentOpen) {
            navigateToPath(path);
            return;
        }
        if (!documentModified) {
            try {
                cleanUpDocument(currentFile, false);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            navigateToPath(path);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An edit session with no pages is offered as a delete rather than a save.
        if (AppUtils.getEditSession().getPages().size()>0) {
            builder.setTitle(R.string.save_document_title);
            builder.setMessage(R.string.save_document_message);
        } else {
            builder.setTitle(R.string.delete_document);
            builder.setMessage(R.string.delete_document_message);
        }
        // The dialog cannot be dismissed, so one of the three buttons always decides what happens.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.getEditSession().save();
                ScanWritrMain main = ScanWritrMain.this;
                ScanWritrMain.finishDocument(main, ScanWritrMain.getOpenDocument(main), false);
                ScanWritrMain.this.navigateToPath(path);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanWritrMain main = ScanWritrMain.this;
                ScanWritrMain.finishDocument(main, ScanWritrMain.getOpenDocument(main), true);
                ScanWritrMain.this.navigateToPath(path);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reopens the current folder instead of following the requested path.
                ScanWritrMain.openFolder(ScanWritrMain.this, AppUtils.getCurrentRelativePath());
            }
        });
        builder.show();
    }

    public final String exportPageAsJpeg(File page, int pageIndex, int pageCount, String baseName) {
        return exportPageAsJpeg(page, pageIndex, pageCount, true, baseName);
    }

    public void addFromGallery() {
        if (!isCloudConfigured()) {
            showMessage(getString(R.string.cloud_not_configured));
            return;
        }
        AppUtils.recordEvent(getApplication(), getApplicationContext(), "P005");
        AppUtils.trackEvent("gallery", "add new from gallery", null, null);
        startFileChooser(Intent.ACTION_GET_CONTENT, "*/*", getString(R.string.select_source), 2);
    }

    public final void collectFilesInBackground(final List files) {
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return collectInBackground((Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                onFilesCollected((List) result);
            }

            @Override
            public void onPreExecute() {
                ScanWritrMain.this.setProgressVisible(true);
            }

            public List collectInBackground(Void... params) {
                ArrayList collected = new ArrayList<>();
                try {
                    for (File file : (List<File>) files) {
                        // Cloud files are skipped. If an error occurs, the files collected so far
                        // are still returned.
                        if (!FileTransferUtils.isCloudFile(file)) {
                            collected.addAll(AppUtils.collectFiles(file));
                        }
                    }
                    return collected;
                } catch (Exception e) {
                    AppUtils.logError(e);
                    return collected;
                }
            }

            public void onFilesCollected(List collected) {
                ScanWritrMain.this.setProgressVisible(false);
                ScanWritrMain.processCollectedFiles(ScanWritrMain.this, collected, files);
            }
        }.execute(new Void[0]);
    }

    public final void cleanUpDocument(File document, boolean discardChanges) {
        File workFolder = new FileTextExtractor(document).getOutputFile();
        if (discardChanges) {
            // Each file with a backup is restored from it and the backup is then removed. Files
            // without a backup are left as they are.
            for (File file : AppUtils.safeList(workFolder.listFiles())) {
                if (AppUtils.hasBackup(file)) {
                    AppUtils.restoreFromBackup(file, true);
                    AppUtils.deleteBackup(file, true);
                }
            }
            // Discarding changes on the folder in currentFolder also turns cloud sync off for it.
            if (document.equals(currentFolder)) {
                cloudSyncEnabled = false;
            }
        } else {
            // Keeping changes removes the clipboard files from disk and from transfer tracking.
            for (Object clipboardFile : clipboardFiles) {
                File file = (File) clipboardFile;
                AppUtils.deleteFile(file);
                FileTransferUtils.forgetFile(file);
            }
        }
        // Other documents lose their whole work folder. For currentFolder, only files not in
        // selectedFiles are deleted, so the pending selection survives.
        if (!document.equals(currentFolder)) {
            Log.d("ScanWritrMain", "switchToParentFolder: deleting " + workFolder.getAbsolutePath());
            // Move the working folder aside, then delete it
            File renamedFolder = new File(workFolder.getParent(), workFolder.getName() + "-delete");
            workFolder.renameTo(renamedFolder);
            AppUtils.deleteRecursive(renamedFolder);
        } else {
            for (File file : AppUtils.safeList(workFolder.listFiles())) {
                if (!selectedFiles.contains(file)) {
                    Log.d("ScanWritrMain", "switchToParentFolder: deleting " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
        refreshFolder(document);
        AppUtils.gridAdapter.refreshItem(document.getAbsolutePath());
    }

    public final String exportPageAsJpeg(File page, int pageIndex, int pageCount, boolean withProgress, String baseName) {
        try {
            // Bit 2 of the settings flags turns the watermark off
            boolean addWatermark = (AppUtils.settings.getFlags() & 2)==0;
            // A base name of one character or less is ignored and the document's own name is used
            // instead; "A" falls back, "AB" is kept.
            String exportName = baseName.length()>1 ? buildExportBaseName(baseName, page) : buildExportBaseName(AppUtils.getDocumentName(page), page);
            int pageNumber = pageIndex + 1;
            // The file name carries a 1-based page number, so pageIndex 0 of a 3-page export
            // becomes "<name>_1.jpg".
            String targetPath = AppUtils.getExportPath(exportName + "_" + pageNumber + ".jpg", true);
            if (addWatermark) {
                String progressText = getResources().getString(R.string.export_preparing_jpeg);
                // The first page opens the dialog with maximum pageCount, and later pages report
                // pageIndex as progress. Page 2 of 3 shows text "2" of "3" but a bar value of 1,
                // so the bar trails the text by one page.
                if (pageIndex==0 && withProgress) {
                    showProgressDialog(getResources().getString(R.string.export_preparing_jpegs),
                            progressText.replace("#PAGE#", "" + pageNumber).replace("#PAGES#", "" + pageCount), 0, pageCount);
                } else if (withProgress) {
                    updateProgressDialog(progressText.replace("#PAGE#", "" + pageNumber).replace("#PAGES#", "" + pageCount), pageIndex);
                }
                String imagePath = AppUtils.getPageImage(page, false, true).getAbsolutePath();
                AbxNativeCPPWrapper.addWatermark(imagePath, AppUtils.getWatermark(this), targetPath, AppUtils.getWatermarkOptions());
                // If the native watermark call leaves no output file, the plain page image is
                // copied so the export still exists, without a watermark.
                if (!new File(targetPath).exists()) {
                    AppUtils.copyFile(imagePath, targetPath);
                }
                return targetPath;
            }
            AppUtils.copyFile(AppUtils.getPageImage(page, false, true).getAbsolutePath(), targetPath);
            return targetPath;
        } catch (Throwable e) {
            AppUtils.logError(e);
            // Any failure returns an empty string rather than a path, so callers must treat "" as
            // no file written.
            return "";
        }
    }

    public final void disableButtonsIn(View v) {
        if (v instanceof ViewGroup) {
            // Recursion stops at buttons and descends into every other ViewGroup child. Views that
            // are not groups are ignored.
            for (int i=0; i<((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child instanceof Button) {
                    fitButtonText((Button) child);
                } else {
                    disableButtonsIn(child);
                }
            }
        }
    }

    public final void runOcr(final List pages, final List documents, final String ocrLanguage) {
        // An empty page list returns before the tokens or the dialog are created.
        if (pages.size()==0) {
            return;
        }
        final String userToken;
        final String passToken;
        try {
            // Both tokens are built on the calling thread before any dialog appears. If either one
            // fails, OCR is abandoned silently, apart from the log.
            userToken = AbxNativeCPPWrapper.getU(AppUtils.getStoredString("evvonix_username", ""));
            passToken = AbxNativeCPPWrapper.getP(App.getDeviceId(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            AppUtils.logError(e);
            return;
        }
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
        final String progressText = getString(R.string.ocr_scan_progress).replace("#PAGES#", "" + pages.size());
        progressDialog.setTitle(getString(R.string.ocr_scan_file));
        progressDialog.setMessage(progressText.replace("#PAGE#", "0"));
        BackgroundTask task = new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return recognizePages((Void[]) params);
            }

            @Override
            public void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                onOcrFinished((Boolean) result);
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                onOcrProgress((Integer[]) values);
            }

            public Boolean recognizePages(Void... params) {
                int done = 0;
                for (File page : (List<File>) pages) {
                    try {
                        PageTextReader reader = new PageTextReader(page.getAbsolutePath());
                        reader.load();
                        String imagePath = reader.getImagePath();
                        if (isCancelled()) {
                            return Boolean.FALSE;
                        }
                        // The count rises before recognition starts, so the dialog names the page
                        // now being read. A cancel is only noticed between pages.
                        done++;
                        publishProgress(new Integer[]{done});
                        AppUtils.saveOcrText(page, OcrHelper.recognize(new File(imagePath), ocrLanguage, userToken, passToken));
                    } catch (Exception e) {
                        AppUtils.logError(e);
                        // One failing page stops the whole run and returns FALSE. The later pages
                        // and the document indexing are skipped, and the error dialog is shown.
                        return Boolean.FALSE;
                    }
                }
                // -1 switches the dialog to the saving message
                publishProgress(new Integer[]{-1});
                for (File document : (List<File>) documents) {
                    // Document folders get their text indexed and the extractor's output folder
                    // removed. Every other entry only marks the index as changed.
                    if (AppUtils.isDocumentFolder(document)) {
                        FileTextExtractor extractor = new FileTextExtractor(document);
                        new PdfTextIndexer(extractor).run();
                        AppUtils.deleteRecursive(extractor.getOutputFile());
                        continue;
                    }
                    ScanWritrMain.markIndexChanged(ScanWritrMain.this, true);
                }
                return Boolean.TRUE;
            }

            public void onOcrFinished(Boolean success) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                    if (success) {
                        // Only the first document decides whether results are uploaded, so the
                        // list must not be empty here. Cloud documents are uploaded and the grid
                        // is not refreshed.
                        if (FileTransferUtils.isInCloudFolder((File) documents.get(0))) {
                            if (documents.size()>1) {
                                FileTransferUtils.uploadFiles(ScanWritrMain.this.context, documents);
                                return;
                            }
                            FileTransferUtils.uploadFile(ScanWritrMain.this.context, (File) documents.get(0));
                            return;
                        }
                        for (File document : (List<File>) documents) {
                            AppUtils.gridAdapter.refreshItem(document.getAbsolutePath());
                        }
                        ScanWritrMain.this.reloadGallery(false);
                        return;
                    }
                    OcrHelper.showError(ScanWritrMain.this);
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            public void onOcrProgress(Integer... values) {
                int progress = values[0];
                try {
                    ProgressDialogFragment dialog = ProgressDialogFragment.getInstance();
                    // Negative values are the signal sent after all pages are done. Any value of
                    // zero or more is a page count.
                    if (progress>=0) {
                        dialog.setMessage(progressText.replace("#PAGE#", "" + progress));
                        return;
                    }
                    dialog.setMessage(ScanWritrMain.this.getString(R.string.saving_files));
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
        };
        progressDialog.setTask(task);
        progressDialog.show(getSupportFragmentManager(), "AbxProgressDialog");
        // executeParallel lets OCR run alongside other background tasks instead of queuing behind
        // them.
        task.executeParallel(new Void[0]);
    }

    public enum ShareAction {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT
    }

}
