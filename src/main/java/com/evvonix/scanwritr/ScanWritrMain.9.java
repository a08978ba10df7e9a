package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.introanim.MainActivity;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import app.pdfexport.BackgroundTask;
import core.CropSession;
import app.pdfexport.TraceLogger;
import document.Document;
import document.DocumentEditor;
import fileinfo.FileInfo;
import fileinfo.FileInfoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import permissions.PermissionRequester;
import selection.SelectionDialog;
import sync.SyncManager;
import sync.SyncStatus;

/**
 * Main gallery activity of ScanWritr.
 */
public class ScanWritrMain extends AppCompatActivity implements PermissionRequester.Callbacks, SelectionDialog.Listener
{
    public static boolean actionInProgress;
    public static String gdriveFolderName = ".gdrive";
    public static boolean cloudSyncEnabled = false;
    public static boolean awaitingEmailChoice = false;
    public static Object syncLock = new Object();

    public File pendingFile;
    public ActivityResultLauncher<Intent> firstDialog;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    public ActivityResultLauncher<Intent> introLauncher;
    public ActivityResultLauncher<Intent> exportLauncher;
    public ActivityResultLauncher<Intent> activityLauncher;
    public Context appContext;
    public ActivityResultLauncher<Intent> pickImageLauncher;
    public ActivityResultLauncher<Intent> ocrLauncher;
    public ActivityResultLauncher<Intent> cameraLauncher;
    public AbxViewFlipper viewFlipper;
    public ActivityResultLauncher<Intent> scanLauncher;
    public ActivityResultLauncher<Intent> filePickLauncher;
    public LinearLayout bottomBar2;
    public ActivityResultLauncher<Intent> mailLauncher;
    public ActivityResultLauncher<Intent> searchDialog;
    public Button addButton;
    public ActivityResultLauncher<Intent> secondDialog;
    public AbxDraggableGridView gridView;
    public ActivityResultLauncher<Intent> accountLauncher;
    public ActivityResultLauncher<Intent> driveLauncher;
    public ActivityResultLauncher<Intent> backupLauncher;
    public ActivityResultLauncher<Intent> emailLauncher;
    public ActivityResultLauncher<Intent> faxLauncher;
    public Bitmap bitmap;
    public ActivityResultLauncher<Intent> deleteDialog2;
    public AbxDragView dragView;
    public MenuItem optionsMenuItem;
    public String activePath = "";
    public String imagePath = null;
    public TraceLogger traceLogger = new TraceLogger();
    public String currentFolder = "";
    public int gridColumns = 0;
    public int gridRows = 0;
    public boolean initialized = false;
    public boolean restored = false;
    public boolean refreshPending = false;
    public int selectedIndex = -1;
    public AlertDialog alertDialog = null;
    public AlertDialog confirmDialog = null;
    public AlertDialog inputDialog = null;
    public AlertDialog choiceDialog = null;
    public AlertDialog messageDialog = null;
    public Dialog customDialog = null;
    public PopupMenu popupMenu = null;
    public Dialog waitDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog errorDialog = null;
    public Handler handler = new Handler();
    public boolean busy = false;
    public Object busyLock = new Object();
    public boolean adsEnabled = false;
    public AdView mainAdView = null;
    public LinearLayout adContainer = null;
    public Button adButton = null;
    public boolean mDocumentMode = false;
    public File mCurrentFile = null;
    public boolean documentDirty = false;
    // Selection kept while the grid size is still unknown
    public String pendingSelection = null;

    public enum ExportAction
    {
        SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT;

        public static ExportAction[] allActions()
        {
            // Returns a new array in declaration order, so callers may change it without affecting
            // later calls.
            return new ExportAction[]{SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT};
        }
    }

    public void runSearch(String cn)
    {
        // Gallery state is saved before currentFolder is replaced by the search text.
        saveGalleryState();
        bottomBar2.setVisibility(View.GONE);

        String query = cn.trim();
        currentFolder = query;
        AppUtils.trackEvent(getApplication(), getApplicationContext(), "P023", new String[]{query});

        // The list is prepared in doInBackground without binding, then bound and invalidated in
        // onPostExecute. Both calls read rows and columns again. If the grid has no rows yet, both
        // only store the query as the pending selection.
        new BackgroundTask<String, Void, String>()
        {
            @Override
            public String doInBackground(String... params)
            {
                forwardLoadFileList(ScanWritrMain.this,
                        getSearchQuery(ScanWritrMain.this), false, getGridRows(ScanWritrMain.this), getGridColumns(ScanWritrMain.this), true, false, false);
                forwardRefreshAccountState(ScanWritrMain.this);
                return getSearchQuery(ScanWritrMain.this);
            }

            @Override
            public void onPostExecute(String result)
            {
                forwardLoadFileList(ScanWritrMain.this,
                        getSearchQuery(ScanWritrMain.this), true, getGridRows(ScanWritrMain.this), getGridColumns(ScanWritrMain.this), false, true, false);
            }
        }.execute(new String[]{query});
    }

    public final void handleCameraResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // The gallery reloads whenever handleCloudActivityResult returns true; unlike
            // handleSyncResult, the result code is not checked.
            if (!handleCloudActivityResult(24, result.getResultCode(), data))
                return;
            reloadGallery();
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * Each file is exported with its index and the total count, in list order. An exception stops
     * the loop, and earlier pages stay in MediaStore. The stored title is used as both the image
     * title and the description.
     */
    public final void importFiles(List files) throws FileNotFoundException, FileInfoException
    {
        for (int i = 0; i < files.size(); i++)
        {
            String path = exportPage((File) files.get(i), i, files.size(), AppUtils.exportOptions);
            FileInfo info = new FileInfo(((File) files.get(i)).getAbsolutePath());
            info.load();
            String title = info.getTitle();

            MediaStore.Images.Media.insertImage(getContentResolver(), path, title, title);

            AppUtils.trackEvent(getApplication(), getApplicationContext(), "P028", new String[]{title});
        }
    }

    public void updateSearchBar()
    {
        if (!AppUtils.getCurrentFolder().startsWith(".search"))
            return;

        // The bar is shown only when at least one result is selected. Outside .search folders its
        // visibility is left untouched.
        int resultsFound = AppUtils.galleryAdapter.getSelection().size();

        bottomBar2.setVisibility(resultsFound > 0 ? View.VISIBLE : View.GONE);
    }

    public void registerResultLaunchers()
    {
        try
        {
            // registerForActivityResult throws IllegalStateException once the activity is started,
            // so this must run early. One try covers all registrations, so a failure leaves every
            // launcher after it null.
            firstDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onFirstDialogResult(this, r));
            fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onFileChooserResult(this, r));
            introLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onIntroResult(this, r));
            exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onExportResult(this, r));
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onActivityLauncherResult(this, r));
            pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onPickImageResult(this, r));
            ocrLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onOcrResult(this, r));
            cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onCameraResult(this, r));
            scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onScanResult(this, r));
            filePickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onFilePickResult(this, r));
            mailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onMailResult(this, r));
            searchDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onSearchDialogResult(this, r));
            secondDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onSecondDialogResult(this, r));
            accountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onAccountResult(this, r));
            driveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onDriveResult(this, r));
            backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onBackupResult(this, r));
            emailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onEmailResult(this, r));
            faxLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onFaxResult(this, r));
            deleteDialog2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onDeleteDialogResult(r));
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * Displays the Material bottom-sheet share dialog.
     */
    public void showShareSheet()
    {
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.share_dialog_view, null);
        sheet.setContentView(v);

        // In landscape mode the sheet needs a higher peek height
        if (getResources().getConfiguration().orientation == 2)
        {
            // The sheet behavior belongs to the parent of the inflated view, so this must follow
            // setContentView. The peek height of 400 is in pixels.
            BottomSheetBehavior.from((View) v.getParent()).setPeekHeight(400);
        }

        v.findViewById(R.id.shareEmail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                shareByEmail(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.shareGallery).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runExportAction(ScanWritrMain.this, ExportAction.SAVE_TO_PHOTO_GALLERY);
            }
        });
        v.findViewById(R.id.shareUpload).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                uploadDocument(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.sharePrint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                printDocument(ScanWritrMain.this);
            }
        });
        v.findViewById(R.id.shareFax).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                runExportAction(ScanWritrMain.this, ExportAction.FAX_IT);
            }
        });
        v.findViewById(R.id.shareOpen).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sheet.hide();
                openShareTarget(ScanWritrMain.this, true, "");
            }
        });
        sheet.show();
    }

    public final void handleSyncResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Refreshes only when the cloud handler accepts code 24 and the result is RESULT_OK.
            if (handleCloudActivityResult(24, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                refreshGallery(true);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void scrollToPosition(int position)
    {
        try
        {
            if (gridView == null)
                return;
            // Negative positions, such as -1 from indexOf, scroll to the top.
            int target = position < 0 ? 0 : position;
            gridView.smoothScrollBy(0, 0);
            gridView.setSelection(target);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * Returns true only when the intro activity was launched. If skipIntro is set or an error is
     * thrown, the result is false.
     */
    public final boolean showIntroIfNeeded()
    {
        try
        {
            if (AppUtils.skipIntro())
                return false;
            if (AppUtils.getPreference("show_introduction", "yes").equals("yes") || AppUtils.getPreference("show_whatsnew", "yes").equals("yes"))
            {
                Intent intent = new Intent(this, MainActivity.class);
                // ANIMTYPE is 0 while show_introduction is "yes" and 1 otherwise, which here
                // happens only when show_whatsnew alone is "yes". For example, "no" and "yes" give
                // 1.
                intent.putExtra("ANIMTYPE", !AppUtils.getPreference("show_introduction", "yes").equals("yes") ? 1 : 0);
                introLauncher.launch(intent);
                return true;
            }
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
        return false;
    }

    public final void chooseExportFormat(DialogInterface.OnClickListener listener)
    {
        try
        {
            AppUtils.showChoiceDialog(this, getString(R.string.export_choose_format),
                    new String[]{getString(R.string.export_format_pdf), getString(R.string.export_format_jpeg)}, listener);
        }
        catch (Throwable e)
        {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
        }
    }

    public void handleDefaultAction()
    {
        try
        {
            AppUtils.actionHandler.handle(0, this);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void handleFileResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (handleCloudActivityResult(2, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                openDocumentFromIntent(data);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void scrollToCurrent()
    {
        try
        {
            // The position is read now, and the panel update runs in a later message on the UI
            // thread, after work already queued there.
            final int position = getScrollPosition();
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        forwardSetPanelMode(ScanWritrMain.this, position);
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logError(e);
                    }
                }
            }, 1L);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void openFolder(String folder, String selection, boolean invalidate, int rows, int columns)
    {
        loadFileList(folder, selection, invalidate, rows, columns, true, true, true);
    }

    public final void processSelectedFiles()
    {
        List files = AppUtils.galleryAdapter.getSelectedFiles();
        // A single file goes through processFile without a context; an empty selection does
        // nothing.
        if (files.size() == 1)
        {
            SyncManager.processFile((File) files.get(0));
            return;
        }
        if (files.size() > 0)
            SyncManager.processFiles(appContext, files);
    }

    public final void handleSettingsResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (handleCloudActivityResult(3, result.getResultCode(), data) && result.getResultCode() == RESULT_OK)
                openDocumentFromIntent(data);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void selectFile(File file)
    {
        final int position = AppUtils.galleryAdapter.indexOf(file);
        // Files not in the current adapter are ignored. The highlight is set at once, and the
        // panel mode is set in a posted message.
        if (position >= 0)
        {
            AppUtils.galleryAdapter.setHighlightedPath(file.getAbsolutePath());
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        forwardSetPanelMode(ScanWritrMain.this, position);
                    }
                    catch (Exception e)
                    {
                        AppUtils.logError(e);
                    }
                }
            }, 1L);
        }
    }

    /**
     * Builds or reuses the shared gallery adapter and binds it to the grid. The two steps are
     * separate flags so the adapter can be filled in doInBackground and bound later in
     * onPostExecute, as runSearch does.
     */
    public final void loadFileList(String folder, String selection, boolean invalidate, int rows, int columns,
                                   boolean setupAdapter, boolean attachAdapter, boolean forceReload)
    {
        // Grid size not known yet: keep the selection for a later call
        if (rows < 1)
        {
            pendingSelection = selection;
            return;
        }
        // A selection stored while the grid had no rows is used only when this call passes none,
        // and it is cleared either way, so it applies at most once.
        String pending = pendingSelection;
        if (pending != null && selection == null)
            selection = pending;
        pendingSelection = null;

        if (setupAdapter)
        {
            FileGridAdapter adapter = AppUtils.galleryAdapter;
            if (adapter == null)
            {
                AppUtils.galleryAdapter = new FileGridAdapter(getApplicationContext(), gridView, folder, rows, columns);
            }
            else
            {
                // An existing adapter is always resized. Its folder is reloaded only when the
                // folder changed or forceReload is set; otherwise its current contents stay.
                adapter.setGridSize(rows, columns);
                if (!folder.equals(AppUtils.galleryAdapter.getFolderPath()) || forceReload)
                    AppUtils.galleryAdapter.loadFolder(getApplicationContext(), gridView, folder);
            }
            AppUtils.galleryAdapter.setOnStateChangeListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ScanWritrMain.this.updateSelectionState();
                }
            });
            AppUtils.galleryAdapter.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (!isInteractionBlocked(ScanWritrMain.this))
                        {
                            SyncStatus.clear();
                            String path = view.getTag().toString();
                            File file = new File(path);
                            String name = new File(path).getName();
                            Locale locale = Locale.US;
                            boolean isDocument = path.toLowerCase(locale).endsWith(".swrd")
                                    || path.toLowerCase(locale).endsWith(".twf2");
                            GalleryItemView item = (GalleryItemView) view;
                            // While DocumentStore is locked, taps on .swrd and .twf2 files are
                            // ignored. Other files and folders still react.
                            if (!DocumentStore.isLocked() || !isDocument)
                            {
                                // A tap on the item that is already the only checked one does not
                                // toggle; it falls through to opening. Taps on the .gdrive and
                                // .dropbox entries also fall through.
                                List selected = AppUtils.galleryAdapter.getSelection();
                                // While items are selected a tap toggles the selection
                                if (selected.size() != 0 && (selected.size() != 1 || !item.isChecked())
                                        && !name.equals(".gdrive") && !name.equals(".dropbox"))
                                {
                                    ((GalleryItemView) view).toggleChecked();
                                    return;
                                }
                                // Local items block imports and then open directly. Remote folders
                                // and remote .swrd files go through SyncManager. Other remote
                                // files, including .twf2, do nothing.
                                if (!SyncManager.isRemote(file))
                                {
                                    setImportBlocked(ScanWritrMain.this, true);
                                    ScanWritrMain.this.openItem((GalleryItemView) view);
                                    return;
                                }
                                if (file.isDirectory())
                                {
                                    SyncManager.openRemoteFolder(file);
                                    return;
                                }
                                if (path.toLowerCase(locale).endsWith(".swrd"))
                                    SyncManager.openRemoteDocument(file, true);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logError(e);
                    }
                }
            });
        }

        if (attachAdapter)
        {
            gridView.setAdapter(AppUtils.galleryAdapter);
            updateViewState();
            if (selection != null)
            {
                FileGridAdapter adapter = AppUtils.galleryAdapter;
                if (adapter != null)
                {
                    adapter.setHighlightedPath(selection);
                    // indexOf gives -1 when the selected file is not in the folder;
                    // scrollToPosition clamps that to the first item.
                    scrollToPosition(AppUtils.galleryAdapter.indexOf(new File(selection)));
                }
            }
            if (invalidate)
                gridView.invalidate();
            updateSelectionState();
        }
    }

    public void syncFile(final File file)
    {
        if (SyncManager.isEnabled())
        {
            if (file.exists())
            {
                // For an existing file that is not yet tracked, the first call only starts
                // tracking; nothing is prepared or uploaded until a later call.
                if (!SyncManager.isTracked(file))
                {
                    SyncManager.track(file);
                    return;
                }
                BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>()
                {
                    @Override
                    public Void doInBackground(Void... params)
                    {
                        SyncManager.prepare(file);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result)
                    {
                        ScanWritrMain.this.showProgress(false);
                        // Uploads only when bytes are pending and needsUpload agrees.
                        if (SyncManager.getPendingBytes(file) != 0L && SyncManager.needsUpload(file))
                            SyncManager.upload(ScanWritrMain.this.appContext, file);
                    }
                };
                // Progress is shown before execute so the hide in onPostExecute always pairs with
                // it.
                showProgress(true);
                task.execute(new Void[0]);
                return;
            }
            // A file that no longer exists loses its tracking.
            if (SyncManager.isTracked(file))
                SyncManager.untrack(file);
        }
    }

    public final void duplicateFile(File file)
    {
        // Remote files are never duplicated.
        if (SyncManager.isRemote(file))
            return;
        if (AppUtils.isMultiPageFile(file))
        {
            // Multi-page files keep their kind: project files copy as swrp and others as twf2.
            // Single-page files always copy as swrd.
            String path = AppUtils.getUniqueFilePath(AppUtils.getBaseName(file), AppUtils.isProjectFile(file) ? "swrp" : "twf2", false);
            File copy = new File(path);
            AppUtils.copyFile(file, copy);
            // In document mode the copy is added to the open document and saved instead of being
            // added to the gallery.
            if (mDocumentMode)
            {
                DocumentEditor editor = new DocumentEditor(getCurrentDocument());
                editor.addFile(copy);
                documentDirty = true;
                editor.save();
                return;
            }
            AppUtils.addToGallery(copy);
            return;
        }
        String path = AppUtils.getUniqueFilePath(AppUtils.getBaseName(file), "swrd", false);
        File copy = new File(path);
        AppUtils.copyFile(file, copy);
        AppUtils.addToGallery(copy);
        // Only the single-page copy is queued for OCR indexing.
        OcrIndexService.indexFile(appContext, path);
    }

    public final void handleFolderResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if (!handleCloudActivityResult(1, result.getResultCode(), data))
                return;

            if (result.getResultCode() == RESULT_OK)
            {
                Log.i("onActivityResult", "Loading crop...");
                Bundle extras = data.getExtras();
                imagePath = extras.getString("IMG_PATH");
                int rotate = extras.getInt("IMG_ROTATE");
                int width = extras.getInt("IMG_W");
                int height = extras.getInt("IMG_H");
                traceLogger.logMessage("GET_IMAGE_CAMERA; mImgPath: " + imagePath + " rotate: " + rotate);

                String lastModifiedImg = null;
                // An empty IMG_PATH marks a scanned batch. IMG_BATCH then lists page paths
                // separated by semicolons, so "p1.jpg;p2.jpg" gives two pages.
                if (imagePath.equals(""))
                {
                    // A batch of scanned pages
                    String paths = data.getStringExtra("IMG_BATCH");
                    Log.d("ScanWritrMain", "onActivityResult: " + paths);

                    DocumentStore.setCurrent(null);
                    AppUtils.refreshNeeded = true;

                    if (!paths.isEmpty())
                    {
                        String[] pathArray = paths.split(";");
                        List<File> scannedFiles = new ArrayList<>();
                        Document document = getCurrentDocument();

                        // Without an open document, the pages become a new document file whose
                        // path is highlighted after the reload. With an open document, the editor
                        // appends the scanned pages, and the batch paths are not passed to it.
                        if (document == null)
                        {
                            for (int i = 0; i < pathArray.length; i++)
                            {
                                scannedFiles.add(new File(pathArray[i]));
                            }

                            File swrd = Document.create(scannedFiles.get(0), scannedFiles);

                            lastModifiedImg = swrd.getAbsolutePath();
                            syncFile(swrd);
                            showFileCreatedSnackbar(swrd);
                        }
                        else
                        {
                            DocumentEditor editor = new DocumentEditor(document);
                            editor.appendScannedPages();
                            editor.save();
                            documentDirty = true;
                        }
                    }

                    // lastModifiedImg stays null for an empty batch or an existing document, so
                    // any stored pending selection is used instead.
                    openFolder(currentFolder, lastModifiedImg, true, gridRows, gridColumns);
                    updateEmptyState();
                }
                else
                {
                    // The crop session is cleared before a single image is cropped.
                    CropSession.setImage(null);
                    startCropActivity(imagePath, rotate, width, height, false, true, "");
                }
            }
            else
            {
                updateSelectionState();
                // When the capture is not RESULT_OK in document mode, editing of pendingFile is
                // reopened.
                if (mDocumentMode && pendingFile != null)
                    openDocumentEdit(pendingFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void reloadFolder(String folder, boolean invalidate, int rows, int columns)
    {
        // Always forces a reload and passes no selection, so a stored pending selection is used.
        loadFileList(folder, null, invalidate, rows, columns, true, true, true);
    }

    public void newCamera(View view)
    {
        openCamera();
    }

    public void newFile(View view)
    {
        AppUtils.trackEvent(getApplication(), getApplicationContext(), "P057");
        AppUtils.trackAnalytics("gallery", "add new from file system", null, null);
        startChooser("android.intent.action.GET_CONTENT", "file/*", getString(R.string.select_source), 3);
    }

    public void newFolder(View view)
    {
        createFolder();
    }

    public void newGallery(View view)
    {
        pickFromGallery();
    }

    /**
     * Keeps mDocumentMode and mCurrentFile in step with the active editor from AppUtils. Both are
     * cleared when there is none.
     */
    public final boolean checkDocumentMode()
    {
        DocumentEditor editor = AppUtils.getActiveEditor();
        if (editor != null)
        {
            mDocumentMode = true;
            mCurrentFile = editor.getDocument().getFile();
        }
        else
        {
            mDocumentMode = false;
            mCurrentFile = null;
        }
        return mDocumentMode;
    }
}
