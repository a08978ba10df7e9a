/*
 * Static helpers and shared state for every screen. initialize stores the application context and
 * makes the purchase manager; nearly every other member reads that context, so it must run first,
 * and then initDefaults makes the folders and sets workingPath and defaultImagePath. Folder paths
 * are built from the context's files, cache and external-files directories. The current folder is
 * kept relative to the library, or to the data folder for cloud mirrors, and turned absolute on
 * demand. A page's companion files are found by pageFile, which swaps the page's extension for a
 * suffix; the image, thumbnail, preview, text and backup helpers all build on it. copyFiles and
 * moveFiles record each source and target in transferredFiles, which prepareExport then reads.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dropbox.SyncProvider;
import app.pdfexport.OptionItem;
import document.DocumentPages;
import document.FileTextExtractor;
import index.FolderIndex;
import session.AppSession;
import sync.SyncQueue;
import twf.TwfDocument;
import twf.TwfException;

/**
 * What every screen shares: preferences, the app's folders and files, dialogs and messages,
 * logging and analytics, the maker's web service (host, credentials, login check), device and
 * image helpers, and the static state the screens hand to each other (the library grid's adapter,
 * the purchase manager, the drawn signature ...). App.onCreate calls initialize first.
 */
public class AppUtils {

    /**
     * The tag of every log line written here.
     */
    public static final String TAG = "ScanWritr";

    /* ===== Shared state ===== */

    public static Context context;

    /** The library grid's adapter (the folder or the open document's pages). */
    public static ScanDocument currentDocument;

    /** Purchases, entitlements and page limits; every purchase check goes through it. */
    public static InAppPurchaseManager purchaseManager;

    /** The strokes of the signature being drawn. */
    public static AbxEditPenMarker penMarker;

    /** Placed for a drawn signature; its strokes are in the signature data file. */
    public static String defaultImagePath;

    public static boolean saving;

    /** Set when the library changed on disk; the grid reloads its folder on the next open. */
    public static boolean reloadPending;

    public static int gridScrollPosition;

    public static List pendingFiles = new ArrayList();

    public static String exportOptions = "";

    public static String pdfPassword = "";

    /**
     * Made lazily by initSession; null until that runs.
     */
    public static AppSession sessionState;

    public static ActionHandler actionHandler;

    /** Source and target of each file of the last copyFiles / moveFiles. */
    public static List<TransferredFile> transferredFiles = new ArrayList<>();

    /** The last transfer's targets with their thumbnails, made by prepareExport. */
    public static List<ExportItem> pendingExports = new ArrayList<>();

    public static List<SelectedItem> selectedItems = new ArrayList<>();

    /**
     * Filled by setNativeInfo, then logged by initAfterNative and sent in getDeviceData; it stays
     * "" until the native side reports.
     */
    public static String nativeInfo = "";
    /**
     * Relative to the library, where "" is its top. Names starting with ".dropbox" or ".gdrive"
     * resolve under the data folder (see toAbsoluteFolder).
     */
    public static String currentRelativeFolder = "";
    /**
     * Set by initDefaults and by setCurrentDocumentPath; null before initDefaults runs.
     */
    public static String workingPath;
    /**
     * Non-null exactly while a document is open, which is what isDocumentOpen answers.
     */
    public static String currentDocumentPath;
    public static String currentBitmapPath = "";
    /**
     * Cached by applyAnalyticsSetting, so event logging does not read preferences each time; true
     * until that first runs.
     */
    public static boolean analyticsEnabled = true;

    /**
     * What checkLogin answers: OK for 200, INVALID_AUTH for 401, and WS_UNAVAILABLE for any other
     * code or any exception.
     */
    public enum LoginResult { OK, INVALID_AUTH, WS_UNAVAILABLE }

    public enum FileKind {
        LOCAL_FILE, LOCAL_DIRECTORY, CLOUD_FILE, CLOUD_DIRECTORY, CLOUD_ONLY_FILE, CLOUD_LOCALLY_CHANGED_FILE
    }

    public interface InputCallback { void onInput(String text); }

    public interface NameListener { void onNameEntered(String name); }

    public interface ActionHandler { void handle(int action, Activity activity); }

    /**
     * One entry for each file a transfer actually copied or moved; skipped and failed files get
     * none.
     */
    public static class TransferredFile {
        public final File source;
        public final File target;

        public TransferredFile(File source, File target) {
            this.source = source;
            this.target = target;
        }

        public File getSource() { return source; }

        public File getTarget() { return target; }
    }

    /**
     * Paired by prepareExport. thumbnail is the page-style -thumb.jpg path beside the file, which
     * may not exist.
     */
    public static class ExportItem {
        public final File file;
        public final File thumbnail;

        public ExportItem(File file, File thumbnail) {
            this.file = file;
            this.thumbnail = thumbnail;
        }

        public File getFile() { return file; }

        public File getThumbnail() { return thumbnail; }
    }

    public static class SelectedItem {
        public final File file;

        public SelectedItem(File file) { this.file = file; }

        public File getFile() { return file; }
    }

    /* ===== Start ===== */

    public static void initialize(Application app) {
        // The application context, not the Application itself. Every folder, preference and flag
        // helper here reads it.
        context = app.getApplicationContext();
        // Made before any purchase check, since isPurchased and the store checks call it directly.
        purchaseManager = new InAppPurchaseManager();
    }

    /** The default folders, made on the first start. */
    public static void initDefaults() {
        // The data folder is made first, although mkdirs on the thumbnails folder would make it
        // anyway.
        getDataFolder(true);
        new File(getDocumentsDir()).mkdirs();
        getTempDirPath(true);
        getCacheDirPath(true);
        new File(getThumbDir()).mkdirs();
        // While no document is open, new pages go to the cache folder.
        workingPath = getCacheDirPath(true);
        // Only the path is set; create is false, so the signature file's folder is not made here.
        defaultImagePath = getSignatureDataPath(false);
    }

    /** The native side's report of the installed package (see AbxNativeCPPWrapper.inte). */
    public static void setNativeInfo(String info) {
        // null becomes "", so getDeviceData never sends "null".
        nativeInfo = info == null ? "" : info;
    }

    public static void initAfterNative() {
        Log.i(TAG, "native: " + nativeInfo);
        applyAnalyticsSetting();
    }

    /**
     * Brings the state kept here in line with the disk: with reload, the library grid reloads its
     * folder on its next open. Level 0 also goes back to the library's top folder when the current
     * one is gone; level 2 (after the temp files are cleaned) makes the temp and cache folders again.
     */
    public static void refreshState(boolean reload, int level) {
        // OR-ed in, so a false reload never clears one already pending.
        reloadPending = reloadPending || reload;
        // Folders starting with "." (the cloud mirrors) are kept even when missing. For example,
        // "Work" deleted on disk turns into "", while a missing ".dropbox/Work" stays.
        if (level == 0 && !currentRelativeFolder.startsWith(".") && !new File(getCurrentFolderPath()).isDirectory()) {
            currentRelativeFolder = "";
        }
        if (level == 2) {
            // create true makes the temp and cache folders again after they were cleaned.
            getTempDirPath(true);
            getCacheDirPath(true);
        }
    }

    public static void initSession() {
        // Keeps an existing session; only the first call makes one.
        if (sessionState == null) {
            sessionState = new AppSession();
        }
    }

    /* ===== Preferences ===== */

    public static SharedPreferences getPreferences() {
        // The app-wide default preferences. AppState's Google account name reads the main screen's
        // own preferences instead.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setStringPref(String key, String value) {
        // apply writes to disk in the background, while later reads see the new value at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setIntPref(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /** The paper format chosen in the settings; "LastUsed" gives the one used last. */
    public static String getPaperFormatPref() {
        String format = getStringPref("pref_paper_format_basic", "LastUsed");
        // Two keys are involved: the setting and the format used last. "LastUsed" defers to the
        // latter, which is "Auto" when none was kept. For example, a setting of "A4" gives "A4";
        // "LastUsed" with last "Letter" gives "Letter".
        return format.equals("LastUsed") ? getStringPref("pref_paper_format_basic_last", "Auto") : format;
    }

    /** The enhance type (paper type) chosen in the settings; -1 gives the one used last. */
    public static int getDefaultFilterLevel() {
        // The preference is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException. "-1" falls back to the last used type, which is "0" when none was
        // kept.
        int type = Integer.parseInt(getStringPref("pref_def_document_enhance_type", "-1"));
        return type == -1 ? Integer.parseInt(getStringPref("pref_def_document_enhance_type_last", "0")) : type;
    }

    /* ===== Build and device flags (res/values/core.xml) ===== */

    public static boolean getFlag(int id) {
        // id must name a boolean resource; an unknown id throws Resources.NotFoundException.
        return context.getResources().getBoolean(id);
    }

    public static boolean isFavoritesEnabled() { return getFlag(R.bool.favorites_enabled); }

    public static boolean isGalleryDisabled() { return getFlag(R.bool.gallery_disabled); }

    public static boolean isCategoryEnabled() { return getFlag(R.bool.category_enabled); }

    public static boolean isSignatureUnavailable() { return getFlag(R.bool.signature_unavailable); }

    public static boolean isTemplateExportUnsupported() { return getFlag(R.bool.template_export_unsupported); }

    public static boolean skipIntro() { return getFlag(R.bool.skip_intro); }

    public static boolean shouldOpenAfterSave() { return getFlag(R.bool.open_after_save); }

    /** The non-GL page view; the flag is fixed for the process. */
    public static boolean isBugFixRendererEnabled() { return getFlag(R.bool.bugfix_renderer); }

    public static boolean isTwoColumn() { return getFlag(R.bool.two_column_layout); }

    public static String getLayoutMode() { return context.getString(R.string.layout_mode); }

    /** Grid items at the start that stay in place in two-column mode. */
    public static int getFixedCount() { return context.getResources().getInteger(R.integer.fixed_item_count); }

    /**
     * True only in the two-column layout with a positive fixed count.
     */
    public static boolean hasIndexOffset() { return getIndexOffset() > 0; }

    /** Grid positions before the first page of the open document. */
    public static int getIndexOffset() { return isTwoColumn() ? getFixedCount() : 0; }

    /** Startup waits while the files of the old public folder have not been moved yet. */
    public static boolean needsStartupDelay() { return !getBooleanPref("files_moving_2021", false); }

    /**
     * Both isAmazonAdsEnabled forms answer exactly this, whatever context is passed.
     */
    public static boolean isAmazonStore() { return purchaseManager.detectStoreType() == 2; }

    public static boolean isAmazonAdsEnabled() { return isAmazonStore(); }

    public static boolean isAmazonAdsEnabled(Context context) { return isAmazonStore(); }

    /* ===== Purchases: every answer comes from the purchase manager ===== */

    public static boolean isPurchased() {
        // Bit 0 of the entitlement mask; the other bits don't matter here.
        return (purchaseManager.getEntitlements() & 1) != 0;
    }

    /** Interstitials show to users without the ad-free entitlement. */
    public static boolean shouldShowInterstitial(Activity activity) {
        // Bit 1 of the same mask; activity is not read.
        return (purchaseManager.getEntitlements() & 2) == 0;
    }

    /* ===== Logging ===== */

    public static void logException(Throwable e) {
        // The whole stack trace is written as one error line under TAG.
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void logException(Application app, Context context, Throwable e) {
        // Same as the one-argument form; app and context are not read.
        logException(e);
    }

    public static void logErrorMessage(String message) {
        // String.valueOf turns null into "null" instead of failing.
        Log.e(TAG, String.valueOf(message));
    }

    public static void logErrorMessage(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static void logConnectionError(HttpURLConnection connection, Throwable e) {
        // getResponseCode may itself throw (no connection, a timeout), so it is wrapped, and then
        // only the URL is logged. e is logged in either case.
        try {
            Log.e(TAG, connection.getURL() + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
        } catch (Throwable t) {
            Log.e(TAG, connection.getURL() + ": no response");
        }
        logException(e);
    }

    /* ===== Analytics (logged; the pref_send_ana setting turns them off, and Google Analytics' reports) ===== */

    public static void applyAnalyticsSetting() {
        analyticsEnabled = getBooleanPref("pref_send_ana", true);
        // Opts out of Google Analytics when the setting is off; the local event logging below
        // checks the same cached flag.
        GoogleAnalytics.getInstance(context).setAppOptOut(!analyticsEnabled);
    }

    /** A screen or action code ("P001" ...) with its details. */
    public static void logAnalyticsEvent(Application app, Context context, String code, String... details) {
        logAnalyticsEvent(code, details);
    }

    public static void logAnalyticsEvent(String code, String... details) {
        // Nothing is sent here: events are only written to the log, and only while analytics is
        // on.
        if (analyticsEnabled) {
            Log.i(TAG, "event " + code + " " + Arrays.toString(details));
        }
    }

    public static void trackEvent(String category, String action, String label, Long value) {
        if (analyticsEnabled) {
            Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
        }
    }

    /* ===== The maker's web service (see the README: the host is a setting) ===== */

    public static String getServerHost() {
        // Read on each call, so a changed setting applies to the next request.
        return getStringPref("pref_server_host", "localhost:8443");
    }

    public static String getAuthorizationHeader(String username, String password) {
        // HTTP Basic: "user:password" in UTF-8, Base64 with NO_WRAP, so no line break ends up
        // inside the header value.
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The header of the stored account. */
    public static String getAuthorization() {
        // Both credentials are read from preferences on each call.
        return getAuthorizationHeader(getStringPref("evvonix_username", ""), getStringPref("evvonix_password", ""));
    }

    /** The data= parameter of the service's calls: the device, its Android and the native info. */
    public static String getDeviceData() {
        try {
            // URL-encoded because it goes into a query parameter, so spaces and ";" are escaped.
            // UTF-8 is a required charset, so the fallback to "" does not happen in practice.
            return URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";" + nativeInfo, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * GETs url with the account's credentials: 200 gives OK and 401 INVALID_AUTH, with the reply's
     * JSON in response[0] when readJson; anything else, or no connection, gives WS_UNAVAILABLE.
     */
    public static LoginResult checkLogin(String url, String username, String password, boolean readJson, JSONObject[] response) {
        // A null form makes it a plain GET.
        return checkLogin(url, null, username, password, readJson, response);
    }

    /** As above; a form (fields that no URL, nor a log of one, should hold, such as a password) is POSTed as the body. */
    public static LoginResult checkLogin(String url, String form, String username, String password, boolean readJson, JSONObject[] response) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s to read; a timeout throws and ends as WS_UNAVAILABLE.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The credentials go in a header, not in the URL.
            connection.setRequestProperty("Authorization", getAuthorizationHeader(username, password));
            if (form != null) {
                // setDoOutput and the method are set before getOutputStream opens the request. The
                // try block closes the body stream before the response code is read.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Only 200 and 401 mean the service answered the login; 404 or 500, for example, count
            // as unavailable, not as wrong credentials.
            if (code != 200 && code != 401) {
                return LoginResult.WS_UNAVAILABLE;
            }
            // A 401 body is on the error stream, because getInputStream throws for error codes;
            // either stream may be null.
            InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (readJson && in != null) {
                // A blank body leaves response[0] untouched, so callers that test it must clear it
                // first. Invalid JSON throws and turns even a 200 into WS_UNAVAILABLE. response
                // needs at least one slot whenever readJson is set.
                String body = readStream(in, true).trim();
                if (!body.isEmpty()) {
                    response[0] = new JSONObject(body);
                }
            }
            return code == 200 ? LoginResult.OK : LoginResult.INVALID_AUTH;
        } catch (Throwable e) {
            logException(e);
            return LoginResult.WS_UNAVAILABLE;
        } finally {
            if (connection != null) {
                // Disconnects on every return path.
                connection.disconnect();
            }
        }
    }

    public static String readStream(InputStream in) throws IOException {
        return readStream(in, false);
    }

    /**
     * Reads to the end of the stream; close false leaves closing to the caller. Bytes are decoded
     * as UTF-8 only at the end, so a character split across two reads stays whole.
     */
    public static String readStream(InputStream in, boolean close) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the capabilities are null, which is answered as not Wi-Fi.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /* ===== Folders ===== */

    /** App-private data: databases, contacts, the signature, the cloud mirrors. */
    public static File getDataFolder(boolean create) {
        // Under the app's private files folder; create false only builds the path.
        File folder = new File(context.getFilesDir(), "data");
        if (create) {
            folder.mkdirs();
        }
        return folder;
    }

    /** The library's top folder: the setting pref_documents_dir, else the app's Documents. */
    public static String getDocumentsDir() {
        // getExternalFilesDir can answer null when external storage is unavailable, and the
        // internal files folder is used then. The preference overrides both.
        File base = context.getExternalFilesDir(null);
        File fallback = new File(base != null ? base : context.getFilesDir(), "Documents");
        return getStringPref("pref_documents_dir", fallback.getAbsolutePath());
    }

    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /** The public folder where documents lived before 2021; its files are converted once. */
    public static File getOldTwfFolder() {
        return new File(getExternalRoot() + "ScanWritr");
    }

    public static String getTempDirPath(boolean create) {
        // Under the cache folder, which the system may clear; refreshState level 2 makes it again.
        return folderPath(new File(context.getCacheDir(), "temp"), create);
    }

    public static String getTempExtension() {
        return ".tmp";
    }

    /** A new temp file path: name, a time stamp and the temp extension. */
    public static String createTempPath(String name, boolean create) {
        // nanoTime keeps names from clashing. For example, name "scan" gives
        // temp/scan123456789.tmp.
        return new File(getTempDirPath(create), name + System.nanoTime() + getTempExtension()).getAbsolutePath();
    }

    /** Where documents are extracted (".swrd-dir.*"). */
    public static String getCacheDirPath(boolean create) {
        return folderPath(new File(context.getCacheDir(), "documents"), create);
    }

    public static String getCacheFilePath(String name, boolean create) {
        return new File(getCacheDirPath(create), name).getAbsolutePath();
    }

    /** Files handed to other apps (share, e-mail, fax). */
    public static String getExportDir() {
        // Always made (create true), unlike the other folder getters.
        return folderPath(new File(context.getCacheDir(), "export"), true);
    }

    public static String getOutputPath(String name, boolean create) {
        return new File(folderPath(new File(getExportDir()), create), name).getAbsolutePath();
    }

    public static String getThumbDir() {
        // The folder is not made here; initDefaults makes it.
        return new File(getDataFolder(false), "thumbnails").getAbsolutePath();
    }

    public static String getSignatureDataPath(boolean create) {
        return new File(getDataFolder(create), "signature.dat").getAbsolutePath();
    }

    public static String getSignatureImagePath(boolean create) {
        return new File(getDataFolder(create), "signature.png").getAbsolutePath();
    }

    public static String createSignatureFilePath(String name, boolean create) {
        return new File(folderPath(new File(getDataFolder(create), "signatures"), create), name).getAbsolutePath();
    }

    /**
     * A failed mkdirs is ignored; the path is answered either way.
     */
    public static String folderPath(File folder, boolean create) {
        if (create) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /* ===== The current folder: relative to the library ("" the top, ".dropbox/Work" ...) ===== */

    public static String getCurrentRelativeFolder() {
        return currentRelativeFolder;
    }

    public static void setCurrentRelativeFolder(String folder) {
        currentRelativeFolder = folder == null ? "" : folder;
    }

    public static String getCurrentFolderPath() {
        return toAbsoluteFolder(currentRelativeFolder).getAbsolutePath();
    }

    /** The cloud mirrors (".dropbox", ".gdrive") are in the data folder, the rest in the library. */
    public static File toAbsoluteFolder(String relative) {
        // Empty means the library's top. A cloud prefix resolves under the data folder, anything
        // else under the library. For example, ".gdrive/Work" gives data/.gdrive/Work and "Work"
        // gives Documents/Work.
        boolean cloud = relative.startsWith(".dropbox") || relative.startsWith(".gdrive");
        return relative.isEmpty() ? new File(getDocumentsDir()) : new File(cloud ? getDataFolder(false).getAbsolutePath() : getDocumentsDir(), relative);
    }

    /** The folder of a file (of a folder: the folder itself), relative to the library. */
    public static String getParentPath(File file) {
        return getParentPath(file, file.isDirectory());
    }

    public static String getParentPath(File file, boolean isFolder) {
        // isFolder chooses between the file itself and its parent, so a file that does not exist
        // yet can still be placed.
        String folder = (isFolder ? file.getAbsoluteFile() : file.getAbsoluteFile().getParentFile()).getAbsolutePath();
        // The data folder is tried before the library, so cloud mirrors get relative names such as
        // ".dropbox/Work". The separator test stops a sibling such as "Documents2" from matching
        // "Documents". A file straight in the library gives "", and a folder outside both is
        // answered as its absolute path.
        for (String base : new String[]{getDataFolder(false).getAbsolutePath(), getDocumentsDir()}) {
            if (folder.equals(base)) {
                return "";
            }
            if (folder.startsWith(base + File.separator)) {
                return folder.substring(base.length() + 1);
            }
        }
        return folder;
    }

    public static boolean isSamePath(String path, SyncProvider provider) {
        return isSamePath(path, provider.getRootDir().getAbsolutePath());
    }

    public static boolean isSamePath(String path, String other) {
        // Compared as absolute File paths, without resolving links; a null other never matches.
        return other != null && new File(path).getAbsoluteFile().equals(new File(other).getAbsoluteFile());
    }

    /** The folder new pages go to: the open document's, else the cache folder. */
    public static String getWorkingPath() {
        return workingPath;
    }

    public static void setWorkingPath(String path) {
        workingPath = path;
    }

    public static String getUniqueFilePath(String baseName, String extension, boolean create) {
        // The current folder is made first when create is set, and numbering starts at 2. For
        // example, with scan.pdf present the answer is "scan (2).pdf", then "scan (3).pdf".
        File folder = new File(folderPath(new File(getCurrentFolderPath()), create));
        File file = new File(folder, baseName + "." + extension);
        for (int i = 2; file.exists(); i++) {
            file = new File(folder, baseName + " (" + i + ")." + extension);
        }
        return file.getAbsolutePath();
    }

    public static String getUniqueFolderPath(String name, boolean create) {
        // Same numbering as for files, with no extension involved.
        File folder = new File(folderPath(new File(getCurrentFolderPath()), create));
        File file = new File(folder, name);
        for (int i = 2; file.exists(); i++) {
            file = new File(folder, name + " (" + i + ")");
        }
        return file.getAbsolutePath();
    }

    public static File createFolder(String name) {
        // The mkdirs result is not checked; an existing folder of that name is answered as it is.
        File folder = new File(getCurrentFolderPath(), name);
        folder.mkdirs();
        return folder;
    }

    /* ===== Files ===== */

    public static File[] safeFiles(File[] files) {
        // listFiles answers null for a non-folder or on an I/O error. This turns that into an
        // empty array, so loops need no check.
        return files == null ? new File[0] : files;
    }

    public static String getExtension(String path) {
        String name = new File(path).getName();
        // Only the name is searched, so dots in folder names don't count, and the result is
        // lower-cased with Locale.US. For example, "a/b.c/Page.JPG" gives "jpg" and "README" gives
        // "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getFileBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot <= 0 keeps a name that starts with its only dot whole. For example, "scan.v2.swrd"
        // gives "scan.v2" and ".nomedia" stays ".nomedia".
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** A name without the characters file systems refuse. */
    public static String sanitizeFileName(String name) {
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
        // and control characters with "_", then trims. For example, "a/b?" gives "a_b_".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String getFileName(File file) {
        return file.getName();
    }

    /** A document's name as shown: without its extension; other files keep theirs. */
    public static String getDisplayName(File file) {
        return isDocument(file) ? getFileBaseName(file) : file.getName();
    }

    /** The name an export of file takes: its document's for a page of an open document, else its own as shown. */
    public static String getDefaultFileName(File file) {
        String folder = file.getAbsoluteFile().getParentFile().getName();
        // Pages of an open document sit in a folder named ".swrd-dir." plus the document's file
        // name; dropping the prefix and the extension gives the document's name. For example, a
        // page in ".swrd-dir.Invoice.swrd" exports as "Invoice".
        return folder.startsWith(".swrd-dir.") ? getFileBaseName(new File(folder.substring(".swrd-dir.".length()))) : getDisplayName(file);
    }

    public static boolean isSwrdFile(File file) { return hasExtension(file, "swrd"); }

    public static boolean isSwrpFile(File file) { return hasExtension(file, "swrp"); }

    public static boolean isTwfFile(File file) { return hasExtension(file, "twf"); }

    public static boolean isTwf2File(File file) { return hasExtension(file, "twf2"); }

    public static boolean hasExtension(File file, String extension) {
        // Compares against the lower-cased extension, so callers pass lower case; "Scan.SWRD"
        // matches "swrd".
        return getExtension(file.getName()).equals(extension);
    }

    /** Documents hold several pages in one file: projects (.swrp) and .twf2. */
    public static boolean isMultiPageFile(File file) {
        return isSwrpFile(file) || isTwf2File(file);
    }

    public static boolean isDocument(File file) {
        return isSwrdFile(file) || isSwrpFile(file) || isTwfFile(file) || isTwf2File(file);
    }

    public static boolean isFolder(File file) {
        // A document kept as a folder on disk does not count as a folder for the library.
        return file.isDirectory() && !isDocument(file);
    }

    public static boolean isImageFile(String extension) {
        // Takes an extension without its dot.
        return Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp").contains(extension.toLowerCase(Locale.US));
    }

    /** Files whose text the search index holds. */
    public static boolean isIndexableFile(File file) {
        // Only regular files count; a document kept as a folder is not indexed.
        return file.isFile() && isDocument(file);
    }

    /** A document that can't be changed (read-only on disk). */
    public static boolean isProtected(File file) {
        return file.exists() && !file.canWrite();
    }

    public static boolean canDelete(File file) {
        // Deleting needs write access to the parent folder, not to the file; a file without a
        // parent is never deletable here.
        return file.exists() && file.getParentFile() != null && file.getParentFile().canWrite();
    }

    /** The file itself, or another of that name and kind in its folder, ignoring case. */
    public static File findExisting(File file) {
        if (file.exists()) {
            return file;
        }
        // For example, "Scan.PDF" is found for "scan.pdf". The answer is null when neither exists
        // or the folder can't be listed.
        for (File other : safeFiles(file.getParentFile() == null ? null : file.getParentFile().listFiles())) {
            if (other.getName().equalsIgnoreCase(file.getName())) {
                return other;
            }
        }
        return null;
    }

    public static List<File> collectFiles(File file) {
        return collectFiles(file, true, false);
    }

    /** The files a selected item stands for in an export: a document's pages, else collectFiles. */
    public static List<File> getFilesIn(File file) {
        // A .swrd stands for its extracted pages as FileTextExtractor lists them; anything else
        // stands for every file under it, recursively.
        return isSwrdFile(file) ? new FileTextExtractor(file).getExtractedFiles() : collectFiles(file);
    }

    /** The files under file (file itself if it is one); recursive descends, folders adds them. */
    public static List<File> collectFiles(File file, boolean recursive, boolean folders) {
        List<File> files = new ArrayList<>();
        // A file, or a path that does not exist, is answered as itself.
        if (!file.isDirectory()) {
            files.add(file);
            return files;
        }
        // A folder is listed before what it holds.
        if (folders) {
            files.add(file);
        }
        for (File child : safeFiles(file.listFiles())) {
            // Non-recursive calls skip subfolders entirely, and do not list them even with folders
            // set.
            if (child.isDirectory() && recursive) {
                files.addAll(collectFiles(child, true, folders));
            } else if (!child.isDirectory()) {
                files.add(child);
            }
        }
        return files;
    }

    public static void copyFile(File source, File target) {
        try {
            // Errors are only logged here; the String forms throw them instead.
            copyFile(source.getAbsolutePath(), target.getAbsolutePath(), true);
        } catch (IOException e) {
            logException(e);
        }
    }

    public static void copyFile(String source, String target) throws IOException {
        copyFile(source, target, true);
    }

    /** Copies a file, or a folder with all it holds; overwrite false keeps an existing target. */
    public static void copyFile(String source, String target, boolean overwrite) throws IOException {
        File from = new File(source);
        File to = new File(target);
        // Folders are copied file by file, and overwrite applies to each file inside, not to the
        // folder.
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : safeFiles(from.listFiles())) {
                copyFile(child.getAbsolutePath(), new File(to, child.getName()).getAbsolutePath(), overwrite);
            }
            return;
        }
        // With overwrite false an existing target is left untouched, and no error is raised.
        if (to.exists() && !overwrite) {
            return;
        }
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        // Both streams close even if the copy fails; a failure can leave a partial target behind.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copyStream(in, out);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Uses an 8 KB buffer and closes neither stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void copyAsset(Context context, String assetPath, File folder, String name) throws IOException {
        folder.mkdirs();
        // An existing file of that name in folder is overwritten.
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(new File(folder, name))) {
            copyStream(in, out);
        }
    }

    /** Copies files into folder; transferredFiles lists what went where. */
    public static void copyFiles(File folder, File[] files, boolean overwrite) {
        transfer(folder, Arrays.asList(files), overwrite, false);
    }

    public static void moveFiles(File folder, File[] files, boolean overwrite) {
        transfer(folder, Arrays.asList(files), overwrite, true);
    }

    public static void transfer(File folder, List<File> files, boolean overwrite, boolean move) {
        // Replaced at the start, so transferredFiles holds only this call's results.
        transferredFiles = new ArrayList<>();
        folder.mkdirs();
        for (File source : files) {
            File target = new File(folder, source.getName());
            // Moving a file onto itself does nothing and is not recorded.
            if (move && target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
                continue;
            }
            // With overwrite false a clash gets a numbered name instead, for example "a.swrd"
            // becomes "a (2).swrd".
            if (target.exists() && !overwrite) {
                target = new File(getUniqueSibling(target));
            }
            // A copy onto itself (overwrite true, same folder) would read and write one file, so
            // it is skipped.
            if (target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
                continue;
            }
            // The old target is deleted first, so the rename or copy starts from a free name.
            if (move && target.exists()) {
                deleteRecursively(target);
            }
            // A move tries a rename first. If that fails, or for a copy, the data is copied
            // instead. A failed copy skips the file and leaves the source in place; a move deletes
            // the source only after a successful copy.
            if (!move || !source.renameTo(target)) {
                try {
                    copyFile(source.getAbsolutePath(), target.getAbsolutePath(), true);
                } catch (IOException e) {
                    logException(e);
                    continue;
                }
                if (move) {
                    deleteRecursively(source);
                }
            }
            // Reached only when the file got to its target.
            transferredFiles.add(new TransferredFile(source, target));
        }
    }

    public static String getUniqueSibling(File file) {
        // The extension is whatever follows the base name, dot included, or "" without one.
        // Numbering starts at 2, and the file itself is answered when it does not exist.
        String base = getFileBaseName(file);
        String extension = file.getName().substring(base.length());
        File unique = file;
        for (int i = 2; unique.exists(); i++) {
            unique = new File(file.getParentFile(), base + " (" + i + ")" + extension);
        }
        return unique.getAbsolutePath();
    }

    /** Whether any of files would meet a file of its name in folder (and not itself). */
    public static boolean hasConflicts(File folder, File[] files, boolean isMove) {
        for (File file : files) {
            File target = new File(folder, file.getName());
            // A move of a file onto itself is not a conflict; a copy into its own folder is.
            if (target.exists() && !(isMove && target.getAbsoluteFile().equals(file.getAbsoluteFile()))) {
                return true;
            }
        }
        return false;
    }

    /** The last transfer's targets, each with its thumbnail, for the upload. */
    public static void prepareExport() {
        pendingExports = new ArrayList<>();
        for (TransferredFile file : transferredFiles) {
            // Uses the targets only. The thumbnail is the page-style path and may not exist.
            pendingExports.add(new ExportItem(file.getTarget(), getThumbnailFile(file.getTarget(), false)));
        }
    }

    public static boolean renameLocal(File from, File to) {
        return from.renameTo(to);
    }

    /** Moves a file into folder. */
    public static boolean moveFile(String path, String folder) {
        File file = new File(path);
        new File(folder).mkdirs();
        // renameTo works only within one file system; the answer tells whether it worked.
        return file.renameTo(new File(folder, file.getName()));
    }

    public static boolean deleteFile(File file) {
        // A non-empty folder is not deleted by this; deleteRecursively empties it first.
        return file.delete();
    }

    public static boolean deleteRecursively(File file) {
        return deleteRecursively(file, true);
    }

    /** Deletes what folder holds, and folder itself with includeSelf. */
    public static boolean deleteRecursively(File file, boolean includeSelf) {
        // Children go first, since a folder must be empty before it can be deleted.
        if (file.isDirectory()) {
            for (File child : safeFiles(file.listFiles())) {
                deleteRecursively(child, true);
            }
        }
        // Also counts as success when the file was already gone. With includeSelf false the answer
        // is always true, even if some child stayed.
        return !includeSelf || file.delete() || !file.exists();
    }

    public static void clearDirectory(File folder, boolean recursive) {
        // Files are always deleted; subfolders only with recursive, and then with all they hold.
        for (File child : safeFiles(folder.listFiles())) {
            if (child.isDirectory()) {
                if (recursive) {
                    deleteRecursively(child, true);
                }
            } else {
                child.delete();
            }
        }
    }

    /**
     * The file an Intent's item (its data, or a shared stream) stands for; content is copied to a
     * temp file. "" when it can't be had (the callers test for "").
     */
    public static String getIntentFilePath(Activity activity, Intent intent) {
        // The data URI wins, and a share's EXTRA_STREAM is the fallback.
        Uri uri = intent == null ? null : intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            return "";
        }
        // file: URIs are used in place, not copied.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // This name is used when the provider gives no display name. A display name is used as it
        // comes, so a same-named file already in temp is replaced.
        String name = "import" + System.nanoTime();
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Throwable e) {
            logException(e);
        }
        File target = new File(getTempDirPath(true), name);
        // openInputStream may answer null; any failure, that one included, is logged and answered
        // as "".
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return target.getAbsolutePath();
        } catch (Throwable e) {
            logException(e);
            return "";
        }
    }

    public static void notifyMediaScanner(String path) {
        // Asks the system media scanner to scan the file, with no callback.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /* ===== Documents and their pages (the format is document.FileTextExtractor's) ===== */

    public static DocumentPages currentDocumentPages;

    /** The document (.swrd) open on the main screen, with its path (or null to close it). */
    public static void setCurrentDocumentPath(String path) {
        currentDocumentPath = path;
        // Cleared so that getCurrentDocument loads the pages of the new path.
        currentDocumentPages = null;
        File folder = path == null ? null : new FileTextExtractor(new File(path)).getOutputDir();
        // New pages go into the open document's extraction folder, or back to the cache folder
        // when the document is closed or getOutputDir gives null.
        workingPath = folder != null ? folder.getAbsolutePath() : getCacheDirPath(true);
    }

    public static boolean isDocumentOpen() {
        return currentDocumentPath != null;
    }

    /** The pages of the open document; null when none is open. */
    public static DocumentPages getCurrentDocument() {
        // Loaded lazily and cached until setCurrentDocumentPath changes the path.
        if (currentDocumentPages == null && currentDocumentPath != null) {
            currentDocumentPages = new DocumentPages(new FileTextExtractor(new File(currentDocumentPath)));
        }
        return currentDocumentPages;
    }

    /** A document's name as shown, or its whole path with withPath. */
    public static String getSwrdDisplayName(File document, boolean withPath) {
        return withPath ? document.getAbsolutePath() : getDisplayName(document);
    }

    public static boolean hasDisplayName(File file) {
        return isDocument(file);
    }

    /** The page open in the editor: its image. */
    public static void setCurrentBitmapPath(String imagePath) {
        currentBitmapPath = imagePath == null ? "" : imagePath;
    }

    public static String getCurrentBitmapPath() {
        return currentBitmapPath;
    }

    public static void releaseDocument() {
        currentBitmapPath = "";
    }

    /** The page direction pages after (or before, when negative) the given one; "" past either end. */
    public static String getPagePath(String pagePath, int direction) {
        DocumentPages pages = getCurrentDocument();
        int index = pages == null ? -1 : pages.indexOf(pagePath);
        // For example, with pages [p0, p1, p2], p1 with +1 gives p2, p2 with +1 gives "", and a
        // path not in the document gives "".
        if (index < 0 || index + direction < 0 || index + direction >= pages.getPages().size()) {
            return "";
        }
        return pages.getPages().get(index + direction).getAbsolutePath();
    }

    /** A document a drop can put pages into. */
    public static boolean isSession(File file) {
        return isSwrdFile(file);
    }

    /** A document not unpacked in its work folder. */
    public static boolean isArchived(File file) {
        // Reads the extractor's outputDir field directly; a document whose work folder exists
        // counts as unpacked.
        return isSwrdFile(file) && !new FileTextExtractor(file).outputDir.exists();
    }

    /** A document whose original is kept in a backup. */
    public static boolean isEnhanced(File file) {
        return isSwrdFile(file) && hasBackup(file);
    }

    /** The current folder's order index, null when the folder has none. */
    public static FolderIndex getIndexDatabase() {
        // The order index is a hidden file in the folder itself. A missing one is normal and
        // answered null; one that can't be read is logged and also answered null.
        File file = new File(getCurrentFolderPath(), ".index.twd");
        if (!file.exists()) {
            return null;
        }
        try {
            FolderIndex index = new FolderIndex(file.getAbsolutePath());
            index.read();
            return index;
        } catch (Throwable e) {
            logException(e);
            return null;
        }
    }

    public static SyncQueue getSyncQueue() {
        return SyncQueue.getInstance();
    }

    /** A file made in the current folder joins its order index, and the grid reloads. */
    public static void addToGallery(File file) {
        FolderIndex index = getIndexDatabase();
        // Each name is kept once and appended at the end. Without an index nothing is written, but
        // the grid still reloads.
        if (index != null && !index.getEntries().contains(file.getName())) {
            index.getEntries().add(file.getName());
            index.save();
        }
        reloadPending = true;
    }

    public static void refreshFolder(File folder) {
        // folder is not read; any change reloads the whole grid.
        reloadPending = true;
    }

    public static void unindexFile(File file) {
        // Starts the removal as a service job with the application context.
        OcrIndexService.startRemoveFile(context, file.getAbsolutePath());
    }

    /** The grid's thumbnails, made again as they are shown. */
    public static void clearCache() {
        // Clears only the cached grid thumbnails, subfolders included; the thumbnails folder
        // itself stays.
        clearDirectory(new File(getThumbDir()), true);
    }

    /** A new item click takes the highlight off the item made last. */
    public static void prepareItemClick() {
        if (currentDocument != null) {
            // null removes the highlight.
            currentDocument.setHighlightedPath(null);
        }
    }

    public static void packageFolder(File folder, File document) throws IOException {
        FileTextExtractor.pack(folder, document);
    }

    /** A project (.swrp) as the document target. */
    public static void convertSwrpFile(File project, File target) throws IOException {
        File document = FileTextExtractor.convertToSwrd(project);
        if (document == null) {
            throw new IOException("can't convert " + project);
        }
        // convertToSwrd chooses the output name, and the result is renamed to target unless it is
        // already there. A null result or a failed rename throws; after a failed rename the
        // converted file stays where it was made.
        if (!document.equals(target) && !document.renameTo(target)) {
            throw new IOException("can't write " + target);
        }
    }

    /* A page "p.twf" has its files beside it: p.jpg (image), p-original.jpg (the picture before
       crop and enhance), p-thumb.jpg, p-preview.jpg and p.txt (its text). */

    public static File pageFile(File page, String suffix, boolean create) {
        // create makes the page's folder, never the file itself.
        if (create && page.getParentFile() != null) {
            page.getParentFile().mkdirs();
        }
        // The suffix replaces the extension: "p.twf" with "-thumb.jpg" gives "p-thumb.jpg" in the
        // same folder.
        return new File(page.getParentFile(), getFileBaseName(page) + suffix);
    }

    /** The page's image; orSelf gives the file itself when it has none (a plain picture). */
    public static File getImageFile(File page, boolean create, boolean orSelf) {
        // A plain picture is its own image.
        if (isImageFile(getExtension(page.getName()))) {
            return page;
        }
        File image = pageFile(page, ".jpg", create);
        // With orSelf false the answer is always p.jpg, even when it does not exist yet, so
        // callers can write it.
        return orSelf && !image.exists() ? page : image;
    }

    /** The page as it is shown: its preview, drawn with what the editor put on it, once it was edited; else its image. */
    public static File getDisplayFile(File page, boolean create, boolean orSelf) {
        File preview = getPreviewFile(page, false);
        // The preview is looked up without create; only the fallback passes create on.
        return preview.exists() ? preview : getImageFile(page, create, orSelf);
    }

    /** The picture a page was cropped from. */
    public static File getOriginalFile(File page, boolean create) {
        return pageFile(page, "-original.jpg", create);
    }

    public static File getThumbnailFile(File page, boolean create) {
        return getThumbnailFile(page, create, false);
    }

    /** A page's thumbnail, or with cached the grid's thumbnail of a library item (thumbnails folder). */
    public static File getThumbnailFile(File file, boolean create, boolean cached) {
        if (!cached) {
            // Page-style: beside the page itself.
            return pageFile(file, "-thumb.jpg", create);
        }
        // Grid thumbnails mirror the library's layout under the thumbnails folder, named by the
        // full file name plus ".jpg". For example, Documents/Work/a.swrd gives
        // thumbnails/Work/a.swrd.jpg.
        File folder = new File(getThumbDir(), getParentPath(file, false));
        if (create) {
            folder.mkdirs();
        }
        return new File(folder, file.getName() + ".jpg");
    }

    public static File getPreviewFile(File page, boolean create) {
        return pageFile(page, "-preview.jpg", create);
    }

    /** The page's text; null when it has none. */
    public static String readPageText(File page) {
        File text = pageFile(page, ".txt", false);
        // No text file means no text yet; a read error is logged and also answered null.
        if (!text.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(text)) {
            return readStream(in);
        } catch (IOException e) {
            logException(e);
            return null;
        }
    }

    public static void writeOcrText(File page, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(pageFile(page, ".txt", true))) {
            // A null text writes an empty file. The folder is made first, and an existing text is
            // replaced.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The lines the enhancer keeps (count, then the values), for the native side, in a file beside
     * the page image at path (the enhancer hands over the image's path).
     */
    public static void writeLucentLines(String path, int count, int[] values) {
        // DataOutputStream writes big-endian ints: count first, then every entry of values. count
        // is written as given, not taken from values.length. Errors are only logged.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pageFile(new File(path), ".lucent", true)))) {
            out.writeInt(count);
            for (int value : values) {
                out.writeInt(value);
            }
        } catch (IOException e) {
            logException(e);
        }
    }

    /** A new page in the working folder, named after name. */
    public static String createPagePath(String name, boolean create) {
        File folder = new File(folderPath(new File(getWorkingPath()), create));
        // The page is named after the base of name with .twf, numbered if that exists. For
        // example, "IMG_1.jpg" gives "IMG_1.twf" or "IMG_1 (2).twf". Only the path is answered; no
        // file is made.
        return getUniqueSibling(new File(folder, getFileBaseName(new File(name)) + ".twf"));
    }

    /**
     * Makes the picture image (name.jpg) a page beside it, as a converted page is made: name.twf
     * with the picture as its image, and its thumbnail. Returns the .twf.
     */
    public static File createPage(File image) throws TwfException {
        // The .twf sits beside image with the same base name.
        File page = pageFile(image, ".twf", false);
        File thumbnail = getThumbnailFile(page, true);
        // The thumbnail is the image sampled down to about 200 px on its longer side (see
        // loadScaledBitmap) and written by the native side.
        AbxNativeCPPWrapper.writeImage(loadScaledBitmap(image.getAbsolutePath(), 200), thumbnail.getAbsolutePath(), 90);
        TwfDocument twf = new TwfDocument(page.getAbsolutePath());
        // The size comes from the file's header, without decoding the pixels.
        twf.setSize(getImageSize(image));
        twf.setImagePath(image.getAbsolutePath());
        twf.setThumbnailPath(thumbnail.getAbsolutePath());
        // save can throw TwfException, and by then the thumbnail has already been written.
        twf.save();
        return page;
    }

    /** Where a new picture goes: into folder, with unique a name no other file there has. */
    public static String buildImagePath(String imagePath, String folder, boolean unique) {
        File target = new File(folder, new File(imagePath).getName());
        // For example, "x/IMG.jpg" into "w" gives "w/IMG.jpg", or "w/IMG (2).jpg" when unique is
        // set and that file exists.
        return unique ? getUniqueSibling(target) : target.getAbsolutePath();
    }

    public static String buildDefaultOutputPath(String imagePath) {
        // The working folder is made first, and the name is always made unique there.
        return buildImagePath(imagePath, folderPath(new File(getWorkingPath()), true), true);
    }

    /** The folder a file is in (made with create). */
    public static File getParentFolder(File file, boolean create) {
        // getAbsoluteFile first, so a bare file name still has a parent folder.
        File folder = file.getAbsoluteFile().getParentFile();
        if (create) {
            folder.mkdirs();
        }
        return folder;
    }

    /** The PDF a document is exported to. */
    public static File getExportFile(File document, boolean create) {
        // For example, "Invoice.swrd" gives Invoice.pdf in the export folder.
        return new File(folderPath(new File(getExportDir()), create), getFileBaseName(document) + ".pdf");
    }

    /** A copy of a file in the temp folder, for a look at it while the original stays. */
    public static File prepareTempCopy(File file, boolean create) {
        // Only the path is built; nothing is copied here.
        return new File(getTempDirPath(create), file.getName());
    }

    public static File getBackupFile(File file) {
        // The backup is the same path plus ".bak", for example "p.jpg.bak".
        return new File(file.getPath() + ".bak");
    }

    public static boolean hasBackup(File file) {
        return getBackupFile(file).exists();
    }

    /** Puts the backup back (with pageFiles, a page's image, thumbnail, preview and text too). */
    public static void restoreFromBackup(File file, boolean pageFiles) {
        // Files without a backup are left as they are.
        for (File f : withPageFiles(file, pageFiles)) {
            if (hasBackup(f)) {
                copyFile(getBackupFile(f), f);
            }
        }
    }

    public static void deleteBackup(File file, boolean pageFiles) {
        for (File f : withPageFiles(file, pageFiles)) {
            // A missing backup is ignored; delete just answers false for it.
            getBackupFile(f).delete();
        }
    }

    public static List<File> withPageFiles(File file, boolean pageFiles) {
        List<File> files = new ArrayList<>();
        files.add(file);
        // Only .twf pages have companion files; any other file gives just itself.
        if (pageFiles && isTwfFile(file)) {
            files.addAll(Arrays.asList(getImageFile(file, false, false), getOriginalFile(file, false),
                    getThumbnailFile(file, false), getPreviewFile(file, false), pageFile(file, ".txt", false)));
        }
        return files;
    }

    /** A copy keeps the original's grid thumbnail. */
    public static void copyMetadata(File file, File copy) {
        // Only the grid thumbnail is copied, and only if it exists.
        File thumbnail = getThumbnailFile(file, false, true);
        if (thumbnail.exists()) {
            copyFile(thumbnail, getThumbnailFile(copy, true, true));
        }
    }

    /* ===== Dialogs and messages ===== */

    public static AlertDialog showMessageDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        // The dialog is shown before it is returned. listener may be null, and then OK just closes
        // it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showMessageDialog(Context context, int title, int message, boolean cancelable, DialogInterface.OnClickListener listener) {
        // The resource-id and mixed forms all end in the String form.
        return showMessageDialog(context, context.getString(title), context.getString(message), cancelable, listener);
    }

    public static AlertDialog showMessageDialog(Context context, int title, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        return showMessageDialog(context, context.getString(title), message, cancelable, listener);
    }

    public static AlertDialog showMessageDialog(Context context, String title, int message, boolean cancelable, DialogInterface.OnClickListener listener) {
        return showMessageDialog(context, title, context.getString(message), cancelable, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                                DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        // Defaults the buttons to the system Yes and No.
        return showConfirmDialog(context, title, message, cancelable, yes, no, android.R.string.yes, android.R.string.no);
    }

    public static AlertDialog showConfirmDialog(Context context, int title, int message, boolean cancelable,
                                                DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return showConfirmDialog(context, title, message, cancelable, yes, no, android.R.string.yes, android.R.string.no);
    }

    public static AlertDialog showConfirmDialog(Context context, int title, int message, boolean cancelable,
                                                DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, int yesText, int noText) {
        return showConfirmDialog(context, context.getString(title), context.getString(message), cancelable, yes, no, yesText, noText);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                                DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, int yesText, int noText) {
        // Either listener may be null; any button closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(yesText, yes)
                .setNegativeButton(noText, no)
                .create();
        dialog.show();
        return dialog;
    }

    /** Asks for a text of at most maxLength characters; OK hands it to callback. */
    public static AlertDialog showInputDialog(Activity activity, String title, String text, int maxLength, final InputCallback callback,
                                              DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        // The length filter cuts typed text past maxLength, and the cursor is placed after the
        // preset text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(text);
        input.setSelection(input.getText().length());
        // The negative button only dismisses. cancelListener runs on back or an outside tap;
        // dismissListener runs on every close, OK included.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed and may be empty; Cancel never reaches callback.
                        callback.onInput(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnCancelListener(cancelListener)
                .setOnDismissListener(dismissListener)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showInputDialog(Activity activity, int title, String text, int maxLength, InputCallback callback,
                                              DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        return showInputDialog(activity, activity.getString(title), text, maxLength, callback, cancelListener, dismissListener);
    }

    /** Asks for a document's name, starting from defaultName. */
    public static AlertDialog showNameDialog(Activity activity, String defaultName, final NameListener listener) {
        // At most 255 characters, with no cancel or dismiss listener.
        return showInputDialog(activity, activity.getString(R.string.document_name), defaultName, 255, new InputCallback() {
            @Override
            public void onInput(String text) {
                listener.onNameEntered(text);
            }
        }, null, null);
    }

    public static AlertDialog showChoiceDialog(Activity activity, String title, String[] items, DialogInterface.OnClickListener listener) {
        // A tap closes the dialog and hands the item's index to listener as which.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(items, listener).create();
        dialog.show();
        return dialog;
    }

    /** A list of options, each with its icon. */
    public static AlertDialog showOptionDialog(Activity activity, String title, final OptionItem[] items, final Resources resources,
                                               DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                OptionItem item = items[position];
                // A drawable given directly wins over a resource id, and iconRes 0 means no icon.
                Drawable icon = item.icon != null ? item.icon : item.iconRes != 0 ? ResourcesCompat.getDrawable(resources, item.iconRes, null) : null;
                if (icon != null) {
                    // Compound drawables need bounds set: a 32 dp square, placed 12 dp from the
                    // text.
                    int size = dpToPx(getContext(), 32);
                    icon.setBounds(0, 0, size, size);
                }
                // Always set, null included, so a recycled row does not keep the previous item's
                // icon.
                view.setCompoundDrawables(icon, null, null, null);
                view.setCompoundDrawablePadding(dpToPx(getContext(), 12));
                return view;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setAdapter(adapter, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
        return dialog;
    }

    /** A list of choices (text, description and its button's word) under textTitle; a tap hands its position on as id. */
    public static Dialog createListDialog(Activity activity, String title, String textTitle, final ArrayList texts, final ArrayList fileNames,
                                          final ArrayList buttons, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(activity);
        // text1 comes from texts (the adapter's toString); text2 reads "fileName (button)".
        // fileNames and buttons must be at least as long as texts.
        list.setAdapter(new ArrayAdapter<Object>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(fileNames.get(position) + " (" + buttons.get(position) + ")");
                return view;
            }
        });
        list.setOnItemClickListener(listener);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(activity);
        header.setText(textTitle);
        int padding = dpToPx(activity, 16);
        header.setPadding(padding, padding, padding, padding);
        layout.addView(header);
        layout.addView(list);
        // Only created, not shown; the caller shows it.
        return new AlertDialog.Builder(activity).setTitle(title).setView(layout).create();
    }

    /** The about box: the text, a link to rate the app, and a row of follow icons with their links. */
    public static Dialog buildAboutDialog(final Activity activity, Context context, String title, String text, String rateText, final String rateLink,
                                          ArrayList<Drawable> followIcons, final ArrayList<String> followLinks) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        TextView about = new TextView(context);
        about.setText(text);
        layout.addView(about);
        TextView rate = new TextView(context);
        rate.setText(rateText);
        rate.setPadding(0, padding, 0, padding);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(activity, rateLink);
            }
        });
        layout.addView(rate);
        LinearLayout follow = new LinearLayout(context);
        follow.setGravity(Gravity.CENTER_HORIZONTAL);
        // followLinks needs at least as many entries as followIcons; each icon opens the link at
        // its own index.
        for (int i = 0; i < followIcons.size(); i++) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(followIcons.get(i));
            final String link = followLinks.get(i);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(activity, link);
                }
            });
            int size = dpToPx(context, 48);
            follow.addView(icon, new LinearLayout.LayoutParams(size, size));
        }
        layout.addView(follow);
        return new AlertDialog.Builder(activity).setTitle(title).setView(layout).setPositiveButton(android.R.string.ok, null).create();
    }

    /** At start: the dialog that lets the user bring Google Play services up to date, if they can. */
    public static Dialog buildStartupDialog(ScanWritrMain main) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(main);
        // The answer is null when the user can't resolve the result, which includes Play services
        // being available.
        return availability.isUserResolvableError(result) ? availability.getErrorDialog(main, result, 9000) : null;
    }

    public static void openLink(Activity activity, String link) {
        try {
            // With no app to open the link, the error is logged and nothing is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    /** The app's page in the store. */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: link opens the store app; without one, the web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openLink(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void showSnackbar(Activity activity, Snackbar snackbar) {
        // Lets the text wrap to 3 lines; activity is not read.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setMaxLines(3);
        }
        snackbar.show();
    }

    public static Spanned fromHtml(String html) {
        // Legacy mode separates block elements with blank lines.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /* ===== Device, views and orientation ===== */

    public static int dpToPx(Context context, int dp) {
        // Rounded to whole pixels; for example, 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** A width in pixels as dp, the unit the grid's column buckets use. */
    public static int screenBucket(Context context, int pixels) {
        // The inverse of dpToPx; for example, 1080 px at density 3.0 gives 360.
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }

    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The orientation the activity shows now, to lock it there. */
    public static int getScreenOrientation(Activity activity) {
        // Anything not landscape, undefined included, locks to portrait.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** A theme attribute's colour, or a colour resource's. */
    public static int getThemeColor(Context context, int id) {
        TypedValue value = new TypedValue();
        // An attribute that points to a colour resource is looked up; one holding a literal colour
        // gives its data. An id that is not a theme attribute is taken as a colour resource id.
        if (context.getTheme().resolveAttribute(id, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return ContextCompat.getColor(context, id);
    }

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static AlphaAnimation startAlphaAnimation(View view, float from, float to, int duration, boolean keep) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(keep);
        view.startAnimation(animation);
        return animation;
    }

    public static boolean floatsEqual(float a, float b) {
        // Equal within 0.0001 in absolute terms; for example, 0.5 and 0.50005 count as equal.
        return Math.abs(a - b) < 0.0001f;
    }

    /**
     * Base typefaces by name, so each asset is read once; the cache is never emptied.
     */
    public static Map<String, Typeface> typefaces = new HashMap<>();

    /** A font from assets/fonts/<name>.ttf, or the system family of that name, in the style asked. */
    public static Typeface getTypeface(Context context, String name, boolean bold, boolean italic) {
        // bold and italic together give BOLD | ITALIC.
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        Typeface base = typefaces.get(name);
        if (base == null) {
            try {
                base = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (Throwable e) {
                base = Typeface.create(name, Typeface.NORMAL);
            }
            typefaces.put(name, base);
        }
        // The style is applied to the cached base on every call.
        return Typeface.create(base, style);
    }

    /* ===== Images ===== */

    public static BitmapFactory.Options readBitmapBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: outWidth and outHeight are set and no pixels are decoded. Both
        // are -1 when the file can't be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static Point getImageSize(File file) {
        BitmapFactory.Options options = readBitmapBounds(file.getAbsolutePath());
        return new Point(options.outWidth, options.outHeight);
    }

    /** The scale that fits a source of srcWidth x srcHeight into width x height. */
    public static float computeScale(int width, int height, int srcWidth, int srcHeight) {
        // The smaller ratio, so both sides fit; for example, 1000x500 into 500x500 gives 0.5.
        return Math.min((float) width / srcWidth, (float) height / srcHeight);
    }

    /** The image, sampled down so its longer side is about maxSize. */
    public static Bitmap loadScaledBitmap(String path, int maxSize) {
        BitmapFactory.Options options = readBitmapBounds(path);
        int sample = 1;
        // Doubles the sample while one more halving still leaves at least maxSize. For example,
        // 4000 px with maxSize 200 stops at 16 (250 px), since 32 would give 125. Images already
        // under twice maxSize keep sample 1.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // A fresh Options, so inJustDecodeBounds is off and the pixels are decoded; the answer is
        // null if the file can't be decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The rotation in degrees that the image's EXIF orientation asks for. */
    public static int readImageRotation(String path) {
        try {
            // Only the three rotations count. Mirrored and unknown orientations give 0, and so
            // does a read error.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The size an enhanced page is saved at: A4 at 300 dpi for the high export quality, else 150. */
    public static int getSaveWidth() {
        // Any value other than "2" gives the smaller size; getSaveHeight uses the same test, so
        // width and height always match.
        return getStringPref("pref_export_default_quality", "1").equals("2") ? 2480 : 1240;
    }

    public static int getSaveHeight() {
        return getStringPref("pref_export_default_quality", "1").equals("2") ? 3508 : 1754;
    }

    /** The text exported JPEGs of unpaid users carry. */
    public static String getWatermark(Activity activity) {
        return activity.getString(R.string.watermark_text);
    }

    /** The export quality the watermarked JPEG is written in ("1" or "2"). */
    public static int getWatermarkOptions() {
        // A non-numeric preference throws NumberFormatException.
        return Integer.parseInt(getStringPref("pref_export_default_quality", "1"));
    }
}
