package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import account.SubscriptionCheck;
import app.pdfexport.AdManager;
import app.pdfexport.TraceLogger;
import app.dropbox.FileTransferUtils;
import app.dropbox.ThumbnailDownloader;
import permissions.PermissionHelper;
import permissionui.RationaleDialog;
import result.ResultLauncher;
import state.UiState;
import java.io.File;
import java.lang.reflect.Method;

public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.PermissionCallbacks, RationaleDialog.RationaleCallbacks {
    public File pendingFile;
    public String exportFileName;
    public boolean isActive;
    public boolean isBusy;
    public ResultLauncher scanResultLauncher;
    public Context appContext;
    public ResultLauncher importResultLauncher;
    public ResultLauncher editResultLauncher;
    public AbxViewFlipper viewFlipper;
    public LinearLayout contentLayout;
    public GoogleAccountCredential googleCredential;
    public LinearLayout bottomBar2;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public ResultLauncher accountResultLauncher;
    public ProgressBar progressBar;
    public int selectedCount;
    public AbxDragView dragView;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public ActionBar actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public FloatingActionButton addFab;
    public String currentPath = "";
    public String imagePath = null;
    public TraceLogger state = new TraceLogger();
    public boolean searchFlag = false;
    public String searchQuery = "";
    public int displayMode = 0;
    public boolean adsVisible = false;
    public boolean columnsReady = false;
    public boolean isSearching = false;
    public int selectedIndex = -1;
    public AlertDialog alertDialog = null;
    public AlertDialog optionsDialog = null;
    public AlertDialog exportDialog = null;
    public AlertDialog actionMode = null;
    public AlertDialog alertDialog2 = null;
    public AlertDialog deleteDialog = null;
    public AlertDialog activeDialog = null;
    public Dialog errorDialog = null;
    public PopupMenu overflowMenu = null;
    public Dialog loadingDialog = null;
    public Dialog confirmDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog cropDialog = null;
    public Handler handler = new Handler();
    public Object lock = new Object();
    public boolean configChanged = false;
    public AdView adView = null;
    public AdLayout adLayout = null;
    public InterstitialAd interstitialAd = null;
    public RelativeLayout adContainer = null;
    public LinearLayout adContainer2 = null;
    public LinearLayout bottomBar = null;
    public LinearLayout adContainer3 = null;
    public Button cloudTrialButton = null;
    public boolean scanMode = false;
    public BroadcastReceiver receiver = null;
    public MenuItem upgradeMenuItem = null;
    public MenuItem loginMenuItem = null;
    public MenuItem deleteAccountItem = null;
    public boolean exportFlag = false;
    public MenuItem cloudMenuItem = null;
    public PopupWindow popupWindow = null;
    public MenuItem menuItem = null;
    public LinearLayout contentFrame = null;
    public TextView titleView = null;
    public Toolbar toolbar = null;
    public TextView movingFilesText = null;
    public boolean documentMode = false;
    public int cloudStatusIndex = 0;
    public NavigationView navigationView = null;
    public boolean isProUser = false;
    public boolean created = false;

    /**
     * Files already reported as imported are skipped, so importing the same file twice adds no
     * second document. The target path comes only from the file name. The copy finishes before the
     * target is registered with addDocument.
     */
    public final void importFile2(File file) {
        if (FileTransferUtils.isAlreadyImported(file)) {
            return;
        }
        String parent = AppUtils.getDocumentPath(file.getName(), false);
        File target = new File(parent);
        copyIndexRecursively(file, target);
        AppUtils.addDocument(target);
    }

    /**
     * Handles the result for request code 4. Only a result that handleCloudActivityResult accepts
     * is acted on. Any exception, including one from a result with no data Intent, is logged
     * rather than rethrown.
     */
    public final void handleAuthResult(ActivityResult result) {
        try {
            Intent a2 = result.getData();
            if (handleCloudActivityResult(4, result.getResultCode(), a2)) {
                // -1 is Activity.RESULT_OK. Only then is an image path read from the "IMG_PATH"
                // extra, kept in imagePath and handed to the enhance step.
                if (result.getResultCode() == -1) {
                    String stringExtra = a2.getStringExtra("IMG_PATH");
                    this.imagePath = stringExtra;
                    startEnhanceActivity(stringExtra);
                    return;
                }
                // For any other result code the selection is refreshed. In document mode a kept
                // pendingFile is also reopened for editing.
                updateSelectionState();
                if (this.documentMode && this.pendingFile != null) {
                    openDocumentEdit(this.pendingFile.getAbsolutePath());
                }
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    public final void showSortOptions() {
        String[] strArr;
        String[] strArr2;
        // The custom order is only offered when cloud sync is off
        if (FileTransferUtils.isCloudEnabled()) {
            strArr = new String[]{"Name", "NameDesc", "Date", "DateDesc"};
            strArr2 = new String[]{getString(R.string.sort_name_az), getString(R.string.sort_name_za), getString(R.string.sort_new_old), getString(R.string.sort_old_new)};
        } else {
            strArr = new String[]{"Name", "NameDesc", "Date", "DateDesc", "Custom"};
            strArr2 = new String[]{getString(R.string.sort_name_az), getString(R.string.sort_name_za), getString(R.string.sort_new_old), getString(R.string.sort_old_new), getString(R.string.sort_custom)};
        }
        // The keys and labels arrays are parallel, so the same index picks both. If the stored key
        // is not offered, the index stays 0. For example, "Custom" saved while cloud sync is on
        // matches none of the 4 keys, so "Name" is preselected.
        String sortKey = AppUtils.getStringPref("pref_sort_by", "Name");
        int i = 0;
        for (int index = 0; index < strArr.length; index++) {
            if (sortKey.equals(strArr[index])) {
                i = index;
                break;
            }
        }
        showSortDialog(strArr2, strArr, i);
    }

    public final void openDocument(String path, boolean bool, int isDocEnhanceAllowed, int openRadio, boolean bool2, boolean bool3, boolean bool4) {
        loadFileList(path, null, bool, isDocEnhanceAllowed, openRadio, bool2, bool3, bool4);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The first visible position must be read before the adapter is detached, because
        // afterwards the grid no longer has it.
        if (gridView != null) {
            AppUtils.gridScrollPosition = gridView.getFirstVisiblePosition();
            gridView.setAdapter(null);
        }
        // Marks that the grid was reset by a configuration change.
        this.configChanged = true;
        this.drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d("ScanWritrMain", "UPDATE:onCreate: ");
            // The theme has to be set before super.onCreate and setContentView for it to apply to
            // the inflated views.
            setTheme(R.style.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            this.created = true;
            if (AppUtils.isFavoritesEnabled()) {
                initDefaultSettings();
            }
            appContext = this;
            AppUtils.initialize(getApplication(), getApplicationContext(), "P001");
            setContentView(R.layout.main);
            registerResultLaunchers();
            this.progressBar = (ProgressBar) findViewById(R.id.pb_progress);
            this.contentLayout = (LinearLayout) findViewById(R.id.toolbar_select_file);
            this.bottomBar2 = (LinearLayout) findViewById(R.id.toolbar_search_mode);
            this.actionButton = (Button) findViewById(R.id.btnSelectFileOK);
            this.adContainer3 = (LinearLayout) findViewById(R.id.llUpgradeCloud);
            this.cloudTrialButton = (Button) findViewById(R.id.btnCloudTrialInProgress);
            this.movingFilesText = (TextView) findViewById(R.id.txtMovingFiles);
            this.movingFilesText.setText(R.string.moving_files);
            gridView = (AbxDraggableGridView) findViewById(R.id.gvLibrary);
            this.dragView = (AbxDragView) findViewById(R.id.dvLibrary);
            gridView.setDragView(this.dragView);
            this.dragView.setGridView(gridView);
            // Subscription and ad setup has its own catch, so a failure there is logged and the
            // rest of the screen setup still runs.
            try {
                if (!AppUtils.controller.hasSubscription()) {
                    // The real username is preferred and "evvonix_username" is the fallback. With
                    // neither stored, no check is started.
                    String username = AppUtils.getStringPref("evvonix_username_real", AppUtils.getStringPref("evvonix_username", ""));
                    if (!username.equals("")) {
                        new SubscriptionCheck(new SubscriptionCheck.Callback() {
                            @Override
                            public void onResult(int i) {
                                // 2 means the check could not be completed
                                if (i != 2) {
                                    // Only 0 marks the subscription as active. Any other code
                                    // except 2 clears it.
                                    AppUtils.setBooleanPref("evvonix_subscription", i == 0);
                                }
                            }
                        }).start(new String[]{username});
                    }
                }
                AdManager.resetAdState();
                this.adContainer = (RelativeLayout) findViewById(R.id.adLayout);
                this.adContainer2 = (LinearLayout) findViewById(R.id.adLayoutWrapper);
                this.bottomBar = (LinearLayout) findViewById(R.id.llRemoveAds);
                AppState.setAdContainer(this.adContainer);
                // Exactly one banner source is set up. With Amazon ads, adLayout is filled and
                // adView stays null; otherwise the reverse. The interstitial is only loaded when
                // shouldShowInterstitial allows it.
                if (AppUtils.useAmazonAds()) {
                    this.adLayout = AppState.getAmazonBannerAd(this);
                    this.interstitialAd = AppState.getInterstitialAd(this);
                    if (AppUtils.shouldShowInterstitial(this)) {
                        loadInterstitialAd();
                    }
                } else {
                    this.adView = AppState.getBannerAd(this);
                }
            } catch (Throwable th) {
                AppUtils.logException(th);
            }
            this.addFab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
            this.addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.onAddButtonClick(ScanWritrMain.this, view);
                }
            });
            Toolbar topToolbar = (Toolbar) findViewById(R.id.toolbar_top);
            // The toolbar must be installed as the support action bar before getSupportActionBar
            // can return it.
            setSupportActionBar(topToolbar);
            this.actionBar = getSupportActionBar();
            this.actionBar.z(true);
            this.actionBar.u(true);
            this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, topToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toolbar navigation click and the system back press both go to
            // handleBackNavigation, so the two behave the same.
            this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            });
            this.drawerToggle.syncState();
            this.navigationView = (NavigationView) findViewById(R.id.nav_view);
            this.navigationView.setNavigationItemSelectedListener(createNavigationListener());
            this.upgradeMenuItem = this.navigationView.getMenu().findItem(R.id.drawer_upgrade);
            this.upgradeMenuItem.setVisible(this.exportFlag);
            this.loginMenuItem = this.navigationView.getMenu().findItem(R.id.nav_login);
            this.deleteAccountItem = this.navigationView.getMenu().findItem(R.id.drawer_delete_account);
            this.contentFrame = (LinearLayout) findViewById(R.id.content_frame);
            this.titleView = (TextView) findViewById(R.id.txtNoDocuments);
            this.toolbar = (Toolbar) findViewById(R.id.toolbar_top);
            Button remove_ads = (Button) findViewById(R.id.btnRemoveAds);
            if (remove_ads != null) {
                remove_ads.setText(AppUtils.formatPromoText(getString(R.string.export_pay_get_rid_of_ads)));
            }
            this.isProUser = showIntroIfNeeded();
            // A free promotion marks the user as subscribed before the billing listeners are set
            // up. toggleAds can then run a second time below if ads are enabled.
            if (AppUtils.getStringPref("isFreePromotion", "no").equals("yes")) {
                InAppPurchaseManager.setSubscribed(true);
                try {
                    AppState.applyFlags();
                    toggleAds();
                } catch (Throwable th2) {
                    AppUtils.logException(th2);
                }
            }
            setupBillingListeners();
            if (AppState.adsEnabled) {
                toggleAds();
            }
            setupDragListener();
            boolean wasCreated = false;
            // If the incoming intent was handled here, the file selection is cancelled. In that
            // case the panel choice, attachMain and start tracking are all skipped for this
            // instance.
            if (shouldProcessIntent(savedInstanceState)) {
                wasCreated = handleIncomingIntent();
            }
            if (wasCreated) {
                doCancelSelectFile(null);
            } else {
                // Panel 3 is shown when a selection survives in AppState, panel 0 otherwise.
                if (AppState.hasSelection()) {
                    showPanel(3);
                } else {
                    showPanel(0);
                }
                System.gc();
                AppState.attachMain(this);
                // The start event is tracked only once per first run. It is tagged by whether a
                // username is stored.
                if (AppState.consumeFirstRun()) {
                    if (AppUtils.getStringPref("evvonix_username", "").equals("")) {
                        AppUtils.trackEvent("app", "start", "unregistered", null);
                    } else {
                        AppUtils.trackEvent("app", "start", "registered", null);
                    }
                }
            }
            setupToolbarTouchListener();
            // Both flags are cleared last, after all setup that could change them.
            this.isActive = false;
            this.isBusy = false;
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            });
        } catch (Throwable th3) {
            Log.e("ScanWritrMain", "onCreate: ", th3);
            AppUtils.logException(th3);
        }
    }

    public void onCreateNewClick(View view) {
        onCreateClick(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.scanwritrmenu, menu);
            this.searchMenuItem = menu.findItem(R.id.menu_send_fav_email);
            if (AppUtils.isFavoritesEnabled()) {
                this.searchMenuItem.setVisible(true);
                this.searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // With nothing selected, a message asks the user to select documents.
                            // Otherwise the selection is emailed.
                            if (AppUtils.documentAdapter.getSelectedItems().size() < 1) {
                                ScanWritrMain main = ScanWritrMain.this;
                                ScanWritrMain.setBusyDialog(main, AppUtils.createMessageDialog(main.appContext, R.string.email, R.string.export_select_documents, false, null));
                            } else {
                                ScanWritrMain.sendSelectedByEmail(ScanWritrMain.this);
                            }
                            return true;
                        } catch (Throwable th) {
                            AppUtils.logException(th);
                            return false;
                        }
                    }
                });
            } else {
                this.searchMenuItem.setVisible(false);
            }
            this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            // Both callbacks run the search on every call. a returns true and b returns false.
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean a(String str) {
                    ScanWritrMain.this.runSearch(str);
                    return true;
                }

                @Override
                public boolean b(String str) {
                    ScanWritrMain.this.runSearch(str);
                    return false;
                }
            });
            this.searchView.setQueryHint(getResources().getString(R.string.search));
            this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    try {
                        ScanWritrMain.this.resetSearchState(true);
                        ScanWritrMain.onSearchClosed(ScanWritrMain.this);
                        return false;
                    } catch (Throwable th) {
                        AppUtils.logException(th);
                        return false;
                    }
                }
            });
            this.searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ScanWritrMain.onSearchOpened(ScanWritrMain.this);
                        if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                            ScanWritrMain.getSearchView(ScanWritrMain.this).requestFocus();
                        }
                    } catch (Throwable th) {
                        AppUtils.logException(th);
                    }
                }
            });
            // A kept query is put back without submitting it, and the search view is expanded to
            // show it.
            if (this.searchQuery != null && !this.searchQuery.equals("")) {
                this.searchView.setQuery(this.searchQuery, false);
                setSearchIconified(false);
            }
            this.cloudMenuItem = menu.findItem(R.id.menu_cloud);
            if (this.cloudMenuItem != null) {
                // The flipper is looked up even when the cloud item is hidden, so it is available
                // to toggleCloudStatusFlipper.
                this.viewFlipper = (AbxViewFlipper) MenuItemCompat.getActionView(this.cloudMenuItem).findViewById(R.id.cloud_status_flipper);
                if (!FileTransferUtils.isCloudEnabled()) {
                    this.cloudMenuItem.setVisible(false);
                }
                ImageButton cloudButton = (ImageButton) this.viewFlipper.findViewById(R.id.cloud_status_button);
                if (cloudButton != null) {
                    cloudButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileTransferUtils.onStatusButtonClick();
                        }
                    });
                }
                Log.d("ScanWritrMain", "onCreateOptionsMenu: menuFlipper " + this.viewFlipper);
            }
            this.menuItem = menu.findItem(R.id.menu_overflow);
            if (this.menuItem != null) {
                ImageButton overflowButton = (ImageButton) MenuItemCompat.getActionView(this.menuItem).findViewById(R.id.menu_overflow_button);
                if (overflowButton != null) {
                    overflowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ScanWritrMain.showOverflowMenu(ScanWritrMain.this, view);
                        }
                    });
                    return super.onCreateOptionsMenu(menu);
                }
                return super.onCreateOptionsMenu(menu);
            }
            // Every path, including a failure, returns the superclass result.
            return super.onCreateOptionsMenu(menu);
        } catch (Throwable th) {
            try {
                AppUtils.logException(th);
            } catch (Throwable th2) {
                return super.onCreateOptionsMenu(menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        try {
            // The downloader is stopped on every destroy, whether or not this instance is still
            // the attached main activity.
            super.onDestroy();
            ThumbnailDownloader.stop();
            // Adapter state, ads and controller listeners are handled only when detachMain returns
            // true. Otherwise the adapter is just released.
            if (AppState.detachMain(this)) {
                if (AppUtils.documentAdapter != null) {
                    AdapterView grid = gridView;
                    if (grid != null) {
                        AppUtils.gridScrollPosition = grid.getFirstVisiblePosition();
                    }
                    AppUtils.documentAdapter.saveState();
                }
                // Ads are released only if this instance created a banner.
                if (this.adView != null || this.adLayout != null) {
                    AppState.releaseAds();
                }
                // The listeners are cleared so the controller does not call back into a destroyed
                // activity.
                AppUtils.controller.setListener(null);
                AppUtils.controller.setStatusListener(null);
                // The controller is shut down only when the activity is really finishing, not when
                // it is recreated.
                if (isFinishing()) {
                    AppUtils.controller.shutdown();
                }
                // In scan mode, destroying the attached main activity ends the whole process.
                if (this.scanMode) {
                    System.exit(0);
                }
            } else if (AppUtils.documentAdapter != null) {
                AppUtils.documentAdapter.release();
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_search_item) {
                startSearch();
            } else if (itemId == android.R.id.home) {
                openDocumentOrPrompt();
            } else if (itemId == R.id.menu_cloud) {
                FileTransferUtils.startSync();
            }
            // Every item is reported as handled, including unknown ids and failed handling, so
            // none fall through to the superclass.
            return true;
        } catch (Throwable th) {
            try {
                AppUtils.logException(th);
                return true;
            } catch (Throwable th2) {
                return true;
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPause() {
        try {
            // These flags are cleared first, so they are correct even if a later dismiss throws.
            this.isActive = false;
            UiState.mainResumed = false;
            super.onPause();
            // All showing dialogs and popups are closed on pause, so none stays attached to the
            // window while the activity is in the background.
            if (this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
            if (this.optionsDialog != null && this.optionsDialog.isShowing()) {
                this.optionsDialog.dismiss();
            }
            if (this.exportDialog != null && this.exportDialog.isShowing()) {
                this.exportDialog.dismiss();
            }
            if (this.actionMode != null && this.actionMode.isShowing()) {
                this.actionMode.dismiss();
            }
            if (this.alertDialog2 != null && this.alertDialog2.isShowing()) {
                this.alertDialog2.dismiss();
            }
            if (this.errorDialog != null && this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            if (this.deleteDialog != null && this.deleteDialog.isShowing()) {
                this.deleteDialog.dismiss();
            }
            if (this.activeDialog != null && this.activeDialog.isShowing()) {
                this.activeDialog.dismiss();
            }
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
            if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (this.cropDialog != null && this.cropDialog.isShowing()) {
                this.cropDialog.dismiss();
            }

            dismissPopupMenu();
            if (this.adView != null) {
                this.adView.pause();
            }
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
            }
            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass result is taken first and returned on every path, including failures.
        boolean visibility = super.onPrepareOptionsMenu(menu);
        try {
            // The count is recomputed on each preparation and is 0 when there is no adapter.
            this.selectedCount = 0;
            if (AppUtils.documentAdapter != null) {
                this.selectedCount = AppUtils.documentAdapter.getSelectedItems().size();
            }
            // The ".search" folder marks search mode. The search view is expanded, and the search
            // action and overflow item are hidden.
            boolean search = AppUtils.getCurrentFolder().equals(".search");
            if (search) {
                this.searchView.setIconified(false);
            }
            boolean findItem = this.selectedCount > 0;
            boolean cloudEnabled = FileTransferUtils.isCloudEnabled();
            menu.findItem(R.id.menu_search_item).setVisible(!this.documentMode && !search);
            menu.findItem(R.id.menu_search).setVisible(search);
            menu.findItem(R.id.menu_overflow).setVisible(!search);
            // Cloud sync is enabled only when cloud is on, nothing is selected and the activity is
            // not in document mode.
            menu.findItem(R.id.menu_cloud).setEnabled(cloudEnabled && (!findItem) && !this.documentMode);
            toggleCloudStatusFlipper(cloudStatusIndex);
            // Make icons visible in the overflow menu
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                // setOptionalIconsVisible is not public, so it is called by reflection. If that
                // fails, the error is logged and the menu is shown as prepared.
                try {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, Boolean.TRUE);
                    return visibility;
                } catch (Throwable th) {
                    AppUtils.logException(th);
                    return visibility;
                }
            }
            return visibility;
        } catch (Throwable th2) {
            try {
                AppUtils.logException(th2);
                return visibility;
            } catch (Throwable th3) {
                return visibility;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This activity is passed as the callback target, since it implements
        // PermissionHelper.PermissionCallbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            // Coming back from the stopped state always clears the searching flag.
            this.isSearching = false;
        } catch (Throwable th) {
            AppUtils.logException(th);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
