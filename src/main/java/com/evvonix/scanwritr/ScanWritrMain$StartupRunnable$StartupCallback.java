/*
 * Continues start-up once InitTask reports a result code. It records migration and Dropbox-auth
 * flags from that code. When main is initialized, it also sets up the grid layout, the startup
 * dialog, Drive credentials, the progress dialog fragment, OCR indexing and old-file cleanup.
 * Whatever the init state, it then starts the session, ads, Drive and Dropbox managers, opens the
 * current folder, labels the account menu and registers the ConnectivityReceiver. Finally it posts
 * DelayedInitRunnable to finish. All of this runs inside onInitResult in the order written.
 */
package com.evvonix.scanwritr;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import app.dropbox.DropboxManager;
import cloud.GDriveManager;
import app.pdfexport.ProgressDialogFragment;

import startup.InitTask;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Async callback that receives the initialization result and continues startup.
 */
public class ScanWritrMain$StartupRunnable$StartupCallback implements InitTask.Listener {
    public final ScanWritrMain$StartupRunnable runnable;

    public ScanWritrMain$StartupRunnable$StartupCallback(ScanWritrMain$StartupRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onInitResult(int result) {
        ScanWritrMain main = this.runnable.main;
        // Result 0 sets Dropbox auth pending and the files_moving_2021 flag, 2 sets only the flag,
        // and any other code sets neither.
        if (result != 0) {
            if (result == 2) {
                AppUtils.setBooleanPref("files_moving_2021", true);
            }
        } else {
            ScanWritrMain.setDropboxAuthPending(main, true);
            AppUtils.setBooleanPref("files_moving_2021", true);
        }

        // Initializing is cleared before isInitialized is checked below.
        ScanWritrMain.setInitializing(this.runnable.main, false);

        if (ScanWritrMain.isInitialized(this.runnable.main)) {
            ScanWritrMain.setAndroidAuthPending(this.runnable.main, false);
            // Columns are set once now and again on each later layout pass of the grid.
            ScanWritrMain.getGridView(this.runnable.main).getViewTreeObserver().addOnGlobalLayoutListener(new ScanWritrMain$StartupRunnable$StartupCallback$LayoutListener(this));
            this.runnable.main.updateGridColumns();
            // The startup dialog is built only when no dialog is stored; a null result from
            // buildStartupDialog shows nothing.
            if (ScanWritrMain.getDialog(this.runnable.main) == null) {
                ScanWritrMain main2 = this.runnable.main;
                ScanWritrMain.setConfirmDialog(main2, AppUtils.buildStartupDialog((ScanWritrMain) this.runnable.activity));
                if (ScanWritrMain.getDialog(this.runnable.main) != null) {
                    ScanWritrMain.getDialog(this.runnable.main).show();
                }
            }
            if (this.runnable.main.isGooglePlayAvailable()) {
                // The credential asks for the getDriveScopes scopes and backs off exponentially on
                // retries; without Google Play it is not set here.
                ScanWritrMain.setDriveCredential(this.runnable.main, GoogleAccountCredential.usingOAuth2(this.runnable.main.getApplicationContext(), Arrays.asList(ScanWritrMain.getDriveScopes())).setBackOff(new ExponentialBackOff()));
            }
            // An existing fragment tagged AbxProgressDialog becomes current again; otherwise the
            // current one is cleared.
            Fragment fragment = this.runnable.main.getSupportFragmentManager().findFragmentByTag("AbxProgressDialog");
            if (fragment != null) {
                ProgressDialogFragment.setCurrent((ProgressDialogFragment) fragment);
            } else {
                ProgressDialogFragment.setCurrent(null);
            }
            // actionInProgress is static, so OCR cleanup and indexing start at most once while it
            // stays true, cleanup first, on the same index path, and only with storage write
            // permission or on API 33 and later, where it is never granted (as in
            // checkExternalStoragePermission).
            if (!ScanWritrMain.actionInProgress && (Build.VERSION.SDK_INT >= 33 || EasyPermissions.hasPermissions(this.runnable.main.appContext, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                ScanWritrMain.actionInProgress = true;
                OcrIndexService.startCleanup(this.runnable.main.appContext, AppUtils.getDocumentsDir());
                OcrIndexService.startIndexDir(this.runnable.main.appContext, AppUtils.getDocumentsDir());
            }
            // The source files older than the settings' days are deleted as the app starts.
            this.runnable.main.autoDeleteOldSourceFiles();
        }
        // The intro is skipped while a file is being selected or the camera is launching.
        if (!AppState.isSelectingFile() && !ScanWritrMain.isCameraLaunching(this.runnable.main)) {
            this.runnable.main.showIntroIfNeeded();
        }
        AppUtils.initSession();
        AppUtils.sessionState.refresh();
        // The ad view and ad layout are optional; each is used only when present.
        if (ScanWritrMain.getAdView(this.runnable.main) != null) {
            ScanWritrMain.getAdView(this.runnable.main).resume();
        }
        if (ScanWritrMain.getAdLayout(this.runnable.main) != null) {
            ScanWritrMain.getAdLayout(this.runnable.main).loadAd();
        }
        GDriveManager.getInstance().initialize(this.runnable.main.appContext);
        DropboxManager.getInstance().ensureDatabase(this.runnable.main.appContext);
        this.runnable.main.updateCloudProvider(true);
        // The same relative folder is opened and then selected in the navigation.
        ScanWritrMain.openFolder(this.runnable.main, AppUtils.getCurrentRelativeFolder());
        this.runnable.main.setProgressVisible(false);
        ScanWritrMain.callUpdateNavigationSelection(this.runnable.main, AppUtils.getCurrentRelativeFolder());
        String accountEmail = AppUtils.getStringPref("evvonix_username", "");
        String accountFirstName = AppUtils.getStringPref("evvonix_account_name", "");
        String accountLastName = AppUtils.getStringPref("evvonix_account_surname", "");
        // realEmail falls back to evvonix_username; empty means not signed in. Menu errors are
        // swallowed so they cannot stop startup.
        try {
            String realEmail = AppUtils.getStringPref("evvonix_username_real", accountEmail);
            if (ScanWritrMain.getAccountMenuItem(this.runnable.main) != null) {
                if (realEmail.equals("")) {
                    ScanWritrMain.getAccountMenuItem(this.runnable.main).setTitle(this.runnable.main.getString(R.string.not_signed_in));
                    // Once the account item exists, the signed-in item is used without a null
                    // check; any throw lands in the empty catch.
                    ScanWritrMain.getSignedInMenuItem(this.runnable.main).setVisible(false);
                } else {
                    if (accountFirstName.trim().equals("")) {
                        ScanWritrMain.getAccountMenuItem(this.runnable.main).setTitle(this.runnable.main.getString(R.string.signed_in_hello_noname));
                    } else {
                        // The first and last names replace the #NAME# and #SURNAME# markers; a
                        // blank first name uses the no-name greeting instead, even when a surname
                        // is stored.
                        ScanWritrMain.getAccountMenuItem(this.runnable.main).setTitle(this.runnable.main.getString(R.string.signed_in_hello_name).replace("#NAME#", accountFirstName).replace("#SURNAME#", accountLastName));
                    }
                    ScanWritrMain.getSignedInMenuItem(this.runnable.main).setVisible(true);
                }
            }
        } catch (Exception e) {
        }

        // One receiver instance is kept on main and created only when none is stored yet.
        if (ScanWritrMain.getConnectivityReceiver(this.runnable.main) == null) {
            ScanWritrMain.setReceiver(this.runnable.main, new ScanWritrMain$StartupRunnable$StartupCallback$ConnectivityReceiver(this));
        }
        // The CONNECTIVITY_CHANGE broadcasts drive ConnectivityReceiver's sync start and stop.
        this.runnable.main.registerReceiver(ScanWritrMain.getConnectivityReceiver(this.runnable.main), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // convertOldTwfFiles runs only while main reports busy.
        if (ScanWritrMain.isBusy(this.runnable.main)) {
            this.runnable.main.convertOldTwfFiles();
        }
        new Handler().postDelayed(new ScanWritrMain$StartupRunnable$StartupCallback$DelayedInitRunnable(this), 200L);
    }
}
