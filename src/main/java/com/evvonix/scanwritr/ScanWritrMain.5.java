package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GoogleDriveProvider;
import app.dropbox.SyncProvider;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import app.pdfexport.BackgroundTask;
import app.pdfexport.DocumentEnhanceState;
import common.EditState;
import crop.CropData;
import events.EventCenter;
import events.EventDispatcher;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import ocr.OcrCache;
import permissions.PermissionHelper;
import result.ResultLauncher;
import sync.SyncQueue;

public class ScanWritrMain extends AppCompatActivity
		implements PermissionHelper.Callbacks, EventDispatcher.Listener
{
    public static List<File> pendingFiles = new ArrayList<>();
    public Snackbar snackbar;
    public ResultLauncher exportLauncher;
    public Context appContext;
    public ResultLauncher cameraLauncher;
    public AbxViewFlipper viewFlipper;
    public LinearLayout contentLayout;
    public GoogleAccountCredential driveCredential;
    public LinearLayout bottomBar;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public Bitmap bitmap;
    public AbxDragView dragView;
    public ActionBarDrawerToggle drawerToggle;
    public ActionBar actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public String currentPath = "";
    public String imagePath = null;
    public EditState editState = new EditState();
    public boolean columnsReady = false;
    public String searchQuery = "";
    public Integer sortMode = 0;
    public int pageIndex = 0;
    public int pageCount = 0;
    public boolean exportFlag = false;
    public boolean adsVisible = false;
    public int selectedIndex = -1;
    public AlertDialog deleteDialog = null;
    public AlertDialog alertDialog2 = null;
    public AlertDialog activeDialog = null;
    public Dialog errorDialog = null;
    public Dialog loadingDialog = null;
    public Dialog confirmDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog forgetDialog = null;
    public Handler uiHandler = new Handler();
    public boolean configChanged = false;
    public LinearLayout contentFrame = null;
    public MenuItem cloudMenuItem = null;
    public boolean upgradeVisible = false;
    public MenuItem upgradeMenuItem = null;
    public LinearLayout adContainer = null;
    public Toolbar toolbar = null;
    public boolean documentMode = false;
    public boolean documentDirty = false;
    public boolean isProUser = false;

    public final void addSelectedFilesTo(List<File> stampPaths)
    {
        // If the adapter has no selection, the static pendingFiles list is used instead. It is
        // then replaced with a fresh list, so those files are handed out once only.
        AbxGridAdapter adapter = (AbxGridAdapter) this.gridView.getAdapter();
        List<File> selectedFiles = new ArrayList<File>();

        try{
            selectedFiles = adapter.getFiles();
            if (selectedFiles.size() == 0){
                if(pendingFiles != null && pendingFiles.size() > 0){
                    selectedFiles = pendingFiles;
                    pendingFiles = new ArrayList<>();
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }

        // Results are appended to the caller's list, which is never cleared here. Protected
        // entries add nothing.
        for (File fileSelector : selectedFiles) {
            if (FileTransferUtils.isProtected(fileSelector)) continue;
            stampPaths.addAll(AppUtils.getFilesIn(fileSelector));
        }
    }

    public final void setCloudFolder(String folderName)
    {
        this.actionBar.D(folderName);
        ActionBarDrawerToggle drawerToggle =this.drawerToggle;
        if (drawerToggle != null) {
            drawerToggle.e(false);
            this.drawerToggle.h();
        }
    }

    public void updateProgressMessage(final String message, final int progress)
    {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // isShowing is checked when the update is posted. The dialog is read again on the
                // UI thread when the Runnable runs.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMessage(message);
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgress(progress);
                        } catch (Throwable t) {
                           AppUtils.logException(t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
           AppUtils.logException(t);
        }
    }

    public final void deleteFiles(List<File> filePaths, boolean permanent)
    {
        String folderDate = new String();
        for (File fileSelector : filePaths) {
            // Protected entries are skipped; a permanent delete still removes them.
            if (FileTransferUtils.isProtected(fileSelector)){
              if (permanent) FileTransferUtils.deletePermanently(fileSelector);

              continue;
            }
            // Names are joined with a trailing space, for example "a.jpg b.jpg ".
            folderDate = folderDate + fileSelector.getName()+ " ";
            if (permanent){
                FileTransferUtils.deletePermanently(fileSelector);
            }
            else
            {
                FileTransferUtils.moveToTrash(fileSelector);
            }
            boolean isDirectory = fileSelector.isDirectory();
            AppUtils.unindexFile(fileSelector);

            if(isDirectory)
            {
                OcrIndexService.startCleanup(appContext, fileSelector.getAbsolutePath());
            }
            else
            {
                OcrCache.remove(appContext, fileSelector.getAbsolutePath());
            }
        }
        if(documentMode)
        {
            // Queue the changed files for sync
            SyncQueue queue = AppUtils.getSyncQueue();
            // In document mode the whole input list is queued, protected entries included.
            queue.enqueueAll(filePaths);
            queue.flush();
            this.documentDirty = true;
        }
        AppUtils.logEvent(getApplication(),getApplicationContext(),"P020",folderDate);

    }

    public final void hideSearchMenuItem()
    {
        if (AppUtils.shouldHideSearch()) {
            if (this.searchMenuItem != null) {
                this.searchMenuItem.setVisible(false);
            }
        }
    }

    public final void printFiles(final List<File> files)
    {
        try
        {
            printDocuments(files);
        }
        catch (Throwable t)
        {
             AppUtils.logException(t);
             errorDialog = AppUtils.createErrorDialog(this.appContext,R.string.export_print_it,R.string.error_could_not_share,true,null);
        }
    }

    public final void setupToolbarTouchListener()
    {
        try {
            this.toolbar.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    try {
                        int toolbarHeight = ScanWritrMain.getToolbar(ScanWritrMain.this).getHeight();
                        int toolbarWidth = ScanWritrMain.getToolbar(ScanWritrMain.this).getWidth();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The toolbar height serves as the width of a square zone at each end.
                            // With width 1080 and height 168, a release between x 168 and 912
                            // starts a search, and x of 912 or more opens the overflow menu. At x
                            // 168 or less nothing is done here.
                            if (event.getX() > toolbarHeight && event.getX() < (toolbarWidth - toolbarHeight)) {
                                if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                                    ScanWritrMain.setSearchActive(ScanWritrMain.this, false);
                                    ScanWritrMain.this.startSearch();
                                }
                            }
                            else if (event.getX() >= (toolbarWidth - toolbarHeight)) {
                                View anchorView = ScanWritrMain.this.findViewById(R.id.menu_overflow);
                                if (anchorView != null) ScanWritrMain.showOverflowMenu(ScanWritrMain.this, anchorView);
                            }
                        }
                    } catch (Throwable t){ AppUtils.logException(t);}
                    // Returning false leaves the touch unconsumed, so the toolbar still gets its
                    // own handling of the event.
                    return false;
                }
            });
        } catch (Throwable t){ AppUtils.logException(t); }

    }

    public final void openFile(final File file)
    {

        // Outside this branch, and always for the root directory, the path opens directly.
        if (isGdriveConnectable()&&!file.equals(FileTransferUtils.getRootDir()))
        {
            BackgroundTask<Void, Void, Void> t = new BackgroundTask<Void, Void, Void>()
            {
                @Override
                public Void doInBackground(Void... params)
                {
                    FileTransferUtils.removeLocalCopy(file);
                    return null;
                }

                @Override
                public void onPostExecute(Void result)
                {

                    ScanWritrMain.this.setDeletingAccount(false);
                    // A file of size zero skips the checks below and opens its own path.
                    if (FileTransferUtils.getFileSize(file)!=0)
                    {
                        if (FileTransferUtils.isFolder(file))
                        {
                            ScanWritrMain.this.openPath(file.getAbsolutePath());
                        }
                        else
                        {
                            if (FileTransferUtils.isCloudOnly(file))
                            {
                                FileTransferUtils.downloadToLocal(file,true);
                            }
                            else if (FileTransferUtils.isPinnedFile(file))
                            {
                                ScanWritrMain.this.openPath(file.getAbsolutePath());
                            }
                            else
                            {
                                // The original goes to trash first. Its metadata is copied to the
                                // new copy before the copy is opened.
                                FileTransferUtils.moveToTrash(file);
                                File myCopy = FileTransferUtils.createCopy(file);
                                AppUtils.copyMetadata(file, myCopy);
                                ScanWritrMain.this.openPath(myCopy.getAbsolutePath());
                            }
                        }
                    }
                    else
                    {
                        ScanWritrMain.this.openPath(file.getAbsolutePath());
                    }
                }};
            // The busy flag is set before the task starts and cleared in onPostExecute on every
            // path.
            this.setDeletingAccount(true);
            t.execute(new Void[0]);
        }
        else
        {
            openPath(file.getAbsolutePath());
        }
    }

    public void finishPendingActivity()
    {
        try {
            // -1 means no pending request.
            if (this.selectedIndex > -1) {
                this.finishActivity(this.selectedIndex);
            }
        } catch (Throwable t){ AppUtils.logException(t);}
    }

    public final void setSearchIconified(boolean collapse){
        if (this.searchView == null) return;
         this.searchView.setIconified(collapse);
        // A collapsed search view shows the optional item, and an expanded one hides the search
        // item.
        if (collapse)
            showOptionalMenuItem();
        else
            hideSearchMenuItem();
    }

    /*
     * Call this method to print the whole list of files contained
     * one per page in a pdf file, then print that.
     */
    public final void printDocuments(final List<File> files)
    {

        // Returns before touching the busy flag or the grid when there is nothing to print.
        if (files==null||files.size()<1) return;

        // Busy state and the disabled grid stay in place until the adapter's onFinish runs.
        this.setDeletingAccount(true);
        this.gridView.setEnabled(false);

        // Get a print manager instance
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        // Assigning name to document
        String title = this.getString(R.string.app_name)+" Document";

        // Passing document adapter to print manager
        printManager.print(title, new PrintDocumentAdapter()
        {
            private int pageHeight;
            private int pageWidth;
            private int colorMode;
            private int topMargin;
            private int bottomMargin;
            private int leftMargin;
            private int rightMargin;
            private int lastHeight;
            private int lastWidth;
            private int lastColorMode;
            private int lastTopMargin;
            private int lastBottomMargin;
            private int lastLeftMargin;
            private int lastRightMargin;

            private PdfWriter writer = null;
            private boolean layoutChanged = true;
            private PrintAttributes attributes=null;
            private FileOutputStream output=null;



            // Page numbers are zero-based, matching the loop index in onWrite. PageRange.ALL_PAGES
            // spans 0 to Integer.MAX_VALUE, so it matches every file. An empty array matches none,
            // so nothing is written.
            private boolean isInRange(PageRange[] pageRanges, int pageNumber)
            {

                for (PageRange r: pageRanges) {
                    if (r.getStart()<= pageNumber&&r.getEnd()>=pageNumber) return true;
                }
                return false;
            }

            /*
            *Called when printing was canceled or finished.
            */
            @Override
            public void onFinish() {
               // This undoes the busy state and disabled grid set up in printDocuments, whether
               // the print job finished or was cancelled.
               try
               {
                    ScanWritrMain.this.dismissProgressDialog();
                    ScanWritrMain.this.setDeletingAccount(false);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                }
               catch(Throwable t){AppUtils.logException(t);}
            }

            /*
             * Layout the PDF document according to the selected print attributes.
             */
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata)
            {
                try
                {
                    // Mils are thousandths of an inch and PDF points are 1/72 inch. Integer
                    // division runs before the multiply, so 8500 mils gives 8 * 72 = 576 points,
                    // and 11690 mils gives 11 * 72 = 792.
                    this.pageHeight = newAttributes.getMediaSize().getHeightMils()/1000 * 72;
                    this.pageWidth = newAttributes.getMediaSize().getWidthMils()/1000 * 72;
                    this.colorMode =newAttributes.getColorMode();
                    this.topMargin = newAttributes.getMinMargins().getTopMils()/1000*72;
                    this.bottomMargin = newAttributes.getMinMargins().getBottomMils()/1000*72;
                    this.leftMargin = newAttributes.getMinMargins().getLeftMils()/1000*72;
                    this.rightMargin = newAttributes.getMinMargins().getRightMils()/1000*72;

                    // Setup pdf writer based on these attributes.
                    this.attributes = newAttributes;
                    writer = new PdfWriter(App.getAppContext(), newAttributes);
                    // The writer is built before this check, so a cancelled layout still leaves a
                    // writer for onWrite to reuse.
                    if (cancellationSignal.isCanceled() )
                    {
                        callback.onLayoutCancelled();
                        return;
                    }

                    // One page per file.
                    int pages = files.size();
                    PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("scanwritrdoc.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build();

                    // The layout changed if any attribute differs from the last layout
                    this.layoutChanged = (this.lastHeight != this.pageHeight)||
                            (this.lastWidth != this.pageWidth)||
                            (this.lastColorMode != this.colorMode)||
                            (this.lastTopMargin != this.topMargin)||
                            (this.lastBottomMargin != this.bottomMargin)||
                            (this.lastLeftMargin != this.leftMargin)||
                            (this.lastRightMargin != this.rightMargin);

                    // These must be stored after the comparison above, or the next layout would
                    // always compare equal.
                    this.lastHeight = this.pageHeight;
                    this.lastWidth = this.pageWidth;
                    this.lastColorMode = this.colorMode;
                    this.lastTopMargin = this.topMargin;
                    this.lastBottomMargin = this.bottomMargin;
                    this.lastLeftMargin = this.leftMargin;
                    this.lastRightMargin = this.rightMargin;

                    // Send the layout notificaton
                    callback.onLayoutFinished(pdi, this.layoutChanged);
                }
                catch(Throwable t) {AppUtils.logException(t);}
            }

            /*
             * Render the content into a PDF file.
             */
            @Override
            public void onWrite(final PageRange[] pageRanges,
                                final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal,
                                final WriteResultCallback callback)
            {

                try {
                    // Start to write files as pages from the first page.
                    if (this.output == null || !this.output.getChannel().isOpen()) {
                        this.output = new FileOutputStream(destination.getFileDescriptor());
                    }
                    if (this.writer == null)
                    {
                        this.writer = new PdfWriter(App.getAppContext(), this.attributes);
                    }


                    for (int index = 0; index < files.size(); index++)
                    {
                        // Check if this page is in the specified range.
                        if (isInRange(pageRanges, index))
                        {
                            // Cancellation is checked only before pages inside the requested
                            // ranges. Pages outside them never stop the loop.
                            if (cancellationSignal.isCanceled())
                            {
                                callback.onWriteCancelled();
                                this.writer.close();
                                this.writer = null;
                                return;
                            }

                            File file = files.get(index);
                            String text = ScanWritrMain.buildPageText(ScanWritrMain.this, file, AppUtils.pdfPassword);
                            writer.writePage(text,output);
                        }
                    }
                    this.writer.close();
                    this.writer = null;
                    callback.onWriteFinished(pageRanges);
                }
                catch(Throwable t)
                {
                    callback.onWriteFailed(ScanWritrMain.this.getString(R.string.error_save_file));
                    AppUtils.logException(t);
                }
                finally
                {
                    // Normal and cancelled exits have already closed and cleared the writer. This
                    // only closes one left open by an exception part way through the pages.
                    if (this.writer!=null)
                    {
                        this.writer.close();
                        this.writer = null;
                    }
                }
            }

        }, null);
    }

    public void showUpgradeMenuItem(final boolean visible)
    {
        try
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("ScanWritrMain", "run: requesting upgrade menu item");
                        // The flag is stored even when the menu item does not exist yet.
                        ScanWritrMain.setUpgradeVisible(ScanWritrMain.this, visible);
                        if (ScanWritrMain.getUpgradeMenuItem(ScanWritrMain.this) != null) {
                            ScanWritrMain.getUpgradeMenuItem(ScanWritrMain.this).setVisible(visible);
                        }
                    } catch (Throwable t){ AppUtils.logException(t);}
                }
            });
        } catch (Throwable t) { AppUtils.logException(t); }

    }

    public void updateSelectionState()
    {
        // The empty view is refreshed even when there is no current document.
        this.updateEmptyView();

        AbxGridAdapter document = AppUtils.currentDocument;
        if (document == null)
            return;

        int selectedCount = document.getSelectedItems().size();

        boolean hasCloudSelection = FileTransferUtils.isCloudAvailable();
        boolean hasLocalSelection = false;
        if (selectedCount > 0)
        {
            hasLocalSelection = true;
        }
        // Needs at least one selected item. When cloud is available, the current document must
        // also support local files.
        boolean allowAction = hasLocalSelection && (!hasCloudSelection
                || AppUtils.currentDocument.supportsType(AppUtils.StorageType.LOCAL_FILE));

        this.setActionButtonEnabled(allowAction);
    }


    public final void updateGridColumns()
    {
        try
        {
            // Check available width of grid
            int availableWidth = this.gridView.getWidth();

            // Determine if it is time to update the columns
            boolean isChanged = !this.columnsReady&& availableWidth > 0;
            // sortMode holds the last grid width seen. The columns are recomputed on the first
            // nonzero width, after a configuration change, or whenever the width differs from that
            // stored value.
            if
            (
                isChanged || this.configChanged  ||
                this.sortMode.intValue() != availableWidth
            )
            {
                this.configChanged = false;
                this.sortMode = availableWidth;
                // Buckets below 500 give 3 columns, 500 to 899 give 5, and 900 or more give 7. For
                // example, a 1080 wide grid in the smallest bucket gets 1080 / 3 = 360 per column.
                int screenSize = AppUtils.screenBucket(this.appContext,availableWidth);
                int columns;
                int columnWidth;
                if (screenSize < 500)
                {
                    columns = 3;
                    columnWidth = (int) ((float) availableWidth / 3);
                    this.gridView.setNumColumns(3);
                }
                else if (screenSize >= 500 && screenSize < 900)
                {
                    columns = 5;
                    columnWidth = (int) ((float) availableWidth / 5);
                    this.gridView.setNumColumns(5);
                }
                else if (screenSize >= 900)
                {
                    columns = 7;
                    columnWidth = (int) ((float) availableWidth / 7);
                    this.gridView.setNumColumns(7);
                }
                else
                {
                    columnWidth = 0;
                    columns = 0;
                }

                // pageCount receives the column width and pageIndex the column count. Both are
                // passed in that order to openFolderView and openDocument.
                this.pageCount = columnWidth;
                this.pageIndex = columns;
                this.gridView.setColumnWidth(columnWidth);
                this.columnsReady = true;
                if (AppUtils.currentDocument == null)
                {
                    this.openFolderView("", false, this.pageCount, this.pageIndex);
                }
                else
                {
                    this.searchQuery = AppUtils.currentDocument.getFolderPath();
                    AppUtils.currentDocument.bindTo(this.getApplicationContext(), this.gridView);
                    this.openDocument(this.searchQuery, false, this.pageCount, this.pageIndex, true, true, AppUtils.reloadPending);
                    // Cleared right after use so a pending reload is applied to one open only.
                    AppUtils.reloadPending = false;

                    if(AppUtils.pendingScrollPosition >0) this.scrollToPosition(AppUtils.pendingScrollPosition);
                }
            }
        }
        catch (Throwable t){ AppUtils.logException(t);}
    }

    public final boolean handleIncomingIntent()
    {
        try
        {
            Intent intent = this.getIntent();
            // Cleared before the intent is examined, so only the GET_CONTENT or PICK handler can
            // set a new value.
            AppState.clearSelectedIndex();
            if (intent != null)
            {
                if (intent.getAction().equals("android.intent.action.GET_CONTENT") || intent.getAction().equals("android.intent.action.PICK"))
                {
                    return this.handleGetContentIntent(intent);
                }
                else
                {
                    Set<String> categories = intent.getCategories();
                    boolean isDocumentOpen = categories != null && categories.contains("android.intent.category.BROWSABLE");
                    if (isDocumentOpen)
                    {
                        this.handleDocumentIntent(intent);
                    }
                    else
                    {
                        this.handleExternalIntent(intent);
                    }
                    // Only the GET_CONTENT or PICK path can return true. Any exception shows the
                    // toast and returns false.
                    return false;
                }
            }
        }
        catch(Throwable t)
        {
            Toast.makeText(this.getApplicationContext(),R.string.error_unable_to_open_image,Toast.LENGTH_LONG).show();
            AppUtils.logException(t);
        }
        return false;
    }


    public final void setLoadingOn()
    {
        this.openAccountSettings( true, false);
    }

    public final void shareSelectedFiles()
    {
        if (FileTransferUtils.isCloudAvailable())
        {
            List<File> ids = new ArrayList<File>();
            List<AppUtils.SelectedItem> selectedItems = AppUtils.selectedItems;
            for (AppUtils.SelectedItem item: selectedItems)
            {
                ids.add(item.getFile());
            }

            // With nothing selected nothing is shared. One file goes through shareFile and several
            // through shareFiles.
            if (ids.size() != 0)
            {
                if (ids.size() == 1)
                {
                    FileTransferUtils.shareFile(this.appContext, ids.get(0));
                    return;
                }
                FileTransferUtils.shareFiles(this.appContext, ids);
            }
        }
    }

    public void dismissProgressDialog()
    {
        try
        {
            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }
        }catch (Throwable t){ AppUtils.logException(t);}
    }

    public final void refreshOptionsMenu()
    {
        this.invalidateOptionsMenu();
    }

    public final boolean handleGetContentIntent(Intent intent)
    {
        try
        {
            BaseBundle extra = intent.getExtras();
            if (extra != null)
            {
                String packageName = extra.getString("com.evvonix.scanwritr.package.name");
                if (packageName != null)
                {
                    // A request carrying this app's own package name gets a toast and returns
                    // true. Every other request returns false.
                    if (packageName.equals(App.getAppContext().getPackageName()))
                    {
                        Toast.makeText(this, this.getString(R.string.files_already_in_scanwritr), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            }
            // Locale.ENGLISH keeps the lowercase mapping independent of the device locale, so
            // "IMAGE/PNG" still matches. Image types set index 1, and all other types set index 0.
            if (intent.getType().toLowerCase(Locale.ENGLISH).trim().startsWith("image/"))
            {
                AppState.setSelectedIndex(1);
            } else
            {
                AppState.setSelectedIndex(0);
            }
            return false;
        }catch(Throwable t)
        {
            AppUtils.logException(t);
            return false;
        }
    }

    public final void setupBillingListeners()
    {
        try
        {
            // Both listeners are registered before initBilling, so results produced during
            // initialization have a listener to reach.
            AppUtils.purchaseManager.setResultListener(new InAppPurchaseManager.PurchaseResultListener()
            {

                @Override
                public void onResult(boolean success) {
                    // onSyncComplete runs on the UI thread, while refresh runs on the thread that
                    // delivered the result.
                    ScanWritrMain.this.runOnUiThread(() -> onPurchaseDone());
                    EventCenter.instance.refresh();
                }

                private void onPurchaseDone() {
                    ScanWritrMain.onSyncComplete(ScanWritrMain.this);
                }
            });
            AppUtils.purchaseManager.setErrorListener(new InAppPurchaseManager.PurchaseErrorListener()
            {

                private void onPurchaseError()
                {
                    ScanWritrMain.onSyncComplete(ScanWritrMain.this);
                }

                @Override
                public void onError(int errorCode) {
                   try
                   {
                       // The syncing flag and adsEnabled change on the callback thread before the
                       // UI work is posted.
                       ScanWritrMain.setCloudSyncing(ScanWritrMain.this, false);
                       AppState.adsEnabled = false;
                       ScanWritrMain.this.runOnUiThread(() -> onPurchaseError());
                    }catch (Throwable t)
                    {
                        AppUtils.logException(t);
                    }
                }
            });
            AppUtils.purchaseManager.initBilling(ScanWritrMain.this);
        }catch (Throwable t)
        {
            AppUtils.logException(t);
        }
    }

    public final void sendFiles()
    {
        // currentDocument must be set. An empty selection sends nothing.
        List<File> files = AppUtils.currentDocument.getSelectedItems();
        if (files.size() == 1)
            FileTransferUtils.sendFile(files.get(0));
        else if (files.size() > 0)
            FileTransferUtils.shareFiles(this.appContext, files);
     }

    public void dismissSnackBar()
    {
        if (this.snackbar == null) return;
        this.snackbar.dismiss();
        // Cleared so a second call does nothing.
        this.snackbar = null;
    }

    public final boolean isStorageAvailable() {
        SyncProvider cloudFileShare = FileTransferUtils.getActiveProvider();
        // With no active provider, or a provider of another type, storage counts as available.
        if (cloudFileShare == null) return true;

        if (cloudFileShare instanceof GoogleDriveProvider) {
            return hasGoogleAccount();

        } else if (cloudFileShare instanceof DropboxManager) {
            return hasDropboxToken();
        }
        return true;
    }

    public final void reprocessFile(File file)
    {
        try {
            // When the resolved file is missing, the fallback is tried. If neither exists, the
            // method returns with no error dialog.
            File source = AppUtils.resolveFile(file, false);
            if (!source.exists()) {
                source = AppUtils.findFallbackFile(file, false, true);
            }
            if (!source.exists()) {
                return;
            }
            DocumentEnhanceState.setDisplayName(file.getAbsolutePath());
            String sourcePath = source.getAbsolutePath();
            int orientation = AppUtils.readOrientation(sourcePath);
            // Stored crop data, when valid, supplies the orientation in its last slot
            int[] stamps = new int[9];
            CropData.read(file, stamps);
            startCropActivity(sourcePath, CropData.isValid(stamps) ? stamps[8] : orientation, 0, 0, true, false, file.getAbsolutePath());
        } catch (Throwable t) {
            AppUtils.logException(t);
            errorDialog = AppUtils.createErrorDialog(this,
                    R.string.crop_and_enhance,
                    R.string.error_could_not_reprocess,
                    true,
                    null);
        }
    }

    public final void exportFiles(final List<File> files, final ExportAction action)
    {
        this.setDeletingAccount(true);
        this.gridView.setEnabled(false);
        final ScanWritrMain activity = this;


        new BackgroundTask<String, Integer, String>()
        {

            private boolean showOffer = false;

            @Override
            public String doInBackground(String... params)
            {
                String fileName = "";
                try {
                    // Actions other than FAX_IT and SAVE_TO_PHOTO_GALLERY do nothing here but
                    // still report "OK".
                    switch (action)
                    {
                        case FAX_IT:
                            sendFax(files);
                            break;
                        case SAVE_TO_PHOTO_GALLERY:
                            // Without entitlement bit 2, the import is skipped and an offer
                            // flagged when the store type is 0 or less or the page limit is below
                            // the file count. The break leaves the switch with the result still
                            // "OK".
                            if ((AppUtils.purchaseManager.getEntitlements() & 2) == 0)
                            {
                                if ((AppUtils.purchaseManager.getDefaultStoreType()<=0)||
                                        (AppUtils.purchaseManager.getPageLimit(2) < files.size()))
                                {
                                    showOffer = true;
                                    break;
                                }
                            }
                            forwardImportFiles(ScanWritrMain.this, files);
                            break;
                    }
                    // "OK" marks success. An exception leaves the empty string, which
                    // onPostExecute treats as failure.
                    fileName = "OK";
                }
                catch (Throwable t)
                {
                    AppUtils.reportError(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), t);
                }
                return fileName;
            }

            @Override
            public void onPostExecute(String fileName)
            {
                // The busy state and disabled grid are undone before either outcome is shown.
                ScanWritrMain.this.dismissProgressDialog();
                ScanWritrMain.this.setDeletingAccount(false);
                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                if (fileName.equals(""))
                {
                    ScanWritrMain.setBusyDialog(ScanWritrMain.this,
                            AppUtils.createErrorDialog(activity,
                                    R.string.share,
                                    R.string.error_could_not_share,
                                    true,
                                    null));
                }
                else
                {
                    if(showOffer)
                    {
                        AppUtils.purchaseManager.offerPurchase(1,activity);
                    }
                    else if(action == ExportAction.SAVE_TO_PHOTO_GALLERY)
                    {
                        // After a successful gallery import without entitlement bit 2, the gallery
                        // prompt is shown.
                        if ((AppUtils.purchaseManager.getEntitlements() & 2)==0)
                        {
                            ScanWritrMain.showGalleryPrompt(ScanWritrMain.this);
                        }
                    }

                }
            }

        }.start(new String[0]);
    }

    public enum ExportAction
    {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT;

        public static ExportAction[] allActions()
        {
             // The order matches the declaration order, and a new array is returned on every call.
             return new ExportAction[]{
                     ExportAction.SEND_AN_EMAIL_PDF,
                     ExportAction.SAVE_TO_PHOTO_GALLERY,
                     ExportAction.SHARE_JPEG,
                     ExportAction.SHARE_PDF,
                     ExportAction.SHARE_ASK,
                     ExportAction.PRINT_IT,
                     ExportAction.OPEN_PDF,
                     ExportAction.FAX_IT};
        }
    }
}
