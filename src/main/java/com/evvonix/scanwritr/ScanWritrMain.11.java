package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import compat.ColorCompat;
import document.ExtractJob;
import document.FileTextExtractor;
import app.dropbox.FileTransferUtils;
import app.dropbox.SyncProvider;
import imaging.ImageSlots;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import launch.ResultLauncher;
import com.evvonix.scanwritr.AppState;
import ocr.OcrHelper;
import ocr.OcrListener;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentEnhanceState;
import app.pdfexport.OptionItem;
import app.pdfexport.TraceLogger;
import permissions.PermissionHelper;
import tasks.TaskRunner;

public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.PermissionCallbacks, TaskRunner.Listener {

    public Context appContext;
    public ResultLauncher activityLauncher;
    public ResultLauncher backupLauncher;
    public String currentPath = "";
    public static File currentFolder;
    public String currentName;
    public String imagePath = null;
    public TraceLogger state = new TraceLogger();
    public Bitmap bitmap;
    public boolean columnsReady = false;
    public String searchQuery = "";
    public int pageIndex = 0;
    public int pageCount = 0;
    public boolean adsVisible = false;
    public boolean adsEnabled = false;

    public LinearLayout bottomBar2;
    public ProgressBar progressBar;
    public boolean isActive;
    public boolean isSearching = false;
    public AlertDialog actionMode = null;
    public AlertDialog alertDialog2 = null;
    public AlertDialog activeDialog = null;
    public Dialog errorDialog = null;
    public PopupMenu overflowMenu = null;
    public Dialog loadingDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog instructionsDialog = null;
    public boolean cameraLaunching = false;
    public InterstitialAd interstitialAd = null;
    public static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file"};
    public MenuItem deleteAccountItem = null;
    public Button actionButton;
    public boolean exportFlag = false;
    public PopupWindow popupWindow = null;
    public TextView movingFilesText = null;
    public static ArrayList selectedFiles = new ArrayList<File>(); // All selected docs
    public static ArrayList pendingFiles = new ArrayList<File>(); // Selected docs not yet shared
    public static boolean awaitingEmailChoice = false;
    public boolean documentMode = false;
    public File currentFile = null;
    public File pendingFile;
    public boolean documentDirty = false;
    public boolean dropboxAuthPending = false;
    public static String dropboxFolder = ".dropbox";





    @Override
    public void onResume() {
        try {
            super.onResume();
            this.isActive = true;
            AppState.activityResumed = true;
            int delay = 0;
            if (!dropboxAuthPending) {
                if (AppUtils.needsStartupDelay()) {
                    setProgressVisible(true);
                    delay = 1000;
                } else {
                    dropboxAuthPending = true;
                }
            }
            Handler handler = new Handler();
            handler.postDelayed(new StartupRunnable(this, this), delay);
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("ignore_intent", true);
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }
    @Override
    public void onStart() {
        try {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            isSearching = true;
            setMainBackground(findViewById(R.id.mainLinearLayout), null);
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }



    public final void openIfExists() {
        // If old folder exists: convert files
        if (AppUtils.getOldTwfFolder().exists()) {
            convertOldTwfFiles();
        }
    }

    public final void onImageCropResult(ActivityResult result) {
        try {
            String resultPath = null;
            String folder;
            Intent data = result.getData();
            if (!handleCloudActivityResult(13, result.getResultCode(), data)) {return;}
            if (result.getResultCode()== -1) {
                this.imagePath = data.getStringExtra("IMG_PATH");
                this.state.logMessage("GET_IMAGE_CROP; mImgPath: " + this.imagePath);
                Log.d("ERROR_ABX", "setBitmap4: " +this.imagePath);
                AppUtils.notifyMediaScanner(this.imagePath);
                folder = DocumentEnhanceState.getTargetFolder();
                if (folder != null) {
                    resultPath = AppUtils.buildImagePath(this.imagePath, folder, true);
                } else {
                    resultPath = AppUtils.buildDefaultOutputPath(this.imagePath);
                }
                // Move a pending image next to the new image
                File newImage = new File(resultPath);
                String pendingImage = DocumentStore.getPendingImagePath();
                if (pendingImage != null) {
                    folder = AppUtils.getSiblingFile(newImage, true).getAbsolutePath();
                    AppUtils.moveFile(pendingImage, folder);
                }


                int[] slots = new int[8];
                ImageSlots.fillSlots(newImage, slots, DocumentStore.getSlots(slots));
                DocumentStore.resetSlots();

                // Add image to the open document, or create a new one from it.
                FileTextExtractor f = getSwrdFile();
                if (f != null) {
                    ExtractJob r = new ExtractJob(f);
                    r.prepare();
                    r.commit();
                    this.documentDirty = true;
                    this.pendingFile = newImage;
                    openEditedImage(newImage.getAbsolutePath(), AppUtils.shouldOpenAfterSave());
                    resultPath = null;
                } else {
                    File swrFile = FileTextExtractor.extractToFile(newImage);
                    resultPath = swrFile.getAbsolutePath();
                    newImage.delete();
                    deleteFile(swrFile);
                    if (AppUtils.shouldOpenAfterSave()) {
                        openFileOrConvert(swrFile.getAbsolutePath(), false, true);
                    } else {
                        showFileCreatedSnackbar(swrFile);
                    }
                }

                AppUtils.resultReady = true;
                openFolder(this.searchQuery, resultPath, true, this.pageCount, this.pageIndex);
                showInterstitialAd();
            } else {
                updateSelectionState();
                if (this.documentMode && this.pendingFile != null) {
                    reopenDocument(this.pendingFile.getAbsolutePath());
                }
            }
        } catch(Throwable t) {
            AppUtils.logError(t);
        }

    }


    public final void showSortDialog(final String[] entries, final String[] values, int checkedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.savePref("pref_sort_by", values[which]);
                        dialog.dismiss();
                        refreshGallery(false);
                    }
                }).show();
    }



    public final void setProgressVisible(boolean visible) {
        if (visible) {
            movingFilesText.setVisibility(View.VISIBLE);
            setDeletingAccount(true);
        } else {
            movingFilesText.setVisibility(View.GONE);
            setDeletingAccount(false);
        }
    }

    public boolean isGdriveConnectable() {
        return checkNetwork(true);
    }





    public final String createPdfFile(List<File> selectedFiles, boolean supportVectors, String outputFile) {
        String[] inputFiles = new String[selectedFiles.size()];
        for (int j = 0; j < selectedFiles.size(); j++) {
            inputFiles[j] = AppUtils.getDisplayFile(selectedFiles.get(j), false, true).getAbsolutePath();

        }
        String destination = AppUtils.getOutputPath(outputFile, true);
        PdfCreator.create(inputFiles, destination, this, supportVectors, this);
        return destination;
    }
    public void loadInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.loadAd();
            }

        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }
    public final void refreshAccountState() {
        try {
            if (AppUtils.document == null) {
                return;
            }
            AppUtils.document.updateSelection(DocumentStore.getSelectedFiles());
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void showMenuPopup(View anchor) {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                if (cameraLaunching) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater) this.appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.scanwritrmenu_layout, null);
                popupWindow = new PopupWindow(popupView, -1, -1);
                limitMenuWidth(popupView);
                popupWindow.setBackgroundDrawable(new ColorDrawable(ColorCompat.getColor(this, android.R.color.transparent)));
                popupWindow.setOutsideTouchable(true);
                updateMenuVisibility(popupView);
                showViewUnlessCjk(popupView);

                setMenuClickListeners(popupView);
                Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.slide_top);
                Transition exit = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
                popupWindow.setEnterTransition(transition);
                popupWindow.setExitTransition(exit);
                popupWindow.showAtLocation(anchor, 53, 0, 0);

            }
        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    // Check network state. return true if connected. Else message
    public boolean checkNetwork(boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = (activeNetwork != null && activeNetwork.isConnected());
        if (!connected && showMessage) {
            String message = getString(R.string.no_network);
            showSnackbarShort(message);
        }
        return connected;
    }

    public FileTextExtractor getSwrdFile() {
        if (this.currentFile != null) {
            return new FileTextExtractor(this.currentFile);
        } else {
            return null;
        }
    }

    public final void exportSelected(final boolean isMove) {
        if (selectedFiles.size() == 0) {
            return;
        }
        final File target = new File(AppUtils.getWorkDir(true));
        if (documentMode) {
            for (File f : (ArrayList<File>) selectedFiles) {
                if (f.isDirectory()) {
                    Toast.makeText(appContext, R.string.skip_folders, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            setDeletingAccount(true);
            new BackgroundTask() {
                @Override
                public Object runInBackground(Object[] params) {
                    return loadSelected((Void[]) params);
                }
                @Override
                public void finishTask(Object result) {
                    onSelectedLoaded((File[]) result);
                }
                public File[] loadSelected(Void... units) {
                    return ScanWritrMain.getSelectedFilesOf(ScanWritrMain.this);
                }
                public void onSelectedLoaded(File[] selectedFiles) {
                    setDeletingAccount(false);
                    try {
                        copyOrMoveFiles(target, selectedFiles, isMove, false);
                    } catch(Throwable th) {
                        showSnackbarShort(getString(R.string.error_copy));
                        AppUtils.logError(th);
                    }
                }
            }.execute(new Void[0]);
        } else if (awaitingEmailChoice) {
            setDeletingAccount(true);
            final String path = AppUtils.getWorkDir(true);
            final String folder = currentFolder.getName();
            new BackgroundTask() {
                @Override
                public Object runInBackground(Object[] params) {
                    return createDocument((Void[]) params);
                }
                @Override
                public void finishTask(Object result) {
                    onDocumentCreated((File) result);
                }
                public File createDocument(Void... units) {
                    try {
                        File[] selectedFiles = ScanWritrMain.getSelectedFilesOf(ScanWritrMain.this);
                        return FileTextExtractor.createSwrdFile(new File(path, folder), selectedFiles, true);
                    } catch (Exception e) {
                        return null;
                    }
                }
                public void onDocumentCreated(File swrd) {
                    setDeletingAccount(false);
                    clearPendingFiles();
                    boolean isError = true;
                    if (swrd != null) {
                        isError = false;
                        DocumentStore.refreshAds(false);
                        ScanWritrMain.setCurrentFile(ScanWritrMain.this, swrd);
                        ScanWritrMain.forwardOpenFolder(ScanWritrMain.this, swrd);
                        deleteFile(swrd);
                    }
                    if (isError) {
                        showSnackbarShort(getString(R.string.error_create_swrd));
                    }
                }
            }.execute(new Void[0]);
        } else {
            final File[] selected = collectSelectedFiles();
            if (AppUtils.hasConflict(target, selected, isMove)) {
                String[] strArr = new String[]{getString(R.string.cancel), getString(R.string.keep_both)};
                new AlertDialog.Builder(this).setTitle(R.string.file_conflict).setItems(strArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != 0) {
                            if (which != 1) {
                                return;
                            }
                            copyOrMoveFiles(target, selected, isMove, false);
                            return;
                        }
                        showSnackbarShort(getString(R.string.canceled));
                    }
                }).show();
                return;
            }
            copyOrMoveFiles(target, selected, isMove, false);
        }
    }

    public final void sendEmail(List<File> files, final String zipFileName, String email) {
        AppUtils.logEvent(getApplication(), getApplicationContext(), "P027");
        if (files == null) {
            return;
        } else if (files.size() < 1) {
            Log.d("ScanWritrMain", "sendEmail: empty selection");
            return;
        }
        boolean limitCharacters = true;
        if ((AppUtils.licenseManager.getFlags() & 2) != 0 || (AppUtils.licenseManager.getFlags() & 1) != 0) {
            limitCharacters = false;
        }
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        intent.putExtra("THIS_IS_AN_EMAIL_INTENT", true);
        if (email != null && email.length() > 0) {
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", email);
        }
        String subject = getResources().getString(R.string.export_send_to_email);
        sendPdfWithIntent(files, intent, subject, limitCharacters, zipFileName);
    }

    public void setDeletingAccount(boolean visible) {
        setProgressShown(visible, visible);
    }

    public boolean isWifiConnected() {
        return AppUtils.isWifi(this.appContext);
    }



    public String getDropboxAccount() {
        String token = getSharedPreferences("dropbox", 0).getString("accessToken", null);
        if (token == null) {
            return null;
        }
        return getSharedPreferences("dropbox", 0).getString("userAccount", "");
    }

    public void exportItems(ArrayList idxs) {
        List<File> files = new ArrayList<File>();
        for (int i : (ArrayList<Integer>)idxs) {
            files.add(AppUtils.document.getItemAt(i));
        }
        exportToDocuments(files);
    }

    public final void saveWithDefaultName(final List<File> files) {
        try{
            boolean askName = AppUtils.getBooleanPref("pref_def_doc_name_ask", Boolean.FALSE);
            final String defaultName = AppUtils.getStringPref("pref_def_doc_name", "");

            if (askName) {
                activeDialog = AppUtils.showNameDialog(this, defaultName,
                        new AppUtils.Callback() {
                    @Override
                    public void onNameEntered(String fileName) {
                        try {
                            String name = ScanWritrMain.fileNameOf(ScanWritrMain.this, fileName);
                            ScanWritrMain.forwardExportFiles(ScanWritrMain.this, files, name);
                        }
                        catch(Throwable t) {
                            AppUtils.logError(t);
                        }
                    }
                });
            } else {
                String fileName;
                if(defaultName.length() > 0) {
                    fileName = sanitizeFileName(defaultName);
                } else {
                    fileName = AppUtils.getDefaultName(files.get(0));
                }

                exportFiles(files, fileName);
            }

        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void setProgressShown(boolean visible, final boolean lockLayout) {
        Log.d("ScanWritrMain", "showProgress: " + visible);
        try {
            if (visible) {
                this.cameraLaunching = lockLayout;
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                lockOrientation(1);
            } else {
                this.cameraLaunching = lockLayout;
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(View.GONE);
                }
                removeRequestedOrientation(1);
            }

        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void shareInstructions(View v) {
        if (instructionsDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.export_share);
            dialog.setIcon(R.drawable.share);
            dialog.setMessage(R.string.export_select_documents);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    ScanWritrMain.instructionsDialogOf(ScanWritrMain.this).dismiss();
                }
            });
            instructionsDialog = dialog.show();
        } else {
            instructionsDialog.show();
        }

    }
    public final void chooseFolder(final List<File> files, final List<File> folders) {
        OcrListener l = new OcrListener() {

            @Override
            public void onLoadStart() {
                setDeletingAccount(true);
            }

            @Override
            public void onLoadEnd() {
                setDeletingAccount(false);
            }
            @Override
            public void onLanguagesChosen(String language) {
                ScanWritrMain.processWithLanguage(ScanWritrMain.this, files, folders, language);
            }
        };
        OcrHelper.showLanguageDialog(this, l, null);

    }

    public final String sanitizeFileName(String fileName) {
        try {
            String result = "";
            for (int i = 0; i < fileName.length(); i++) {
                char c = fileName.charAt(i);
                boolean valid = true;
                if (c >= '\u0000' && c <= '\u001f') {
                    valid = false;
                } else if (c == '\"' || c == '*' || c == '/' || c == ':' || c == '<' || c == '\\' || c == '|' || c == '>' || c == '?') {
                    valid = false;
                }
                if (valid) {
                    result = result + c;
                } else {
                    result = result + "_";
                }
            }
            return result;
        } catch (Throwable t) {
            AppUtils.logError(t);
            return "ScanWritrDocument";
        }
    }

    public void exportToDocuments(List<File> files) {
        clearPendingFiles();
        SyncProvider f = FileTransferUtils.getClient();
        navigateToPath(dropboxFolder);
        File[] input = new File[files.size()];
        files.toArray(input);
        String tmpFolder = AppUtils.getExportDir();
        AppUtils.copyFiles(new File(tmpFolder), input, false);
        // Upload files
        List<File> temp = new ArrayList<>();
        AppUtils.prepareExport();
        for (AppUtils.ExportItem f1 : (List<AppUtils.ExportItem>) AppUtils.pendingExports) {
            temp.add(f1.getFile());
        }
        if (temp.size() == 1) {
            FileTransferUtils.uploadFile(appContext, temp.get(0));
        } else {
            FileTransferUtils.uploadFiles(appContext, temp);
        }
        if (f != null) {
            for (AppUtils.ExportItem f1 : (List<AppUtils.ExportItem>) AppUtils.pendingExports) {
                f.enqueue(f1.getThumbnail());
            }
        }

    }
    public final void exportFiles(List<File> files, String fileName) {
        if (files == null) {
            return;
        } else if (files.size() < 1) {
            return;
        }
        Resources res = getResources();
        PackageManager packageManager = getPackageManager();
        List<OptionItem> items = new ArrayList<>();
        String action;
        if (files.size() > 1) {
            action = android.content.Intent.ACTION_SEND_MULTIPLE;
        } else {
            action = android.content.Intent.ACTION_SEND;
        }
        Intent intent = new Intent(action);
        intent.setType("image/jpeg");
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : resInfo) {
            String name = ri.loadLabel(packageManager).toString();
            Drawable icon = ri.loadIcon(packageManager);
            String extra = ri.activityInfo.packageName;
            if (!extra.startsWith("com.evvonix.scanwritr")) {
                items.add(new OptionItem(name, icon, extra));
            }
        }
        if (items.size() < 1) {
            errorDialog = AppUtils.showMessageDialog(this, R.string.export_share, R.string.export_no_app_jpg_text, false, null);
            return;
        } else {
            OptionItem[] itemsA = items.toArray(new OptionItem[items.size()]);
            actionMode = AppUtils.createShareChooser(this, res.getString(R.string.export_share), itemsA, res,
                    new ImageShareClickListener(this, action, files, fileName, items, this), null);
        }
    }

    public void showListDialog(String title, String textTitle, ArrayList texts,
            ArrayList fileNames, ArrayList icons, ArrayList extras) {
        try {

            final ArrayList<String> filePaths = (ArrayList<String>) extras.clone();
            loadingDialog = AppUtils.createListDialog(this, title, textTitle, texts, fileNames, icons,
                    new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String path = filePaths.get((int) id);
                        AppUtils.licenseManager.openWith((Activity) ScanWritrMain.this, path);
                    } catch (Throwable t) {
                        AppUtils.logError(t);
                    }
                }
            });
            loadingDialog.show();

        } catch(Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void startDropboxSync() {
        // Check network ...

        if (checkNetwork(false)) {
            if (AppUtils.isWifi(appContext)) {
                FileTransferUtils.startSync();
            } else if (AppUtils.getBooleanPref("pref_cloud_mobile_data", Boolean.FALSE)) {
               FileTransferUtils.startSync();
            } else {
               FileTransferUtils.requestMobileDataSync();
            }
        }
    }

    public final String nameFromTemplate(String nameTemplate, File fileType) {
        try{
            String fileName = sanitizeFileName(nameTemplate);
            return fileName;
        } catch(Throwable t) {
            AppUtils.logError(t);
            return "ScanWritrDocument";
        }
    }
    public void shareItems(ArrayList idxs) {
        List<File> files = new ArrayList<File>();
        for (int i : (ArrayList<Integer>)idxs) {
            files.add(AppUtils.document.getItemAt(i));
        }
        moveSelectionToGDrive(files);
    }



}
