/*
 * Keeps one static reference to the running main screen and forwards calls from other screens and
 * from background work to it. Every forwarding method checks for null, so between detachMain and
 * the next attachMain these calls do nothing, or answer null or false. Calls that may come from
 * worker threads are posted with runOnUiThread; the rest run on the caller's thread. Static state
 * also lives here and outlives one screen: the pick type, the kept selection, the last crop, and
 * the ad views. The ad views are made once, added to the container, and torn down together by
 * releaseAds.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dropbox.SyncProvider;
import app.pdfexport.AdManager;
import document.FileTextExtractor;

/**
 * The running main screen (ScanWritrMain) for the other screens and the background work, and the
 * state that outlives one instance of it: the kept selection, the file picked for another app,
 * the last scan, the ad views. Without an attached main screen the forwarding members do
 * nothing (and answer null or false).
 */
public class AppState {
    /**
     * The attached main screen. It is null between detachMain and the next attachMain, and every
     * forwarding method below tests for that.
     */
    public static ScanWritrMain main;
    public static boolean firstRun = true;
    /** Whether the main screen is in front (between its onResume and onPause). */
    public static boolean activityResumed;
    /** Whether ads may show: cleared by a purchase that removes them, or a failed purchase. */
    public static boolean adsEnabled = true;
    /** The network state the connectivity receiver saw last. */
    public static boolean networkConnected;
    public static File scanDirectory;
    /** The kind of file picked for another app (GET_CONTENT): 1 images, 0 any; -1 when none is. */
    public static int pickType = -1;
    /** The picture of a new scan being cropped; null while an existing page is cropped again. */
    public static String pendingImagePath;
    /**
     * Raw list holding the kept selection. updateSelectedFiles and notifyFolderChanged replace it
     * rather than change it in place, so a list got earlier from getSelectedFiles keeps its old
     * contents.
     */
    public static List selectedFiles = new ArrayList();
    /** The last crop: its corners (x, y four times) and rotation. */
    public static final int[] slots = new int[9];
    /**
     * The container and the ad views are made lazily by the getters below and kept across main
     * screens until releaseAds clears them.
     */
    public static RelativeLayout adContainer;
    public static AdView bannerAd;
    public static AdLayout amazonBannerAd;
    public static InterstitialAd interstitialAd;

    public static void attachMain(ScanWritrMain activity) {
        main = activity;
    }

    /** Forgets activity if it is the attached main screen, and answers whether it was. */
    public static boolean detachMain(ScanWritrMain activity) {
        // The test is by identity. When a stale screen detaches after a newer one has attached,
        // the newer reference stays in place.
        if (main != activity) {
            return false;
        }
        main = null;
        return true;
    }

    public static Activity getActivity() {
        return main;
    }

    /** True once: for the first main screen since the app started. */
    public static boolean consumeFirstRun() {
        // Read, then cleared. The first caller gets true and every later caller gets false, until
        // the process restarts and the static initializer sets it again.
        boolean first = firstRun;
        firstRun = false;
        return first;
    }

    /* ===== The open document ===== */

    /** Whether the main screen has a document open. */
    public static boolean hasOpenDocument() {
        // isDocumentMode is asked only once main is non-null, so no attached screen means no open
        // document.
        return main != null && ScanWritrMain.isDocumentMode(main);
    }

    /** The document open on the main screen; null when none is. */
    public static FileTextExtractor getOpenDocument() {
        // Goes through hasOpenDocument, so getSwrdFile is only asked while a document is open.
        return hasOpenDocument() ? main.getSwrdFile() : null;
    }

    /** Marks the open document changed, so leaving it asks to save it. */
    public static void setDocumentModified(boolean modified) {
        if (main != null) {
            main.setDocumentModified(modified);
        }
    }

    public static File getScanDirectory() {
        return scanDirectory;
    }

    public static void setScanDirectory(File directory) {
        scanDirectory = directory;
    }

    public static void onFileChanged(File file) {
        if (main != null) {
            main.openFile(file);
        }
    }

    public static void indexForOcr(File file) {
        // Uses the application context kept in AppUtils, so it works without an attached main
        // screen; AppUtils.initialize must have run first.
        OcrIndexService.startUpdateFile(AppUtils.context, file.getAbsolutePath());
    }

    /* ===== The selection, and picking a file for another app ===== */

    /** Keeps the selected files, those still among all, for the next main screen. */
    public static void updateSelectedFiles(List selected, List all) {
        // Copies first, so later changes to the caller's list don't reach the kept one, then drops
        // files that are no longer in all. For example, selected [a, b] with all [b, c] keeps [b].
        selectedFiles = new ArrayList(selected);
        selectedFiles.retainAll(all);
    }

    public static List getSelectedFiles() {
        return selectedFiles;
    }

    /** Whether a file is picked for another app, so the main screen shows its select bar. */
    public static boolean hasSelection() {
        // Answers only whether a pick for another app is under way; a non-empty kept selection
        // does not count.
        return isSelectingFile();
    }

    /** Another folder is shown: the kept selection was the last one's. */
    public static void notifyFolderChanged() {
        selectedFiles = new ArrayList();
    }

    public static void setPickType(int type) {
        pickType = type;
    }

    public static void clearPickType() {
        pickType = -1;
    }

    /** Whether the main screen was started to pick a file for another app. */
    public static boolean isSelectingFile() {
        // -1 is the "none" value, so 0 (any file) and 1 (images) both count as picking.
        return pickType >= 0;
    }

    public static void setPendingImagePath(String path) {
        pendingImagePath = path;
    }

    public static String getPendingImagePath() {
        return pendingImagePath;
    }

    public static void resetSlots() {
        Arrays.fill(slots, 0);
    }

    /** Copies the last crop's corners into corners; answers its rotation. */
    public static int getSlots(int[] corners) {
        // Copies at most 8 values, so a shorter array receives only the first corners; slots[8]
        // holds the rotation. After resetSlots, every corner and the rotation are 0.
        System.arraycopy(slots, 0, corners, 0, Math.min(corners.length, 8));
        return slots[8];
    }

    /* ===== Messages and the main screen's views (posted to it, as cloud work calls from its own threads) ===== */

    public static void showMessage(final String message) {
        if (main != null) {
            // Posted because callers may be on worker threads, while the snackbar must be shown on
            // the UI thread.
            main.runOnUiThread(() -> main.showSnackbarShort(message));
        }
    }

    public static void showMessageRes(final int message) {
        if (main != null) {
            main.runOnUiThread(() -> main.showSnackbarShort(message));
        }
    }

    public static Snackbar showSnackbar(int message, int action, View.OnClickListener listener) {
        // Runs on the caller's thread, unlike showMessage. Without a main screen the answer is
        // null, so callers must test it before using the Snackbar.
        return main == null ? null : main.showActionSnackbarRes(message, action, listener);
    }

    public static Snackbar createSnackbar(int message, int action, View.OnClickListener listener, boolean refreshOnDismissal) {
        return main == null ? null : main.showPersistentActionSnackbarRes(message, action, listener, refreshOnDismissal);
    }

    public static void dismissDialogs() {
        if (main != null) {
            main.dismissDialog();
        }
    }

    /** Files are being moved: the main screen shows it. */
    public static void setProcessing(boolean processing) {
        if (main != null) {
            // Runs on the caller's thread, unlike setLoading, which posts its change.
            main.setProgressVisible(processing);
        }
    }

    /** Cloud work runs: the main screen shows it busy. */
    public static void setLoading(final boolean busy) {
        if (main != null) {
            main.runOnUiThread(() -> main.setLoadingState(busy));
        }
    }

    /** Ends the selection mode of the library. */
    public static void endSelectionMode() {
        if (main != null) {
            main.setSelectionMode(false);
        }
    }

    public static void refreshGallery(boolean scroll) {
        if (main != null) {
            main.refreshGallery(scroll);
        }
    }

    public static void updateLayout(boolean scroll, boolean refresh) {
        if (main != null) {
            main.refreshGalleryView(scroll, refresh);
        }
    }

    public static void refreshView() {
        if (main != null) {
            ScanWritrMain.runRefreshView(main);
        }
    }

    /** A cloud provider's sign-in is gone: the main screen disconnects it before it signs in again. */
    public static void disconnectProvider(Object provider) {
        if (main != null) {
            // The cast makes any argument that is not a SyncProvider throw ClassCastException.
            main.disconnectProvider((SyncProvider) provider);
        }
    }

    /** The Google Drive account's name; null without one. */
    public static String getGoogleAccountName() {
        // Read from the main screen's own activity preferences (getPreferences with MODE_PRIVATE),
        // not from the default preferences that AppUtils uses.
        return main == null ? null : main.getPreferences(Context.MODE_PRIVATE).getString("pref_google_account_name", null);
    }

    /** The Dropbox account's name; null without one. */
    public static String getDropboxAccountName() {
        return main == null ? null : main.getDropboxAccount();
    }

    /* ===== Purchases ===== */

    /** The purchases changed: the main screen shows or hides its ads and upgrade item. */
    public static void applyFlags() {
        if (main != null) {
            main.runOnUiThread(() -> main.toggleAds());
        }
    }

    /** An offer is being prepared: the main screen waits. */
    public static void pauseMain() {
        if (main != null) {
            // Unlike setLoading, this is not posted to the UI thread; it runs on the caller's
            // thread.
            main.setLoadingState(true);
        }
    }

    /** The offer is shown or given up; offline tells that it couldn't be had. */
    public static void resumeMain(boolean offline) {
        if (main != null) {
            main.showOfflineExportDialog(offline);
        }
    }

    /** Shows the purchase offer: each option with its label, button and product. */
    public static void showPurchaseOptions(String title, String message, ArrayList options, ArrayList labels, ArrayList buttons, ArrayList skus) {
        if (main != null) {
            main.showListDialog(title, message, options, labels, buttons, skus);
        }
    }

    /* ===== Ads: the views outlive one main screen ===== */

    public static void setAdContainer(RelativeLayout container) {
        adContainer = container;
    }

    public static AdView getBannerAd(Activity activity) {
        // Made once and added to adContainer, so setAdContainer must have run first, or addView on
        // a null container throws. Later calls return the same view whichever activity is passed.
        if (bannerAd == null) {
            bannerAd = new AdView(activity);
            bannerAd.setAdSize(AdSize.BANNER);
            bannerAd.setAdUnitId(activity.getString(R.string.admob_banner_unit_id));
            adContainer.addView(bannerAd);
        }
        return bannerAd;
    }

    public static AdLayout getAmazonBannerAd(Activity activity) {
        if (amazonBannerAd == null) {
            // Made and added the same way as the AdMob banner, with the same need for a container.
            amazonBannerAd = new AdLayout(activity);
            adContainer.addView(amazonBannerAd);
        }
        return amazonBannerAd;
    }

    public static InterstitialAd getInterstitialAd(Activity activity) {
        if (interstitialAd == null) {
            // Not added to adContainer, unlike the banners.
            interstitialAd = new InterstitialAd(activity);
        }
        return interstitialAd;
    }

    public static boolean isAdReady() {
        // Both must hold: purchases still allow ads, and AdManager reports a loaded ad.
        return adsEnabled && AdManager.adLoaded;
    }

    /** A network's ad failed: no banner shows. */
    public static void onAdFailed(int network) {
        if (main != null) {
            // network is not read here; any failure passes -1.
            main.showAdForMode(-1);
        }
    }

    /** A network's ad came: its banner shows (0 AdMob, 1 Amazon). */
    public static void onAdReceived(int network) {
        if (main != null) {
            main.showAdForMode(network);
        }
    }

    public static void releaseAds() {
        // Each banner is destroyed before the container drops its views. All fields are then
        // nulled, so the next getter makes fresh views, and setAdContainer must be called again
        // before that.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (amazonBannerAd != null) {
            amazonBannerAd.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        bannerAd = null;
        amazonBannerAd = null;
        interstitialAd = null;
        adContainer = null;
    }
}
