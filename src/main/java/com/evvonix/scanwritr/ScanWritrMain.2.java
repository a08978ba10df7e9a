package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.dropbox.DropboxManager;
import cloud.GDriveManager;
import app.pdfexport.BackgroundTask;
import app.pdfexport.PdfExportManager;
import app.pdfexport.TraceLogger;
import com.amazon.device.ads.AdLayout;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import errors.TransferException;
import text.FileTextExtractor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static fields are shared by every instance of this activity and survive its recreation;
 * collectSelectedFiles() empties selectedFiles each time it runs.
 */
public class ScanWritrMain extends AppCompatActivity implements r8.b_2.a_2, r5.d_2.c_2 {
    public static boolean actionInProgress;
    /**
     * The OAuth path in connectToGDriveRestWithOAuth() requests the same drive.file scope as a
     * literal string, so keep the two in step.
     */
    public static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file"};
    public static int currentPanel = 0;
    public static String currentFolderPath = "";
    public static String gdriveFolderName = ".gdrive";
    public static boolean driveAccountReset = false;
    public static String dropboxFolder = ".dropbox";
    public static boolean dropboxLoggedOut = false;
    /**
     * Holds File objects; collectSelectedFiles() reads and then clears it.
     */
    public static ArrayList selectedFiles = new ArrayList<>();
    public static List documentNames = new ArrayList<>();
    // Selected items that were expanded into their contents by collectSelectedFiles()
    public static ArrayList expandedSources = new ArrayList<>();
    public File pendingFile;
    public boolean driveWasEnabled;
    public boolean dropboxWasEnabled;
    public String driveAccessToken;
    public String driveRefreshToken;
    public String driveUserName;
    public d.b_2 authResultLauncher;
    public d.b_2 settingsLauncher;
    public Context appContext;
    public AbxViewFlipper viewFlipper;
    public LinearLayout bottomPanel;
    public GoogleAccountCredential driveCredential;
    public LinearLayout contentLayout;
    public Button button;
    public AbxDraggableGridView gridView;
    public d.b_2 exportResultLauncher;
    public d.b_2 importResultLauncher;
    public d.b_2 scanResultLauncher;
    public d.b_2 folderResultLauncher;
    public ProgressBar progressBar;
    public int actionBarHeight;
    public androidx.appcompat.app.b_2 drawerToggle;
    public DrawerLayout drawerLayout;
    public androidx.appcompat.app.a_2 actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public FloatingActionButton addFab;
    public String currentPath = "";
    public TraceLogger state = new TraceLogger();
    public Integer sortMode = 0;
    public boolean showTextIndex = false;
    public boolean busy = false;
    public boolean selectionMode = false;
    public Dialog errorDialog = null;
    public Dialog loadingDialog = null;
    public Dialog confirmDialog = null;
    public ProgressDialog progressDialog = null;
    public Handler uiHandler = new Handler();
    public boolean operationInProgress = false;
    public AdLayout adLayout = null;
    public LinearLayout adContainer = null;
    public boolean adsLoaded = false;
    public ArrayList requestedOrientations = new ArrayList<>();
    public BroadcastReceiver receiver = null;
    public MenuItem cloudMenuItem = null;
    public PopupWindow popupWindow = null;
    public MenuItem optionsMenuItem = null;
    public boolean searchActive = false;
    public LinearLayout contentFrame = null;
    public TextView titleView = null;
    public Toolbar toolbar = null;
    public boolean documentMode = false;
    public File currentFile = null;
    public boolean documentDirty = false;
    public NavigationView navigationView = null;
    public boolean dropboxAuthPending = false;
    public boolean androidAuthPending = false;

    /**
     * These static setters and call-throughs let the anonymous inner classes and other code reach
     * members by a single entry point, including private methods such as refreshGridAdapter().
     */
    public static void setErrorDialog(ScanWritrMain main, Dialog dialog) {
        main.errorDialog = dialog;
    }

    public static void callUpdateSyncState(ScanWritrMain main, boolean enabled) {
        main.updateSyncState(enabled);
    }

    public static void setProgressDialog(ScanWritrMain main, ProgressDialog dialog) {
        main.progressDialog = dialog;
    }

    public static boolean callSaveFile(ScanWritrMain main, File file, String name) {
        return main.saveFile(file, name);
    }

    // Panel 3 shows the bottom panel and hides the add button; all others do the opposite.
    private void setPanel(int panel) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE.
        currentPanel = panel;
        if (panel != 3) {
            bottomPanel.setVisibility(8);
            addFab.setVisibility(0);
            return;
        }
        bottomPanel.setVisibility(0);
        addFab.setVisibility(8);
    }

    public static void setConfirmDialog(ScanWritrMain main, Dialog dialog) {
        main.confirmDialog = dialog;
    }

    public static boolean callSaveFileStrict(ScanWritrMain main, File file, String name) throws TransferException {
        return main.saveFileStrict(file, name);
    }

    private void refreshGridAdapter() {
        AppUtils.gridAdapter.refresh();
        AppUtils.gridAdapter.notifyDataSetInvalidated();
    }

    public static void setReceiver(ScanWritrMain main, BroadcastReceiver broadcastReceiver) {
        main.receiver = broadcastReceiver;
    }

    public static void callOnDriveTokensReceived(ScanWritrMain main, String accessToken, String refreshToken, String user) {
        main.onDriveTokensReceived(accessToken, refreshToken, user);
    }

    public static void setDriveCredential(ScanWritrMain main, GoogleAccountCredential credential) {
        main.driveCredential = credential;
    }

    public static void callImportFiles(ScanWritrMain main, List list) throws FileNotFoundException, TransferException {
        main.importFiles(list);
    }

    /**
     * Each lock value is stored at most once, so repeated calls with the same value do not stack.
     * The requested orientation is recomputed from the full list every time, not just from this
     * value.
     */
    private void lockOrientation(Integer lock) {
        if (!requestedOrientations.contains(lock)) {
            requestedOrientations.add(lock);
        }
        setRequestedOrientation(AppUtils.getOrientation(this));
    }

    public static void setAdsLoaded(ScanWritrMain main, boolean loaded) {
        main.adsLoaded = loaded;
    }

    public static void callApplySortType(ScanWritrMain main, int sortType) {
        main.applySortType(sortType);
    }

    public static void setAndroidAuthPending(ScanWritrMain main, boolean pending) {
        main.androidAuthPending = pending;
    }

    public static void callOpenFile(ScanWritrMain main, File file) {
        main.openFile(file);
    }

    public static void setDriveAccessToken(ScanWritrMain main, String token) {
        main.driveAccessToken = token;
    }

    public static void callRefreshGridAdapter(ScanWritrMain main) {
        main.refreshGridAdapter();
    }

    /**
     * The value 21 here matches the request code passed to the permission request below.
     */
    @r8.a_2(21)
    private void startCamera() {
        if (r8.b_2.a(this, "android.permission.CAMERA")) {
            Intent intent = new Intent(this, DocumentSnapActivity.class);
            // The scan session is reset before every launch, so a new scan never starts with pages
            // from an earlier one.
            ScanSession.reset();
            intent.putExtra("ALLOW_MULTISCAN", true);
            intent.putExtra("ALLOW_ED", true);
            launchActivity(intent, 1);
            return;
        }
        // Without the camera permission nothing is launched; only the permission request is made.
        r8.b_2.f(this, getString(R.string.request_camera_permission), 21, "android.permission.CAMERA");
    }

    public static void setDriveRefreshToken(ScanWritrMain main, String token) {
        main.driveRefreshToken = token;
    }

    public static void callReloadList(ScanWritrMain main) {
        main.reloadList();
    }

    public static void setOperationInProgress(ScanWritrMain main, boolean inProgress) {
        main.operationInProgress = inProgress;
    }

    public static void callUpdateToolbar(ScanWritrMain main) {
        main.updateToolbar();
    }

    public static void setPendingFile(ScanWritrMain main, File file) {
        main.pendingFile = file;
    }

    public static void callShareFiles(ScanWritrMain main, List list) {
        main.shareFiles(list);
    }

    public static void setDropboxAuthPending(ScanWritrMain main, boolean pending) {
        main.dropboxAuthPending = pending;
    }

    public static void callEmailFiles(ScanWritrMain main, List list, String recipient) {
        main.emailFiles(list, recipient);
    }

    public static void setShowTextIndex(ScanWritrMain main, boolean show) {
        main.showTextIndex = show;
    }

    public static void callUpdateNavigationSelection(ScanWritrMain main, String path) {
        main.updateNavigationSelection(path);
    }

    public static void setDocumentDirty(ScanWritrMain main, boolean dirty) {
        main.documentDirty = dirty;
    }

    public static void callApplyFolderName(ScanWritrMain main, String name) {
        main.applyFolderName(name);
    }

    public static void setCurrentFile(ScanWritrMain main, File file) {
        main.currentFile = file;
    }

    public static void callApplyDocumentName(ScanWritrMain main, String name) {
        main.applyDocumentName(name);
    }

    /**
     * Connection happens in up to three stages. An existing client is reused. Otherwise a stored
     * session is restored. Only if that also yields no client does interactive authentication
     * start, and then this method returns without syncing.
     */
    public void connectToDropbox() {
        DropboxManager dropbox = DropboxManager.getInstance();
        if (dropbox.getClient() != null) {
            Log.d("ScanWritrMain", "connectToDropbox: already connected");
            return;
        }
        dropbox.restoreSession(appContext);
        if (dropbox.getClient() == null) {
            dropbox.startAuthentication(appContext);
            return;
        }
        // Look up the account e-mail in the background, then report the connection.
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return fetchAccountEmail((DbxClientV2[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                showConnectedMessage((String) result);
            }

            // A cached account e-mail is returned without any network call. The e-mail is stored
            // only after a successful lookup. If the lookup throws DbxException, an empty string
            // comes back and nothing is cached, so the next connect tries again.
            public String fetchAccountEmail(DbxClientV2... clients) {
                DbxClientV2Base client = clients[0];
                SharedPreferences sharedPreferences = ScanWritrMain.this.getSharedPreferences("dropbox", 0);
                String email = "";
                String cached = sharedPreferences.getString("userAccount", "");
                if (!cached.isEmpty()) {
                    return cached;
                }
                try {
                    email = client.users().getCurrentAccount().getEmail();
                    ScanWritrMain.this.getSharedPreferences("dropbox", 0).edit().putString("userAccount", email).apply();
                    return email;
                } catch (DbxException e) {
                    Log.e("ScanWritrMain", "doInBackground: ", e);
                    return email;
                }
            }

            public void showConnectedMessage(String email) {
                // An empty e-mail suppresses the message, but sync still starts.
                if (!email.isEmpty()) {
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showMessage(main.getString(R.string.connected_to_dropbox_as).replace("#user#", email));
                }
                DropboxManager.getInstance().startSync();
            }
        }.execute(new DbxClientV2[]{DropboxManager.getInstance().getClient()});
    }

    /**
     * Same as exportDocument with the three middle arguments fixed at 0, 0 and false.
     */
    public final String exportDocumentDefault(File file, String name) {
        return exportDocument(file, 0, 0, false, name);
    }

    /**
     * Returns false when template export is turned off, which is on by default, so the caller can
     * take another export path. Returns true once the template activity has been launched.
     */
    public final boolean openTemplateExport(Context context, boolean sendEmail, String recipient) {
        boolean useTemplate = AppUtils.getBooleanPref("pref_export_use_template", Boolean.TRUE);
        if (!useTemplate) {
            return false;
        }
        // Restriction depends on license flag bits. When sending e-mail, either bit 2 or bit 1
        // lifts it. Otherwise only bit 2 does. For flags = 1: e-mail is unrestricted, plain export
        // is restricted. For flags = 2 or 3: both are unrestricted. For flags = 0: both are
        // restricted.
        PdfExportManager.setRestricted(sendEmail
                ? (AppUtils.license.getFlags() & 2) == 0 && (AppUtils.license.getFlags() & 1) == 0
                : (AppUtils.license.getFlags() & 2) == 0);
        Intent intent = new Intent(context, TemplateExportActivity.class);
        intent.putExtra("SEND_EMAIL", sendEmail);
        intent.putExtra("MAIL_DEFAULT_RECIPIENT", recipient);
        // The export manager is prepared before the activity starts, and the result comes back
        // under request code 14.
        PdfExportManager.prepare();
        launchActivity(intent, 14);
        return true;
    }

    public final void setSelectionMode(boolean enabled) {
        try {
            selectionMode = enabled;
            refreshView();
            return;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return;
        }
    }

    public void showProgressDialog(String title, String message, int progress, int max) {
        try {
            // Posted to uiHandler, which was created on the thread that built this activity, so
            // this method may be called from a worker thread. Each call builds a new dialog and
            // replaces the stored reference.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScanWritrMain.setProgressDialog(ScanWritrMain.this, new ProgressDialog(ScanWritrMain.this));
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setTitle(title);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMessage(message);
                        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, which shows progress against
                        // max.
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgressStyle(1);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgress(progress);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMax(max);
                        // The user cannot dismiss the dialog; code that holds the reference has to
                        // close it.
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).setCancelable(false);
                        ScanWritrMain.getProgressDialog(ScanWritrMain.this).show();
                        return;
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                        return;
                    }
                }
            });
            return;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return;
        }
    }

    /**
     * Play Services present means the account-credential flow is used; otherwise the browser-style
     * OAuth flow with stored tokens is used.
     */
    public void connectToGDrive(boolean sync) {
        if (isPlayServicesAvailable()) {
            connectToGDriveRestWithPlayServices(sync);
            return;
        }
        connectToGDriveRestWithOAuth();
    }

    public final NavigationView.OnNavigationItemSelectedListener createNavigationListener() {
        ScanWritrMain activity = this;
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.drawer_preferences) {
                    ScanWritrMain.this.openPreferences();
                } else if (itemId == R.id.drawer_settings) {
                    ScanWritrMain.showSettings(ScanWritrMain.this, true, false);
                } else if (itemId == R.id.drawer_upgrade) {
                    ScanWritrMain.this.showUpgrade();
                } else if (itemId == R.id.drawer_rate) {
                    try {
                        AppUtils.rateApp((Activity) activity);
                    } catch (Exception e) {}
                } else if (itemId == R.id.drawer_about) {
                    ScanWritrMain.showAbout(ScanWritrMain.this);
                } else if (itemId == R.id.nav_local_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, ScanWritrMain.getLocalRoot());
                } else if (itemId == R.id.nav_dropbox_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, ScanWritrMain.getDropboxRoot());
                } else if (itemId == R.id.nav_gdrive_folder) {
                    ScanWritrMain.openFolder(ScanWritrMain.this, ScanWritrMain.getGDriveRoot());
                } else if (itemId == R.id.nav_login) {
                    ScanWritrMain.openLogin(ScanWritrMain.this);
                } else if (itemId == R.id.drawer_delete_account) {
                    // The grid stays disabled until the deletion callback runs. It is re-enabled
                    // whether or not deletion succeeded.
                    ScanWritrMain.this.showProgress(true);
                    ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(false);
                    new AccountDeletion(ScanWritrMain.this.appContext, new AccountDeletion.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            try {
                                ScanWritrMain.this.showProgress(false);
                                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                                return;
                            } catch (Throwable e) {
                                AppUtils.logError(e);
                                return;
                            }
                        }
                    }).start();
                }
                // 8388611 is Gravity.START. The drawer is closed after every item, including
                // unmatched ones, and the event is always reported as handled.
                ScanWritrMain.getDrawerLayout(ScanWritrMain.this).d(8388611);
                return true;
            }
        };
    }

    public void openDocument(String path) {
        editDocument(path, false);
    }

    public final void setButtonEnabled(boolean enabled) {
        try {
            if (enabled) {
                AppUtils.setAlpha(button, 1.0F);
                button.setEnabled(true);
                return;
            }
            AppUtils.setAlpha(button, 0.25F);
            button.setEnabled(false);
            return;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return;
        }
    }

    public void startSearch() {
        // The search path is stored before navigating, so currentPath no longer points at the
        // folder that was open.
        currentPath = AppUtils.getSearchPath();
        addFab.hide();
        dismissSnackBar();
        navigateToPath(".search");
    }

    public final void connectToGDriveRestWithOAuth() {
        if (GDriveManager.getInstance().isConnected()) {
            return;
        }
        try {
            // Tokens are loaded from preferences only when none is held in memory. A token already
            // set on this instance takes precedence over the stored one.
            if (driveAccessToken == null) {
                driveAccessToken = AppUtils.getStringPref("GDriveAccessToken", null);
                driveRefreshToken = AppUtils.getStringPref("GDriveRefreshToken", null);
                driveUserName = AppUtils.getStringPref("GDriveUser", null);
            }
            String accessToken = driveAccessToken;
            // With no token at all, the OAuth activity is started; its result arrives through
            // authResultLauncher, and this method does not connect.
            if (accessToken == null) {
                Intent intent = new Intent(this, GoogleOAuthActivity.class);
                intent.putExtra("GDriveScope", "https://www.googleapis.com/auth/drive.file");
                authResultLauncher.a(intent);
                return;
            }
            connectWithDriveTokens(accessToken, driveRefreshToken, driveUserName);
            return;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return;
        }
    }

    /**
     * Consumes the selection: selectedFiles is always empty afterwards, so a second call returns
     * an empty array. In document mode each selected item is expanded into its contained files,
     * and the items that were folders or documents are recorded in expandedSources for the caller.
     * Other items add their listing but are not recorded.
     */
    public final File[] collectSelectedFiles() {
        if (documentMode) {
            List list = new ArrayList<>();
            // Cleared on every document-mode call, so it describes only the most recent
            // collection.
            expandedSources.clear();
            ArrayList selection = selectedFiles;
            int size = selection.size();
            int index = 0;
            while (index < size) {
                Object item = selection.get(index);
                index++;
                File file = (File) item;
                list.addAll(AppUtils.listFiles(file, true, false));
                if (!AppUtils.isFolder(file) && !AppUtils.isDocument(file)) {
                    continue;
                }
                expandedSources.add(file);
            }
            selectedFiles.clear();
            File[] files = new File[list.size()];
            list.toArray(files);
            return files;
        }
        File[] files = new File[selectedFiles.size()];
        selectedFiles.toArray(files);
        selectedFiles.clear();
        return files;
    }

    public void editDocument(String path, boolean showCategory) {
        Intent intent = new Intent(this, DocumentEditActivity.class);
        intent.putExtra("TWF_PATH", path);
        // The name and dirty flag are forwarded only when the index file exists in the work
        // folder; otherwise the editor gets the path alone.
        File file = new File(AppUtils.getWorkFolder(), "swrd_index.txt");
        if (file.exists()) {
            intent.putExtra("SWRD_NAME", FileTextExtractor.readText(file));
            intent.putExtra("SWRD_DIRTY", documentDirty);
        }
        if (showCategory) {
            intent.putExtra("SHOW_DOC_CATEGORY", true);
        }
        // Results come back under request code 6.
        launchActivity(intent, 6);
    }

    // One-time default settings for the partner build.
    public final void applyPartnerDefaults() {
        try {
            // Runs at most once per install on partner builds. The guard flag is written before
            // the other settings, so if a later write throws, the remaining defaults are not
            // retried.
            if (!AppUtils.isPartnerBuild() || AppUtils.getBooleanPref("legeregnskap_settings_set", Boolean.FALSE)) {
                return;
            }
            AppUtils.setBooleanPref("legeregnskap_settings_set", true);
            AppUtils.setBooleanPref("pref_show_gdrive_folder", false);
            AppUtils.setBooleanPref("pref_show_dropbox_folder", false);
            AppUtils.setStringPref("pref_fav_email_1", "orgnumber@invoices.example");
            AppUtils.setStringPref("pref_fav_email_2", "caseworker@accounting.example");
            AppUtils.setStringPref("pref_fav_email_3", "post@accounting.example");
            AppUtils.setBooleanPref("pref_export_use_template", false);
            return;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return;
        }
    }

    public void openPreferences() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The enabled state of both cloud services is captured just before settings open, so it
        // reflects the values as they were before any change made there.
        driveWasEnabled = GDriveManager.getInstance().isEnabled();
        dropboxWasEnabled = DropboxManager.getInstance().isEnabled();
        settingsLauncher.a(intent);
    }

    public void connectToGDriveRestWithPlayServices(boolean sync) {
        if (GDriveManager.getInstance().isConnected()) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: Already connected");
            return;
        }
        Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: called.");
        // Availability is checked again here because this method is public and can be called
        // without going through connectToGDrive().
        if (!isPlayServicesAvailable()) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: google play services not available");
            showPlayServicesMissing();
            return;
        }
        // With no account chosen, the account picker is shown and no connection is attempted in
        // this call.
        if (driveCredential.getSelectedAccountName() == null) {
            Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: no account selected");
            chooseAccount();
            return;
        }
        Log.d("ScanWritrMain", "connectToGDriveRestWithPlayServices: OK");
        // The connected message is shown before the connection is made and regardless of whether
        // sync is enabled.
        showMessage(getString(R.string.connected_to_gdrive_as).replace("#user#", driveCredential.getSelectedAccountName()));
        // When sync is off, the manager is only marked enabled and no connection is opened.
        if (isGDriveSyncEnabled()) {
            GDriveManager.getInstance().connect(this, driveCredential, sync);
            return;
        }
        GDriveManager.getInstance().setEnabled(true);
    }

    public void showImportDialog() {
        // Ignored while another operation is running, so no second import can start on top of it.
        if (operationInProgress) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.import_dialog_view, null);
        dialog.setContentView(view);
        // Orientation 2 is ORIENTATION_LANDSCAPE; there the sheet's peek height is set to 400
        // pixels so more of it shows at once.
        if (getResources().getConfiguration().orientation == 2) {
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(400);
        }
        View newFolderButton = view.findViewById(R.id.btnNewFolder);
        View galleryButton = view.findViewById(R.id.btnNewFromGallery);
        View cameraButton = view.findViewById(R.id.btnNewFromCamera);
        // Folders cannot be created inside a document, so that option is hidden there.
        if (documentMode) {
            newFolderButton.setVisibility(8);
        }
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Every option closes the sheet before acting, including when folder creation is
                // refused.
                dialog.dismiss();
                if (ScanWritrMain.this.isRestrictedFolder()) {
                    ScanWritrMain main = ScanWritrMain.this;
                    main.showMessage(main.getString(R.string.note_allowed_here));
                    return;
                }
                ScanWritrMain.this.createNewFolder();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
                ScanWritrMain.this.importFromGallery();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
                ScanWritrMain.this.scanWithCamera();
            }
        });
        dialog.show();
    }

    /**
     * Exactly one of the three folder entries ends up checked. Any path that does not start with
     * the Dropbox or Drive prefix counts as local, including search and empty paths.
     */
    public final void updateNavigationSelection(String path) {
        if (path.startsWith(".dropbox")) {
            navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(true);
            navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(false);
            navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(false);
            return;
        }
        if (path.startsWith(".gdrive")) {
            navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(false);
            navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(true);
            navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(false);
            return;
        }
        navigationView.getMenu().findItem(R.id.nav_dropbox_folder).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_gdrive_folder).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_local_folder).setChecked(true);
    }
}
