package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import callbacks.ResultCallbacks;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import app.pdfexport.AdManager;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentEnhanceState;
import app.pdfexport.TempFileCleaner;
import app.pdfexport.TraceLogger;
import document.ActiveDocument;
import document.FileTextExtractor;
import sync.SyncService;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScanWritrMain extends AppCompatActivity
        implements ResultCallbacks.ResultListener, SyncService.SyncListener
{
    /**
     * Clipboard state is static, so it outlives any single activity instance.
     * clipboardSourceFolder is set only when copying from document mode.
     */
    public static File clipboardSourceFolder;
    public static ArrayList selectedFiles = new ArrayList<>();
    public static List fileList = new ArrayList<>();
    public static boolean clipboardIsCut = false;
    public static boolean clipboardFromDocument = false;
    public static Object flipperLock = new Object();
    public String gdriveRefreshToken;
    public Context appContext;
    public AbxViewFlipper cloudStatusFlipper;
    public LinearLayout menuLayout;
    public d.b_2 resultLauncher;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public d.b_2 importLauncher;
    public Bitmap previewBitmap;
    public d.b_2 settingsLauncher;
    public int selectedCount;
    public AbxDragView dragView;
    public ActionBarDrawerToggle drawerToggle;
    public ActionBar actionBar;
    public MenuItem searchMenuItem;
    public String imagePath = null;
    public TraceLogger state = new TraceLogger();
    public boolean busy = false;
    public Integer currentPage = 0;
    public int savedPosition = 0;
    public int savedOffset = 0;
    public boolean adsVisible = false;
    public boolean refreshPending = false;
    public boolean reloadPending = false;
    /**
     * -1 means no request is pending. handleActivityResult resets it.
     */
    public int pendingRequestCode = -1;
    public AlertDialog alertDialog = null;
    public AlertDialog confirmDialog = null;
    public Dialog currentDialog = null;
    public boolean activityResultPending = false;
    public AdView adView = null;
    public AdLayout adLayout = null;
    public LinearLayout adContainer2 = null;
    public LinearLayout bannerLayout = null;
    public LinearLayout footerLayout = null;
    public MenuItem cloudMenuItem = null;
    public PopupWindow menuPopup = null;
    public MenuItem refreshMenuItem = null;
    public boolean menuShown = false;
    //handling to display placeholder if the gallery is empty
    public TextView emptyView = null;
    public Toolbar toolbar = null;
    public TextView titleView = null;
    public boolean documentMode = false;
    public File documentFolder = null;
    public boolean documentModified = false;
    /**
     * 0 is the only index at which the empty placeholder can show, and 1 shows cloud progress.
     */
    public int cloudStatusIndex = 0;

    /**
     * An empty resolved path shows a long toast. Any exception is logged and shows a short toast
     * instead.
     */
    public void openDocumentFromIntent(Intent intent) {
        try {
            imagePath = AppUtils.getIntentFilePath(this, intent);
            if (!imagePath.equals("")) {
                navigateToPath(imagePath);
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            state.logMessage("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_file_open), Toast.LENGTH_SHORT).show();
        }
    }

    /** Open an exported SWRD file in document mode. */
    public void openSwrdFile(final String openPath, final boolean readOnly, final boolean forceEdit)
    {
        setDeletingAccount(true);
        gridView.setVisibility(View.INVISIBLE);

        DocumentStore.setScanDirectory(new File(openPath));
        new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] args)
            { return extractSwrd((String[])args); }

            @Override
            public void onPostExecute(Object result)
            { onExtracted((FileTextExtractor)result); }

            public FileTextExtractor extractSwrd(String... params) {
                FileTextExtractor ext;
                File outputDir;
                try {
                    final String path = params[0];
                    ScanWritrMain.setPendingFolder(ScanWritrMain.this, new File(path));
                    // A missing file returns null, which takes the failure branch in onExtracted.
                    if (!ScanWritrMain.getCurrentFile(ScanWritrMain.this).exists()) { return null; }
                    ScanWritrMain.setDocumentDirty(ScanWritrMain.this, false); //leaving document

                    ext = new FileTextExtractor(ScanWritrMain.getCurrentFile(ScanWritrMain.this));
                    ext.setReadOnly(readOnly);
                    outputDir = ext.getOutputFile();
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                    return null;
                }
                // A null output directory counts as a failed extraction, just like an exception.
                if (outputDir == null) { return null; }

                return ext;
            }

            public void onExtracted(FileTextExtractor ext) {
                // Loading state is cleared first, in both the success and the failure branch.
                ScanWritrMain.this.setDeletingAccount(false);
                if (ext != null) {
                    File sourceFile = ext.getSourceFile();
                    try {
                        //load as swrd
                        ScanWritrMain.setMovingFiles(ScanWritrMain.this, true);
                        ScanWritrMain.setPendingFile(ScanWritrMain.this, null);
                        String currentDocPath = AppUtils.getSwrdDisplayName(sourceFile, true);
                        ScanWritrMain.setCloudFolder(ScanWritrMain.this, AppUtils.getFileDisplayName(new File(openPath)));
                        AppUtils.setCurrentDocumentPath(currentDocPath);
                        FileTransferUtils.resetTransfers(null);
                        AppUtils.currentDocument.loadInto(ScanWritrMain.this.getApplicationContext(),
                                ScanWritrMain.getGridView(ScanWritrMain.this),
                                ScanWritrMain.getSearchQuery(ScanWritrMain.this));
                        final List files = ext.getExtractedFiles();

                        Log.d("ScanWritrMain", "onPostExecute: files " + files.size());
                        ScanWritrMain.this.dismissSnackBar();
                        //need to finish loading document before we can use the data immediately
                        if (files.size() > 0) {
                            ScanWritrMain.setImportBlocked(ScanWritrMain.this, true);
                            // Only the name of the first extracted file is used, resolved against
                            // the open directory, so that file must sit there under the same name.
                            final File path2 = new File(AppUtils.getOpenDirectory(), ((File) files.get(0)).getName());
                            Log.d("ScanWritrMain", "onPostExecute: opening " + path2.getAbsolutePath());
                            ScanWritrMain.this.startDocumentEdit(path2.getAbsolutePath(), forceEdit);
                        } else {
                            AppUtils.currentDocument.notifyDataSetChanged();
                            ScanWritrMain.this.updateGallery(false);
                        }

                        //delete output file if it was a temp file
                        if (ext.hasTempFile()) {
                            File tmpFile = ext.getTempFile();
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                } else {
                    // Undoes the flags set for this open, shows an error and brings the grid back.
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showSnackbarLong(main.getString(R.string.error_extract_swrd));
                    ScanWritrMain.setImportBlocked(ScanWritrMain.this, false);
                    ScanWritrMain.setMovingFiles(ScanWritrMain.this, false);
                    ScanWritrMain.setPendingFolder(ScanWritrMain.this, null);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setVisibility(View.VISIBLE);
                    ScanWritrMain.this.updateGallery(false);
                }
            }

        }.execute(new String[]{openPath});
    }

    /** Enable or disable the items of the selection menu according to the current selection. */
    public final void updateMenuVisibility(View layout) {
        // The cloud flags start true only when something is selected, then each file can clear
        // them: a transferring file clears both, a cloud-only file clears upload, and a local file
        // clears download. For example, one local file plus one cloud-only file leaves both false.
        // Folders are skipped here but disable both cloud items below.
        selectedCount = 0;
        boolean hasClipboard = selectedFiles.size() > 0;
        boolean isConfigured = FileTransferUtils.isCloudLinked();
        // true while every selected file can be uploaded / downloaded
        boolean allCanUpload;
        boolean allCanDownload;
        boolean anySelectedFolder;
        ScanDocument doc = AppUtils.currentDocument;
        if (doc != null) {
            int num = doc.getFiles().size();
            selectedCount = num;
            allCanUpload = (num > 0);
            allCanDownload = (num > 0);
            anySelectedFolder = false;
            for (int i = 0; i < selectedCount; i++) {
                File file = (File) AppUtils.currentDocument.getFiles().get(i);
                if (file.isDirectory()) {
                    anySelectedFolder = true;
                }
                else {
                    FileTransferUtils.refreshFileStatus(file);
                    if (FileTransferUtils.isTransferring(file)) {
                        allCanDownload = false;
                        allCanUpload = false;
                    } else if (FileTransferUtils.isCloudOnlyFile(file)) {
                        allCanUpload = false;
                    } else {
                        allCanDownload = false;
                    }
                }
            }
        } else {
            allCanDownload = false;
            allCanUpload = false;
            anySelectedFolder = false;
        }
        boolean hasSelection = (selectedCount > 0);

        setButtonEnabled(layout.findViewById(R.id.menu_add_new_folder), !documentMode);
        setButtonEnabled(layout.findViewById(R.id.menu_copy), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_cut), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_sort_by), !documentMode);
        setButtonEnabled(layout.findViewById(R.id.menu_share), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_email), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_fax), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_print), hasSelection);
        setButtonEnabled(layout.findViewById(R.id.menu_paste), hasClipboard);
        setButtonEnabled(layout.findViewById(R.id.menu_duplicate), hasSelection);
        // Rename needs exactly one selected item and is never offered in document mode.
        setButtonEnabled(layout.findViewById(R.id.menu_rename), hasSelection && !documentMode && selectedCount == 1);
        setButtonEnabled(layout.findViewById(R.id.menu_ocr), hasSelection);
        // Select all and clear selection are opposites, so exactly one of them is visible at a
        // time.
        layout.findViewById(R.id.menu_select_all).setVisibility((hasSelection ? View.GONE : View.VISIBLE));
        layout.findViewById(R.id.menu_clear_selection).setVisibility((hasSelection ? View.VISIBLE : View.GONE));
        setButtonEnabled(layout.findViewById(R.id.menu_download_from_cloud), isConfigured && !anySelectedFolder && allCanDownload);
        setButtonEnabled(layout.findViewById(R.id.menu_upload_to_cloud), isConfigured && !anySelectedFolder && allCanUpload);
        setButtonEnabled(layout.findViewById(R.id.menu_ocr), !anySelectedFolder && hasSelection);
        // Upload shows only when every selected file is local. In every other case the download
        // item shows instead, even when it is disabled.
        if (allCanUpload && !anySelectedFolder) {
            layout.findViewById(R.id.menu_download_from_cloud).setVisibility(View.GONE);
            layout.findViewById(R.id.menu_upload_to_cloud).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.menu_download_from_cloud).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.menu_upload_to_cloud).setVisibility(View.GONE);
        }
        setButtonEnabled(layout.findViewById(R.id.menu_delete), hasSelection);
        // !allCanDownload holds when any selected item is local, transferring or a folder, so this
        // item needs at least one such item and a linked cloud.
        setButtonEnabled(layout.findViewById(R.id.menu_delete_local_copy), hasSelection && isConfigured && !allCanDownload);
    }

    public final void toggleAds() {
        try {
            Log.d("ScanWritrMain", "toggleAds: called");
            // Billing flag bits are tested separately. With bit 4 set, ads are hidden and the
            // upgrade item shows only while bit 2 is clear: flags 6 hides both, flags 4 hides ads
            // but keeps the upgrade item. With bit 4 clear, ads and the upgrade item are always
            // shown.
            if ((AppUtils.billing.getBillingFlags() & 4) != 0) {
                adsVisible = false;
                DocumentStore.admobAllowed = false;
                showUpgradeMenuItem((AppUtils.billing.getBillingFlags() & 2) == 0);
            } else {
                adsVisible = true;
                DocumentStore.admobAllowed = true;
                showUpgradeMenuItem(true);
            }
            if (adsVisible) {
                adContainer2.setVisibility(View.VISIBLE);
                AdManager.loadAdsIfAllowed(adView, adLayout, this);
            } else {
                adContainer2.setVisibility(View.GONE);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /** Put the selected files (or pages in document mode) on the clipboard; cut removes pages from the document. */
    public final void copyToClipboard(boolean cut) {
        // If any selected file exists only in the cloud, nothing goes on the clipboard. The
        // snackbar offers to download those files first.
        List selection = AppUtils.currentDocument.getFiles();
        hideMenuPopup();
        final List cloudOnlyFiles = new ArrayList<>();
        for (File file : (List<File>) selection) {
            if (FileTransferUtils.isCloudOnlyFile(file)) {
                cloudOnlyFiles.add(file);
            }
        }
        if (cloudOnlyFiles.size() > 0) {
            showActionSnackbar(R.string.download_files_first, R.string.download, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileTransferUtils.downloadFiles(ScanWritrMain.this.appContext, cloudOnlyFiles);
                }
            }, true);
            return;
        }
        clipboardIsCut = cut;
        if (documentMode) {
            clipboardFromDocument = true;
            clipboardSourceFolder = documentFolder;
        } else {
            clipboardFromDocument = false;
        }
        for (File file : (List<File>) selection) {
            selectedFiles.add(file);
        }
        if (selectedFiles.size() == 0) {
            showSnackbarLong(getString(R.string.no_selection));
            return;
        }
        String message;
        if (documentMode) {
            message = getString(R.string.pages_to_clipboard);
            // Cut in document mode removes the pages and saves the document right away. In folder
            // mode cut only sets clipboardIsCut, and the files stay in place.
            if (cut) {
                ActiveDocument activeDocument = AppUtils.getActiveDocument();
                if (activeDocument != null) {
                    activeDocument.removePages(selection);
                    activeDocument.save();
                    setDocumentModified(true);
                    updateGallery(false);
                }
            }
        } else if (selectedFiles.size() == 1) {
            String name = AppUtils.getFileDisplayName((File) selectedFiles.get(0));
            // The localized strings carry the #file# and #count# placeholders that are replaced
            // here.
            message = getString(R.string.file_to_clipboard).replace("#file#", name);
        } else {
            message = getString(R.string.files_to_clipboard).replace("#count#", "" + selectedFiles.size());
        }
        showActionSnackbarText(message, getString(R.string.paste), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanWritrMain.pasteClipboard(ScanWritrMain.this);
            }
        });
        exitSelectionMode();
    }

    /**
     * Returns false only for actions other than VIEW, EDIT and SEND. An unsupported extension
     * still returns true, because the toast counts as handling the intent. The extension must
     * match a list entry exactly.
     */
    public final boolean handleDocumentUri(Intent intent) {
        String action = intent.getAction();
        String uri = intent.getData().toString();
        String extension = AppUtils.getExtension(uri);
        if (!"android.intent.action.VIEW".equals(action) && !"android.intent.action.EDIT".equals(action)
                && !"android.intent.action.SEND".equals(action)) {
            return false;
        }
        if (!uri.equals("") && Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx",
                "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"}).contains(extension)) {
            importDocumentUri(uri, extension);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public final void openFileOrConvert(String path, boolean readOnly) {
        convertAndOpenFile(path, readOnly, false);
    }

    /** Attach the menu click listener to the back item and to every button of the menu layout. */
    public final void setMenuClickListeners(View view) {
        // The back item gets the listener itself. Buttons and the back item get it as children,
        // while other view groups are searched recursively and get no listener of their own.
        if (view.getId() == R.id.menuBackLinearLayout) {
            view.setOnClickListener(menuClickListener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The back item is not descended into, so views inside it never get the listener.
                if (!(child instanceof Button) && child.getId() != R.id.menuBackLinearLayout) {
                    setMenuClickListeners(child);
                } else {
                    child.setOnClickListener(menuClickListener);
                }
            }
        }
    }

    public void toggleCloudStatusFlipper(int index) {
        // The static lock covers the flipper and cloudStatusIndex. The child is switched only when
        // it differs. Progress shows only for index 1 while the cloud menu item is visible, but
        // the index and the empty view are always updated.
        synchronized (flipperLock) {
            ViewAnimator flipper = cloudStatusFlipper;
            if (flipper != null) {
                int displayedChild = flipper.getDisplayedChild();
                Log.d("ScanWritrMain", "toggleCloudStausFlipper: " + index + " (" + displayedChild + ")");
                if (displayedChild != index) {
                    cloudStatusFlipper.setDisplayedChild(index);
                    showCloudProgress(index == 1 && cloudMenuItem.isVisible(), false);
                }
                cloudStatusIndex = index;
                updateEmptyView();
            }
        }
    }

    /** Recursively copy a folder with its index file and its document files. */
    public final void copyFolder(File source, File target) {
        // The index file is copied first, and a failure there is logged without stopping the copy.
        // Subfolders whose names start with a dot are skipped, and only document files are copied.
        if (!target.exists()) {
            target.mkdirs();
        }
        File sourceIndex = new File(source, ".index.twd");
        File targetIndex = new File(target, ".index.twd");
        if (sourceIndex.exists()) {
            try {
                AppUtils.copyFile(sourceIndex, targetIndex);
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
        for (File child : AppUtils.nonNull(source.listFiles())) {
            File targetChild = new File(target, child.getName());
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                copyFolder(child, targetChild);
            } else if (AppUtils.isDocumentFile(child)) {
                AppUtils.copyDocumentFile(child, targetChild);
            }
        }
    }

    /**
     * Returns false when the action is unsupported or the intent has no MIME type. Images are
     * opened directly, and any other type must have an extension from the document list.
     */
    public final boolean handleSharedIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (!"android.intent.action.VIEW".equals(action) && !"android.intent.action.EDIT".equals(action)
                && !"android.intent.action.SEND".equals(action) || type == null) {
            return false;
        }
        if (type.startsWith("image/")) {
            imagePath = AppUtils.getIntentFilePath(this, intent);
            if (!imagePath.equals("")) {
                // Clears the enhance state before a shared image is opened.
                DocumentEnhanceState.setCurrent(null);
                int orientation = AppUtils.getImageOrientation(imagePath);
                openImage(imagePath, orientation, 0, 0, true, true, "");
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_image, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        String path = AppUtils.getIntentFilePath(this, intent);
        String extension = AppUtils.getExtension(path);
        if (!path.equals("") && Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx",
                "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"}).contains(extension)) {
            importDocumentFile(path, extension);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public final void convertAndOpenFile(String path, boolean readOnly, boolean forceEdit) {
        File file = new File(path);
        // Leaves the search view for the file's containing folder before opening it.
        if (AppUtils.getCurrentFolder().equals(".search")) {
            exitSearchTo(AppUtils.getContainingFolder(file));
        }
        // A legacy file is converted first and the path then points at the result. A failed
        // conversion shows an error and nothing is opened.
        if (AppUtils.isLegacySwrd(file)) {
            file = FileTextExtractor.convertToSwrd(file);
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }
        if (file == null) {
            showError(getString(R.string.swrd_conversion_failed));
            return;
        }
        openSwrdFile(path, readOnly, forceEdit);
    }

    /** Keep the menu no wider than 500dp on wide screens. */
    public final void limitMenuWidth(View view) {
        // Only ever narrows the menu. At density 2, 500dp is 1000px, so a 1600px wide window sets
        // the scroll view to 1000px, while a 900px window leaves it unchanged.
        int maxWidth = AppUtils.dpToPx(this, 500);
        View scrollView = view.findViewById(R.id.menuScrollView);
        if (getWindow().getDecorView().getWidth() > maxWidth && scrollView != null) {
            scrollView.getLayoutParams().width = maxWidth;
            scrollView.requestLayout();
        }
    }

    public final void updateEmptyView() {
        try {
            if (emptyView != null) {
                ScanDocument doc = AppUtils.currentDocument;
                if (doc != null) {
                    boolean noItems = doc.getCount() == 0;
                    boolean empty = AppUtils.currentDocument.getAllItems().isEmpty();
                    // The placeholder shows only outside search, when both the adapter count and
                    // the full item list are empty and the cloud status index is 0.
                    if (!AppUtils.getCurrentFolder().equals(".search") && noItems && empty && cloudStatusIndex == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        if (documentMode) {
                            emptyView.setText(String.format(getResources().getString(R.string.empty_document), actionBar.getTitle()));
                            return;
                        }
                        emptyView.setText(String.format(getResources().getString(R.string.empty_folder), actionBar.getTitle()));
                        return;
                    }
                    // The text is cleared whenever the placeholder is hidden.
                    emptyView.setText("");
                    emptyView.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public final void noOp() {}

    /**
     * Pending request state is reset before anything else. Returns false when billing consumed the
     * result. A billing exception falls through to normal handling, and request code 2 refreshes
     * the gallery before the settings callback runs.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        activityResultPending = false;
        pendingRequestCode = -1;
        try {
            if (AppUtils.billing.handleActivityResult(requestCode, resultCode, intent)) {
                return false;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
        if (requestCode == 2) {
            updateGallery(true);
            onSettingsReturned();
        }
        return true;
    }

    public final void pasteToCloud() {
        // An empty clipboard returns silently, before the cloud check.
        if (selectedFiles.size() == 0) {
            return;
        }
        if (!isCloudConfigured()) {
            showSnackbarLong(getString(R.string.cloud_not_configured));
            return;
        }
        transferClipboardToCloud(clipboardIsCut);
    }

    public void setDocumentModified(boolean modified) {
        documentModified = true;
    }

    /**
     * Errors while switching the loading state are logged, never thrown.
     */
    public final void setLoadingState(boolean state) {
        try {
            setDeletingAccount(state);
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /** Count the .twf files in a folder and in its direct subfolders. */
    public int countPageFiles(File folder) {
        try {
            if (!folder.isDirectory()) {
                return 0;
            }
            File[] files = AppUtils.nonNull(folder.listFiles());
            int count = 0;
            for (int i = 0; i < files.length; i++) {
                File child = files[i];
                if (child.isDirectory()) {
                    File[] subFiles = AppUtils.nonNull(child.listFiles());
                    for (File subFile : subFiles) {
                        if (subFile.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                            count++;
                        }
                    }
                } else if (child.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                    count++;
                }
            }
            return count;
        } catch (Throwable ex) {
            AppUtils.logException(ex);
            return 0;
        }
    }

    public final void collectCloudOnlyFiles(List list) {
        // Assumes the grid adapter is a ScanDocument. Files are appended to the caller's list,
        // which is not cleared first.
        for (File file : (List<File>) ((ScanDocument) gridView.getAdapter()).getFiles()) {
            if (FileTransferUtils.isCloudOnlyFile(file)) {
                list.add(file);
            }
        }
    }

    /**
     * The drawer indicator is on only at the root, where the folder is empty. Inside a folder, an
     * open document's display name is used as the title instead of the folder name.
     */
    public final void setupCurrentTitle(String folder) {
        if (folder.isEmpty()) {
            actionBar.setTitle(R.string.app_name);
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        } else if (folder.equals(".search")) {
            actionBar.setTitle("");
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else if (folder.equals(".dropbox")) {
            actionBar.setTitle(DropboxManager.getRootFolder().getName());
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else if (folder.equals(".gdrive")) {
            actionBar.setTitle(GDriveManager.getRootFolder().getName());
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else {
            ActiveDocument activeDocument = AppUtils.getActiveDocument();
            String title = activeDocument != null
                    ? AppUtils.getFileDisplayName(activeDocument.getDocument().getFile())
                    : new File(folder).getName();
            actionBar.setTitle(title);
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        }
    }

    /** Exchange the Google Drive refresh token for a new access token. */
    public final void refreshGdriveToken() {
        if (gdriveRefreshToken == null) {
            showErrorRes(R.string.gdrive_error);
        }
        new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] args) {
                return requestAccessToken((Void[]) args);
            }

            @Override
            public void onPostExecute(Object result) {
                onTokenReceived((String) result);
            }

            // Sends the refresh token, client id and client secret to the OAuth2 token endpoint.
            // An IOException yields null, which onTokenReceived ignores.
            public String requestAccessToken(Void... params) {
                try {
                    return new RefreshTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                            new GenericUrl("https://www.googleapis.com/oauth2/v4/token"),
                            ScanWritrMain.getGdriveRefreshToken(ScanWritrMain.this))
                            .setClientAuthentication(new ClientParametersAuthentication(
                                    CloudCredentials.getClientId(), CloudCredentials.getClientSecret()))
                            .execute()
                            .getAccessToken();
                } catch (IOException ex) {
                    AppUtils.logException(ex);
                    return null;
                }
            }

            public void onTokenReceived(String accessToken) {
                if (accessToken != null) {
                    // Only the access token is passed here. The other two arguments are null.
                    ScanWritrMain.updateGdriveTokens(ScanWritrMain.this, accessToken, null, null);
                    ScanWritrMain.this.updateGallery(false);
                }
            }
        }.execute(new Void[0]);
    }

    public final void autoDeleteOldSourceFiles() {
        try {
            // The preference is stored as a string. The default "0", or any negative value, starts
            // no cleanup, and a non-numeric value throws and is logged.
            int days = Integer.parseInt(AppUtils.getPreference("pref_def_auto_del_old_source_files", "0"));
            if (days > 0) {
                TempFileCleaner.startCleanup(days);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Dismisses only a dialog that is still showing. Any error is logged.
     */
    public void dismissDialog() {
        try {
            Dialog dialog = currentDialog;
            if (dialog != null && dialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

}
