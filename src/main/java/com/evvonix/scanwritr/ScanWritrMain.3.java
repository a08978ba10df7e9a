package com.evvonix.scanwritr;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import access.AccessPrompt;
import access.CloudAccess;
import auth.GoogleAuthConfig;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import app.dropbox.ThumbnailDownloader;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.dragndrop.DragDropHelper;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import document.DocumentPages;
import document.FileTextExtractor;
import index.IndexFile;
import index.IndexFormatException;
import app.pdfexport.BackgroundTask;
import app.pdfexport.ProgressDialogFragment;
import app.pdfexport.TraceLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScanWritrMain extends AppCompatActivity implements r8.b_2.a_2, AccessPrompt.Listener {

    public static ArrayList<File> selectedFiles = new ArrayList<>();
    public File pendingFile;
    public boolean isActive;
    public boolean isBusy;
    public d.b_2 activityLauncher;
    public Context appContext;
    public AbxViewFlipper viewFlipper;
    public LinearLayout contentLayout;
    public LinearLayout bottomBar2;
    public Button actionButton;
    public AbxDraggableGridView mAbxDraggableGridView;
    public d.b_2 backupLauncher;
    public ProgressBar progressBar;
    public d.b_2 deleteDialog2;
    public AbxDragView dragView;
    public ActionBar actionBar;
    public SearchView searchView;
    public MenuItem uiState;
    public String currentPath = "";
    public String imagePath = null;
    public TraceLogger state = new TraceLogger();
    public boolean columnsReady = false;
    public Integer sortMode = 0;
    public int pageIndex = 0;
    public boolean adsVisible = false;
    public boolean adsEnabled = false;
    public boolean userDeleting = false;
    public int selectedIndex = -1;
    public AlertDialog alertDialog2 = null;
    public Dialog errorDialog = null;
    public PopupMenu overflowMenu = null;
    public boolean reloadNeeded = false;
    public RelativeLayout adContainer = null;
    public LinearLayout adContainer2 = null;
    public LinearLayout mOcrError = null;
    public LinearLayout mOcrIcon = null;
    public MenuItem searchMenuItem = null;
    public boolean driveLinked = false;
    public TextView titleView = null;
    public Toolbar toolbar = null;
    public boolean documentMode = false;
    public File currentFile = null;
    public boolean documentDirty2 = false;
    public boolean pendingRefresh = false;

    public void navigateToPath(String path) {
        try {
            ThumbnailDownloader.cancelPending();
            // Pending thumbnail downloads are cancelled first so they don't keep running for the
            // folder being left.
            if (path.startsWith(".gdrive") || path.startsWith(".dropbox")) {
                // Cloud folders need access first; if the check fails, navigation stops and
                // nothing below runs.
                if (!CloudAccess.check(this, CloudAccess.PERMISSIONS, path)) {
                    return;
                }
            }
            // Only the exact cloud root resets link state; subfolders such as ".gdrive/x" keep it.
            if (path.equals(".gdrive")) {
                driveLinked = false;
            } else if (path.equals(".dropbox")) {
                DropboxManager.getInstance().resetAuthState();
            }
            // The new relative folder is stored before the drawer, menu and gallery refresh calls
            // that follow.
            AppUtils.setCurrentRelativeFolder(path);
            if (pendingRefresh) {
                dismissSnackBar();
            }
            selectDrawerFolder(path);
            applyLoadingState(true);
            onFolderChanged(path);
            refreshOptionsMenu();
            FileTransferUtils.reset();
            refreshGallery(true);
            if (FileTransferUtils.isSyncing()) {
                FileTransferUtils.onFolderOpened(path);
            }
            // Search results from the previous folder are dropped so they don't show in the new
            // one.
            if (AppUtils.fileAdapter != null) {
                AppUtils.fileAdapter.setSearchResults(null);
            }
            DocumentStore.notifyFolderChanged();
        } catch (Throwable e1) {
            AppUtils.logError(e1);
        }
    }

    /**
     * Builds a Google credential from stored tokens and hands it to GDriveManager; a failure is
     * logged only, so no connection is made.
     */
    public final void connectGDrive(final String accessToken, final String refreshToken, final String email) {
        try {
            HttpTransport httpTransport = new NetHttpTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            GoogleCredential.Builder builder = new GoogleCredential.Builder();
            // Only the client ID for this package is given; the client secret is passed as null.
            GoogleCredential credential1 = builder.setClientSecrets(
                    GoogleAuthConfig.getClientId(App.getAppContext().getPackageName()), null)
                    .setTransport(httpTransport)
                    .setJsonFactory(jsonFactory)
                    .addRefreshListener(new CredentialRefreshListener() {
                        @Override
                        public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
                            // Tokens from each refresh are stored, so a later connect starts from
                            // the newest pair.
                            setGdriveAccessToken(ScanWritrMain.this, tokenResponse.getAccessToken());
                            setGdriveRefreshToken(ScanWritrMain.this, tokenResponse.getRefreshToken());
                            forwardShowMessageDialog(ScanWritrMain.this, getCurrentSubtitle(ScanWritrMain.this), getCurrentTitle(ScanWritrMain.this), null);
                        }

                        @Override
                        public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {

                        }
                    }).build();
            credential1.setAccessToken(accessToken);
            credential1.setRefreshToken(refreshToken);
            // The "#user#" placeholder in the message is replaced by the account email.
            showSnackbarLong(getString(R.string.connected_to_gdrive_as).replace("#user#", email));
            GDriveManager.getInstance().connect(ScanWritrMain.this, credential1, false);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Routes a Drive error by type; a null exception does nothing.
     */
    public void handleGDriveError(Exception exception) {
        if (exception != null) {
            // This check must stay ahead of the UserRecoverableAuthIOException branch, since the
            // Play Services exception is a subclass of it and would otherwise be handled as an
            // auth prompt.
            if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                showPlayServicesError(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
            } else if (exception instanceof UserRecoverableAuthIOException) {
                activityLauncher.a(((UserRecoverableAuthIOException) exception).getIntent());
            } else if (exception instanceof UnknownHostException) {
                // No network is only logged; the user sees nothing.
                Log.d("ScanWritrMain", "handleGDriveConnectionError: NO NETRORK");
            } else if (exception instanceof GoogleJsonResponseException) {
                // Only HTTP 401 is acted on; other JSON error codes are dropped silently.
                if (((GoogleJsonResponseException) exception).getDetails().getCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                    // The unauthorized handler is posted to the UI thread, because this method can
                    // be called from a background thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleGdriveUnauthorized(ScanWritrMain.this);
                        }
                    });
                }
            } else {
                // Any other error puts its full stack trace on the clipboard and shows only the
                // message in a short toast.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Debug data", Log.getStackTraceString(exception));
                clipboard.setPrimaryClip(clip);
                android.widget.Toast.makeText(appContext, "The following error occurred (error details copied to clipboard):\n"
                        + exception.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("ScanWritrMain", "handleGDriveConnectionError: " + exception.getClass());
            }
        }
    }

    /**
     * In document mode, reopens a page of the current document or asks what to do with an empty
     * one; otherwise goes to the parent folder.
     */
    public void openDocumentOrPrompt() {
        if (this.documentMode) {
            DocumentPages documents = AppUtils.getCurrentDocument();
            // The pending page is used only if it still exists and still belongs to the document;
            // otherwise the first page is opened.
            if (this.pendingFile != null && this.pendingFile.exists() && documents.contains(this.pendingFile)) {
                openDocumentEdit(this.pendingFile.getAbsolutePath());
                return;
            }
            ArrayList<File> files = documents.getPages();
            if (files.size() > 0) {
                openDocumentEdit(files.get(0).getAbsolutePath());
                return;
            }
            // An empty document offers three choices: No closes it and keeps the file, Yes deletes
            // the file and then closes, Cancel leaves it open.
            new AlertDialog.Builder(this).setTitle(R.string.delete_document).setMessage(R.string.delete_document_message).setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeDocument(ScanWritrMain.this);
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getCurrentFile(ScanWritrMain.this).delete();
                            closeDocument(ScanWritrMain.this);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null).show();
            return;
        }
        goToParentFolderDefault();
    }

    // Uses a smaller text size on narrow grids when a word of the label is long.
    public final void fitButtonText(Button button) {
        // Before layout the grid width is 0, which counts as a small screen.
        int gridWidth = mAbxDraggableGridView.getWidth();
        String text = button.getText().toString();
        // Example: a 400dp grid with the label "Synchronization" (15 letters) gets 10dip; "Open
        // file" gets 12dip. On grids of 500dp or more it is always 12dip.
        boolean isSmallScreen = gridWidth < AppUtils.dpToPx(this, 500);
        boolean isLongText = false;
        if (isSmallScreen) {
            for (String s : text.split(" ")) {
                if (s.length() > 10) {
                    isLongText = true;
                    break;
                }
            }
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLongText ? 10 : 12);
    }

    public final void goToParentFolderDefault() {
        switchToParentFolder(true);
    }

    /**
     * Handle conversion of old style files.
     */
    public void convertOldTwfFiles() {
        // Without read permission the conversion is skipped altogether.
        if (!r8.b_2.a(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // If the activity isn't active, isBusy is set and the conversion is not started here.
        if (!isActive) {
            isBusy = true;
            return;
        }

        ProgressDialogFragment alert = ProgressDialogFragment.newInstance();

        alert.setTitle(getResources().getString(R.string.files_upgrading_title));
        alert.setMessage(getResources().getString(R.string.files_upgrading_msg));

        BackgroundTask currentTask;
        Log.d("ScanWritrMain", "convertOldTwfFiles: starting conversion");
        currentTask = new BackgroundTask() {

            @Override
            public Object doInBackground(Object[] params) {
                return convertFiles((String[]) params);
            }

            @Override
            public void onCancelled() {
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                } catch (Throwable e1) {
                    AppUtils.logError(e1);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                onConversionFinished((Boolean) result);
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                onConversionProgress((Integer[]) values);
            }

            /**
             * @param params <ul>
             *               <li>params[0] = path to search</li>
             *               </ul>
             */
            public Boolean convertFiles(String... params) {
                // params[0] is the root folder; its index.twd lists the entries to convert.
                File homeDir = new File(params[0]);
                int totalCount = ScanWritrMain.this.countTwfFiles(homeDir);
                // The counter counts down per imported file, so progress is published as remaining
                // and total.
                int counter = totalCount;
                File dir;
                try {
                    String indexFile = homeDir.getAbsolutePath() + File.separator + "index.twd";
                    IndexFile indexedFile = new IndexFile(indexFile);
                    // The new index is written as ".index.twd" next to the old one, which is
                    // deleted only after all entries are handled.
                    IndexFile newIndex = new IndexFile(homeDir.getAbsolutePath() + File.separator + ".index.twd");
                    indexedFile.read();
                    DataOutputStream output = new DataOutputStream(newIndex.openOutputStream());
                    // Entries missing on disk, and directories not ending in ".twfolder", are
                    // skipped without progress.
                    for (String name : (List<String>) indexedFile.getEntries()) {
                        dir = new File(homeDir, name);
                        if (dir.exists()) {
                            if (dir.isDirectory()) {
                                // process all subfiles and create new index
                                if (dir.getName().toLowerCase(Locale.US).endsWith(".twfolder")) {
                                    File aDir = dir;
                                    String indexFile2 = aDir.getAbsolutePath() + File.separator + "index.twd";
                                    try {
                                        String docName = aDir.getName();
                                        IndexFile indexedFile2 = new IndexFile(indexFile2);
                                        indexedFile2.read();
                                        // The new document name comes from the old folder title,
                                        // sanitized and made unique so an existing document is not
                                        // overwritten.
                                        File newDoc = new File(AppUtils.uniqueDocumentPath(AppUtils.sanitizeFileName(indexedFile2.getTitle()), false));
                                        // build index
                                        newIndex = new IndexFile(aDir.getAbsolutePath() + File.separator + ".index.twd");
                                        DataOutputStream subOutput = new DataOutputStream(newIndex.openOutputStream());
                                        for (String name2 : (List<String>) indexedFile2.getEntries()) {
                                            File aFile = new File(aDir, name2);
                                            if (aFile.exists()) {
                                                --counter;
                                                publishProgress(new Integer[]{counter, totalCount});
                                                // import file
                                                File newFile = FileTextExtractor.importFile(ScanWritrMain.this, docName, aDir.getAbsolutePath(), aFile, null, true, true, false, false);
                                                // Each name is written as bytes and ended by a 0
                                                // byte; writeBytes keeps only the low eight bits of
                                                // each char.
                                                subOutput.writeBytes(newFile.getName());
                                                subOutput.write(0);
                                                subOutput.flush();
                                            }
                                        }
                                        // package up a new file
                                        new File(indexFile2).delete();
                                        AppUtils.packageFolder(aDir, newDoc);
                                        // A second 0 ends the list, e.g. "a\0b\0\0".
                                        subOutput.write(0);
                                        subOutput.close();
                                        output.writeBytes(newDoc.getName());
                                        output.write(0);
                                        output.flush();
                                    } catch (Exception e) {
                                        android.util.Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                    }
                                }
                            } else {
                                try {
                                    if (dir.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                                        --counter;
                                        publishProgress(new Integer[]{counter, totalCount});
                                        // import file
                                        File newFile = FileTextExtractor.importFile(ScanWritrMain.this, "", "", dir, null, true, true, false, false);
                                        output.writeBytes(newFile.getName());
                                        output.write(0);
                                        output.flush();
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                }
                            }
                        }
                    }
                    // Delete old index
                    File _oldIndex = new File(indexFile);
                    _oldIndex.delete();
                    output.write(0);
                    output.close();

                } catch (IndexFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    AppUtils.logError(e);
                }
                // The result is always TRUE, so onConversionFinished can't tell success from
                // failure.
                return Boolean.TRUE;
            }

            public void onConversionFinished(Boolean result) {
                // Dismiss failures are logged, so the gallery refresh below still runs.
                try {
                    ProgressDialogFragment.getCurrent().dismiss();
                } catch (Throwable e1) {
                    AppUtils.logError(e1);
                }
                ScanWritrMain.this.refreshGallery(false);
            }

            public void onConversionProgress(Integer... args) {
                int remaining = args[0];
                int total = args[1];
                // Example: total 5, remaining 3 gives "Converting file 2 of 5."; since the counter
                // drops before publishing, the first message reads 1 of N.
                int done = total - remaining;
                try {
                    ProgressDialogFragment.getCurrent().setMessage(
                            "Converting file " + done + " of " + total + ".");
                } catch (Throwable e1) {
                    AppUtils.logError(e1);
                }
            }
        };
        ProgressDialogFragment.disableCancelButton(false);
        alert.show(getSupportFragmentManager(), "AbxProgressDialog");
        currentTask.execute(new String[]{AppUtils.getRootPath(false)});
    }

    public final void setupDragListener() {
        try {
            // The grid is the event delegate of the drag view, so drag events reach the grid.
            dragView.setEventDeletage(mAbxDraggableGridView);
            dragView.setOnDragListener(new AbxDragView.OnDragListener() {
                @Override
                public void onDragStart(float x, float y, AbxDragView.DragItem dragItem) {
                    // Imports are blocked only if the drag really started.
                    if (DragDropHelper.beginDrag(getGridView(ScanWritrMain.this), x, y, dragItem))
                        setImportBlocked(ScanWritrMain.this, true);
                }

                @Override
                public void onDragEnd(float x, float y) {
                    DragDropHelper.cancelDrag(getGridView(ScanWritrMain.this));
                    // Imports are always unblocked on drag end, whether or not the drag started.
                    setImportBlocked(ScanWritrMain.this, false);
                }

                @Override
                public void onDragMove(float x, float y) {
                    DragDropHelper.doDrag(getGridView(ScanWritrMain.this), x, y);
                }
            });
        } catch (Throwable e1) {
            AppUtils.logError(e1);
        }
    }

    public void openPath(String path) {
        openSwrdFile(path, false, false);
    }

    /**
     * For any language other than ko, jp or zh, the buttons inside the view are disabled; for
     * those three the view is left as is.
     */
    public final void showViewUnlessCjk(View view) {
        try {
            String lang = getResources().getString(R.string.sw_lang);
            if (!lang.equals("ko") && !lang.equals("jp") && !lang.equals("zh")) {
                disableButtonsIn(view);
            }
        } catch (Throwable e1) {
            AppUtils.logError(e1);
        }
    }

    public final void switchToParentFolder(Boolean fromEvent) {

        try {
            Log.d("ScanWritrMain", "switchToParentFolder: ");
            // Nothing happens at the top folder (empty relative path) or when the folder path is
            // "/".
            if (!AppUtils.getCurrentRelativeFolder().isEmpty()
                    && !AppUtils.getCurrentFolderPath().equals("/")) {
                String root = AppUtils.getCurrentFolderPath();
                String relativePath = AppUtils.getCurrentRelativeFolder();
                // Example: "a/b/c" gives "a/b"; "a" gives null, which becomes "" (the top); "/a"
                // gives "/", which becomes "".
                String newPath = new File(relativePath).getParent();
                // A trailing separator is removed before the path goes to onLeaveFolder, e.g.
                // "/x/y/" becomes "/x/y".
                String rootPath = root.endsWith(File.separator) ? root.substring(0, root.length() - 1) : root;
                AppUtils.fileAdapter.onLeaveFolder(rootPath);
                if (newPath == null) {
                    newPath = "";
                } else {
                    if (newPath.startsWith(File.separator)) {
                        newPath = newPath.substring(1);
                    }
                }

                // The current file and its dirty flag are read before the folder changes, then
                // used to restore the selection.
                File thisFile = currentFile;
                boolean ended = documentDirty2;
                AppUtils.setCurrentRelativeFolder(newPath);
                if (pendingRefresh) {
                    dismissSnackBar();
                }
                selectDrawerFolder(newPath);
                applyLoadingState(true);
                if (thisFile != null) {
                    restoreSelection(thisFile, ended);
                } else {
                    Log.d("ScanWritrMain", "switchToParentFolder: have selection " + selectedFiles.size());
                }
                refreshSessionState();
                onFolderChanged(newPath);
                refreshOptionsMenu();
                FileTransferUtils.reset();
                refreshGallery(fromEvent);
                if (FileTransferUtils.isSyncing()) {
                    FileTransferUtils.onParentFolderOpened();
                }
                DocumentStore.notifyFolderChanged();
            }
        } catch (Throwable e1) {
            AppUtils.logError(e1);
        }
    }

    /**
     * Copies or moves files into selectedFolder on a background task; the grid stays disabled
     * until onCopyOrMoveDone re-enables it.
     */
    public void copyOrMoveFiles(final File selectedFolder, final File[] files,
                                final boolean moving, final boolean overwrite) {
        BackgroundTask task;
        try {
            setProgressVisible(true);
            mAbxDraggableGridView.setEnabled(false);
            task = new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return runCopyOrMove((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    onCopyOrMoveDone((Void) result);
                }

                public Void runCopyOrMove(Void... params) {
                    // In document mode files are always copied, even when moving.
                    if (moving && !isDocumentMode(ScanWritrMain.this))
                        AppUtils.moveFiles(selectedFolder, files, overwrite);
                    else
                        AppUtils.copyFiles(selectedFolder, files, overwrite);
                    if (isDocumentMode(ScanWritrMain.this)) {
                        DocumentPages documents = AppUtils.getCurrentDocument();
                        ArrayList<File> newFiles = new ArrayList<>();
                        // Every transferred target becomes a new page of the current document.
                        for (AppUtils.TransferredFile component : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
                            newFiles.add(component.getTarget());
                        }
                        documents.addPages(newFiles);
                        getClipboardFiles().clear();
                        // When moving in document mode, the selected files except the current file
                        // go into the clipboard list.
                        if (moving) {
                            for (File selectedFile : (ArrayList<File>) getSelectedFiles()) {
                                if (!selectedFile.equals(getCurrentFile(ScanWritrMain.this))) {
                                    getClipboardFiles().add(selectedFile);
                                }
                            }
                        }
                        getSelectedFiles().clear();
                        documents.save();
                        setDocumentDirty(ScanWritrMain.this, true);
                        AppUtils.refreshFolder(selectedFolder);
                    }
                    // move indexes
                    for (AppUtils.TransferredFile component : (List<AppUtils.TransferredFile>) AppUtils.transferredFiles) {
                        File f = component.getSource();
                        File n = component.getTarget();
                        // f = old file, n = new file
                        if (n.isDirectory())
                            OcrIndexService.addFolder(appContext, n.getAbsolutePath());
                        else
                            OcrIndexService.addFile(appContext, n.getAbsolutePath());
                        if (moving) {
                            // The source type is taken from the target, since after a move the
                            // source path no longer exists on disk.
                            if (n.isDirectory())
                                OcrIndexService.removeFolder(appContext, f.getAbsolutePath());
                            else
                                OcrIndexService.removeFile(appContext, f.getAbsolutePath());
                        }
                    }
                    clearPendingFiles();

                    return null;
                }

                public void onCopyOrMoveDone(Void result) {
                    try {
                        // The adapter reloads with the current search query, so an active search
                        // stays applied after the transfer.
                        AppUtils.fileAdapter.reload(getApplicationContext(),
                                getGridView(ScanWritrMain.this), getSearchQuery(ScanWritrMain.this));
                        AppUtils.fileAdapter.notifyDataSetChanged();
                        setProgressVisible(false);
                        getGridView(ScanWritrMain.this).setEnabled(true);
                        updateSelectionState();
                        if (moving) {
                            showSnackbarShort(getString(R.string.files_moved));
                            FileTransferUtils.logTransfer(appContext, false);
                        } else {
                            showSnackbarShort(getString(R.string.files_copied));
                            FileTransferUtils.logTransfer(appContext, true);
                        }
                    } catch (Throwable e1) {
                        AppUtils.logError(e1);
                    }
                }

            };
            task.execute(new Void[0]);
        } catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            showSnackbarShort(getString(R.string.error_copy_move));
        }
    }

}
