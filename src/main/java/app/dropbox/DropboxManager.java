/*
 * Keeps a local folder tree in step with a Dropbox account behind the SyncProvider interface,
 * through one shared instance. Cloud entries of the current folder are shown as empty placeholder
 * files and folders in a Temp storage directory, with thumbnails fetched separately. A database
 * records, for each tracked local file, its Dropbox id, its revision, and the local and cloud
 * timestamps seen at the last sync. Uploads, downloads, moves and deletes run on BackgroundTask
 * threads, and many of them hold the shared lock so that network work and record updates don't
 * interleave. Local changes are queued in the database and drained by cleanUpdateQueue, which ends
 * by refreshing the folder listing.
 */
package app.dropbox;

import com.evvonix.scanwritr.R;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.ScanWritrMain;

import app.pdfexport.BackgroundTask;
import app.pdfexport.ProgressDialogFragment;

import document.FileTextExtractor;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DropboxManager implements SyncProvider {

    /**
     * The snackbar of whichever download, upload or queue task showed one last. Each of those
     * tasks dismisses and clears it when it ends or is cancelled, so a newer task's snackbar
     * replaces the reference to an older one.
     */
    public Snackbar snackbar;
    /**
     * Sync record store, created lazily by ensureDatabase. Several query methods treat null as
     * nothing tracked and return false or 0.
     */
    public DropboxDBHelper database;

    /**
     * Monitor held by background tasks while they talk to Dropbox and update records. It makes a
     * folder refresh, a cloud delete, a download, a move and a single upload run one at a time
     * instead of racing over the same rows and placeholder files.
     */
    public final Object lock = new Object();

    /**
     * The latest folder-refresh task. refreshFolder overwrites it on each call, and
     * clearLocalCache and cancelTasks cancel it.
     */
    public BackgroundTask folderTask;
    /**
     * Non-null while a queue-draining task runs. cleanUpdateQueue uses it to avoid starting a
     * second drain, and the task clears it when it finishes or is cancelled.
     */
    public BackgroundTask cleanupTask;
    /**
     * Set on the first startAuthentication call so that repeated calls don't open the sign-in flow
     * again. Only resetAuthState and logout clear it.
     */
    public boolean authStarted = false;
    /**
     * The one file that startUpload is sending, or null. A second startUpload is refused with a
     * toast until the upload task clears this field.
     */
    public File uploadingFile = null;
    /**
     * Files that processNextUpdate is working on at this moment, read by isQueued. The
     * synchronized wrapper lets UI-thread checks and the background drain use the list at the same
     * time.
     */
    public List pendingFiles = Collections.synchronizedList(new ArrayList<>());

    /**
     * Combined with a non-null client in isEnabled. It becomes false after logout, after an
     * initClient that finds no token, or after setEnabled(false).
     */
    public boolean enabled = false;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    public static DropboxManager instance = new DropboxManager();

    public static DropboxManager getInstance(){
        return instance;
    }

    /**
     * Null until initClientFromToken runs, and null again after logout or an invalid-token error.
     * isEnabled and the upload and download entry points test it before any network call.
     */
    public DbxClientV2 client;

    /**
     * Clears the guard, so the next startAuthentication opens the sign-in flow again.
     */
    public void resetAuthState(){
        authStarted = false;
    }

    public void ensureDatabase(Context context){
        if (database == null) {
            database = new DropboxDBHelper(context);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Builds the client from the token saved in the dropbox preferences, or else from the token
     * that the OAuth flow started by startAuthentication hands back through Auth.getOAuth2Token.
     * Returns true only when a fresh OAuth token was just saved. A saved token also yields a
     * working client but returns false. No token at all disables the provider and returns false.
     */
    public boolean initClient(Context context) {
        ensureDatabase(context);
        SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("accessToken", null);
        if (accessToken == null) {
            Log.d("Dropbox", "initClient: from ouath");
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // commit writes synchronously, so the token is stored before the client is built
                // from it.
                prefs.edit().putString("accessToken", accessToken).commit();
                initClientFromToken(accessToken);
                return true;
            } else {
                enabled = false;
                return false;
            }
        } else {
            Log.d("Dropbox", "initClient: from settings");
            initClientFromToken(accessToken);
            return false;
        }
    }

    @Override
    public void closeDatabase(){
        if (database != null) database.close();
    }

    /**
     * Replaces any previous client. isEnabled also needs the enabled flag, which this method does
     * not touch.
     */
    public final void initClientFromToken(String accessToken) {
        Log.d("Dropbox", "initDBClientFromToken: initializing DBClient");
        // Create Dropbox client
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ScanWritr").withHttpRequestor(getHttpRequestor()).build();
        this.client = new DbxClientV2(requestConfig, accessToken);
        // The mirror of the Dropbox folder, where its files come down.
        getRootDir().mkdirs();
    }

    /**
     * Dropbox's hosts, or the host:port the setting pref_dropbox_host names (a stand-in on this
     * machine), whose certificate the JVM's trust store vouches for instead of Dropbox's pinned ones.
     */
    public static HttpRequestor getHttpRequestor() {
        final String host = AppUtils.getStringPref("pref_dropbox_host", null);
        if (host == null) return StandardHttpRequestor.INSTANCE;
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+", "https://" + host), headers, streaming);
            }

            protected void configureConnection(HttpsURLConnection connection) {
                connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            }
        };
    }

    public DbxClientV2 getClient() {
        return client;
    }

    /**
     * Drops all sync records and disables the provider at once. Revoking the token happens later
     * in the background, and a failure there is only logged.
     */
    public void logout(){
        database.recreateDatabase();
        if ( client  != null) {
            // Revoked off the caller's (UI) thread, which may do no network.
            final DbxClientV2 revokedClient = client;
            new BackgroundTask<Void, Void, Void>() {
                public Void doInBackground(Void... params) {
                    try {
                        revokedClient.auth().tokenRevoke();
                    } catch (DbxException e) {
                        AppUtils.logException(e);
                    }
                    return null;
                }
            }.execute();
        }
        // The field is cleared right after the task is scheduled, which is why the task works on
        // its own local copy of the client.
        client = null;
        enabled = false;
        authStarted = false;
    }

    /**
     * Starts the PKCE sign-in with the app key from resources. The resulting token is picked up
     * afterwards by initClient. Only the first call since the last reset does anything.
     */
    public void startAuthentication(Context context){
        if (!authStarted) {
            authStarted = true;
            Log.d("Dropbox", "tryAuthentication: Starting authentication...");
            // Built with the same requestor as the client, so the host setting applies to sign-in
            // as well.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/scanwritr").withHttpRequestor(getHttpRequestor()).build();
            Auth.startOAuth2PKCE(context, context.getResources().getString(R.string.dropbox_app_key), requestConfig);
            Log.d("Dropbox", "tryAuthentication: OK!");
        } else {
            Log.d("Dropbox", "tryAuthentication: Already tried to authenticate...");
        }
    }

    @Override
    public void refresh() {
        refreshFolder(false);
    }

    /**
     * Mirrors the listing of the cloud folder that matches the current local folder into
     * placeholder entries under Temp, and reconciles each tracked file with its cloud copy.
     * clearLocalCache first cancels any earlier refresh and wipes every placeholder. The task runs
     * only when FileTransferUtils reports syncing. refreshLayout is passed to
     * AppState.updateLayout each time a thumbnail download is announced.
     */
    public void refreshFolder(final boolean refreshLayout) {

        if (!isEnabled()) return;

        clearLocalCache();

        final String rootPath = AppUtils.getCurrentRelativeFolder();
        final String localFolder = AppUtils.getCurrentFolderPath();
        // Collects placeholder folders made here, plus placeholder files whose thumbnails came
        // from the cache, so that onPostExecute can refresh each in the gallery. cleanStaleEntries
        // receives it as well.
        final ArrayList<File> createdDirs = new ArrayList();

        folderTask = new BackgroundTask<String, Boolean, Boolean>() {

            public Boolean doInBackground(final String... args) {

                // The whole pass holds the lock, so no download, upload or move changes the
                // records being compared.
                synchronized(lock) {

                    // false only switches the loading indicator on. A later true means a thumbnail
                    // is on its way and the layout should be redrawn.
                    publishProgress(false);

                    // Starts as every id the database holds under this folder. Each id seen in the
                    // cloud listing is removed, so what remains afterwards are records whose file
                    // no longer appears here.
                    final ArrayList<String> dropboxIds = database.getDropboxIdsInSubdir(rootPath);
                    final String rootCloudPath = toCloudPath(rootPath);

                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud folder: " + rootCloudPath);
                    Log.d("Dropbox", "updateFolderAsync:doInBackground: checking files");

                    try {
                        // Dropbox names its root with the empty string, so "/" is mapped to "".
                        // Only the folder's direct children are listed.
                        final ListFolderResult listFolderResult = client.files().listFolderBuilder(rootCloudPath.equals("/") ? "": rootCloudPath).withRecursive(false).start();
                        Log.d("Dropbox", "updateFolderAsync:doInBackground: have listFolderResult");

                        for (Metadata metadata : listFolderResult.getEntries()) {

                            // Cancellation, for example by clearLocalCache from a newer refresh,
                            // is checked before each entry and before each change on disk.
                            if (isCancelled()) return false;

                            Log.d("Dropbox", "updateFolderAsync:doInBackground: " + metadata.getName());

                            boolean isFolder = false;
                            // A failed cast, a ClassCastException, marks the entry as a file. Any
                            // other Throwable is swallowed the same way.
                            try {
                                FolderMetadata folderMetadata = (FolderMetadata) metadata;
                                isFolder = true;
                                Log.d("Dropbox", "updateFolderAsync:doInBackground: a folder");
                            } catch (Throwable e) {
                                Log.d("Dropbox", "updateFolderAsync:doInBackground: not a folder");
                            }

                            String fileName = metadata.getName();
                            if (isFolder) {

                                File localFile = new File(localFolder, fileName);
                                // A cloud folder with no local counterpart gets an empty
                                // placeholder folder of the same name under Temp.
                                if (!localFile.exists()) {
                                    File tempFile = getTempFile(localFile);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: creating folder " + tempFile.getAbsolutePath());
                                    if (isCancelled()) return false;
                                    tempFile.mkdir();
                                    createdDirs.add(tempFile);
                                }

                            } else {

                                // Only SWRD documents are mirrored. Other cloud files are skipped
                                // and leave dropboxIds untouched.
                                if (!AppUtils.isSwrdFile(new File(fileName))) {
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: not a SWRD file");
                                    continue;
                                }

                                FileMetadata fileMetadata = (FileMetadata) metadata;
                                String dropboxId = fileMetadata.getId();
                                // Marks this id as still present in the cloud, so
                                // cleanStaleEntries leaves its record alone.
                                dropboxIds.remove(dropboxId);
                                File cloudFile = new File(localFolder, metadata.getName());
                                File tempFile = getTempFile(cloudFile);

                                String localFilePath = database.getDropboxIdPath(dropboxId);
                                // A record whose local file has vanished is handled like a
                                // cloud-only file.
                                if (localFilePath != null && !new File(localFilePath).exists()) localFilePath = null;

                                // Cloud-only file: a placeholder and a thumbnail represent it in
                                // the gallery.
                                if (localFilePath == null) {

                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud only file " + metadata.getPathDisplay());

                                    if (isCancelled()) return false;

                                    registerCloudFile(rootCloudPath, fileName, fileMetadata, dropboxId, cloudFile, tempFile);

                                } else {

                                    final File localFile = new File(localFilePath);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud and local file");
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: " + fileName);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: " + localFile.getAbsolutePath());

                                    final String cloudPath = metadata.getPathDisplay();
                                    final String localCloudPath = cloudPathForFile(localFile);

                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud path " + cloudPath );
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: local path " + localCloudPath );

                                    // Compared case-insensitively, so "/Scans/A.swrd" and
                                    // "/scans/a.swrd" count as the same path.
                                    final boolean samePath = cloudPath.toLowerCase().equals(localCloudPath.toLowerCase());
                                    // The file was moved or renamed in the cloud. Its record is
                                    // dropped, the local copy is deleted only if it has no edits
                                    // since the last sync, and the cloud copy is listed as a
                                    // placeholder.
                                    if (!samePath) {

                                        final boolean unchanged = isUnchanged(localFile);
                                        database.deleteFile(localFile.getAbsolutePath());
                                        if (unchanged) AppUtils.deleteFile(localFile);

                                        if (isCancelled()) return false;

                                        registerCloudFile(rootCloudPath, fileName, fileMetadata, dropboxId, cloudFile, tempFile);

                                    } else {

                                        Log.d("Dropbox", "updateFolderAsync:doInBackground: paths are the same");

                                        // Four timestamps decide the case: the server and file
                                        // modification times now, and the cloud and local times
                                        // stored at the last sync.
                                        final long cloudModified = fileMetadata.getServerModified().getTime();
                                        final long localModified = localFile.lastModified();
                                        final long cloudSynced = database.getCloudSyncTimestamp(localFilePath);
                                        final long localSynced = database.getLocalSyncTimestamp(localFilePath);

                                        Log.d("Dropbox", "updateFolderAsync:doInBackground: cloudTimestamp " + cloudModified);

                                        // The file has local edits since the last sync. If the
                                        // cloud also changed, the record is dropped, the file of
                                        // the cloud entry's name in the current folder is renamed
                                        // to its backup name, and the cloud copy is listed. If the
                                        // cloud did not change, nothing happens here.
                                        if (localModified != localSynced) {

                                            if (cloudSynced != cloudModified) {
                                                database.deleteFile(localFilePath);
                                                AppUtils.renameLocal(cloudFile, AppUtils.getBackupFile(cloudFile));
                                                registerCloudFile(rootCloudPath, fileName, fileMetadata, dropboxId, cloudFile, tempFile);
                                            }

                                        } else {

                                            // No local edits. When the cloud changed, the stale
                                            // local copy and its record are removed and the cloud
                                            // version is listed as a placeholder. Otherwise the
                                            // file is already in step and is left alone.
                                            if (cloudSynced != cloudModified) {
                                                database.deleteFile(localFilePath);
                                                AppUtils.deleteFile(localFile);
                                                registerCloudFile(rootCloudPath, fileName, fileMetadata, dropboxId, cloudFile, tempFile);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (ListFolderErrorException e) {
                        // A folder missing in the cloud is not treated as an error. The loop is
                        // skipped, and cleanStaleEntries still runs with the ids not yet removed.
                        Log.d("Dropbox", "updateFolderAsync:doInBackground: ListFolderErrorException - folder is not on Dropbox");
                    } catch (NetworkIOException e) {
                        // An interrupted read comes from a cancelled task, so only other network
                        // failures are shown to the user.
                        if (!(e.getCause() instanceof InterruptedIOException)) {
                            AppState.showMessage("Network error");
                            Log.e("Dropbox", "updateFolderAsync:doInBackground: ", e);
                        }
                        return false;
                    } catch (DbxException e) {
                        logDbxException(e);
                        return false;
                    } catch (Exception e) {
                        // Any other failure ends the pass before cleanStaleEntries, so no records
                        // are dropped on a partial listing.
                        return false;
                    }

                    // Runs only after the listing loop has completed, still inside the lock.
                    cleanStaleEntries(dropboxIds, createdDirs, localFolder);

                    return true;
                }
            }

            public void onCancelled() {
                AppState.setLoading(false);
            }

            public void onProgressUpdate(Boolean... params) {

                // A call with no arguments counts as false.
                final boolean updated = params.length > 0 ? params[0] : false;

                AppState.setLoading(true);

                if (updated) {
                    AppState.updateLayout(false, refreshLayout);
                }
            }

            // Records a cloud file as a placeholder. It adds a row for the Temp path with an empty
            // local name, zero timestamps and the cloud revision, then obtains a thumbnail, then
            // creates an empty placeholder file. When the thumbnail comes from the cloud, the
            // layout is redrawn at once. A cached thumbnail instead puts the file on createdDirs,
            // so onPostExecute refreshes it.
            private void registerCloudFile(String rootCloudPath, String cloudFileName, FileMetadata fileMetadata, String dropboxId, File cloudFile, File tempFile) {
                try {
                    Log.d("Dropbox", "updateFolderAsync:doInBackground: creating " + tempFile.getAbsolutePath());
                    database.addFile(tempFile.getAbsolutePath(), dropboxId, getStorageDir("Temp"), "", 0, 0, fileMetadata.getRev());
                    File thumbFile = new File(getThumbPath(cloudFile));

                    // toCloudPath ends rootCloudPath with a separator, so "/Scans/" + "a.swrd"
                    // gives "/Scans/a.swrd", and the root gives "/a.swrd".
                    final boolean thumbUpdated = retrieveThumb(rootCloudPath + cloudFileName, dropboxId, thumbFile, fileMetadata.getServerModified().getTime());
                    if (thumbUpdated) {
                        tempFile.createNewFile();
                        publishProgress(true);
                    } else {
                        tempFile.createNewFile();
                        createdDirs.add(tempFile);
                    }

                } catch (IOException e) {
                    AppUtils.logException(e);
                }
            }

            public void onPostExecute(Boolean result) {

                // Skipped if the user has changed folders in the meantime, since these
                // placeholders then belong to another folder.
                if (result && AppUtils.getCurrentRelativeFolder().equals(rootPath)) {
                    try {
                        // Every placeholder in Temp is refreshed, not only the new ones, then each
                        // entry of createdDirs, then the whole layout.
                        for(final File f: AppUtils.safeFiles(new File(getTempDirectory()).listFiles())){
                            Log.d("Dropbox", "updateFolderAsync:onPostExecute: forcing reload of " + f.getAbsolutePath());
                            AppUtils.currentDocument.refreshItem(f.getAbsolutePath());
                        }
                        for(final File f: createdDirs){
                            Log.d("Dropbox", "updateFolderAsync:onPostExecute: forcing reload of " + f.getAbsolutePath());
                            AppUtils.currentDocument.refreshItem(f.getAbsolutePath());
                        }
                        Log.d("Dropbox", "updateFolderAsync:onPostExecute: refreshing the gallery");
                        AppState.updateLayout(false, true);
                    } catch (Exception e) {
                        // pass
                    }
                }

                AppState.setLoading(false);
            }
        };

        // When FileTransferUtils reports no sync, the listing is not fetched. The layout is only
        // redrawn, now without the placeholders that clearLocalCache removed.
        if ( !FileTransferUtils.isSyncing() ) {
            AppState.updateLayout(false, refreshLayout);
        } else {
            folderTask.execute(new String[0]);
        }
    }

    /**
     * Handles the ids left in dropboxIds, whose files were missing from the listing, and removes
     * Temp placeholder folders whose real folder now exists. Every leftover record is dropped. The
     * local file itself is deleted only when it has no unsynced edits and the getMetadata lookup
     * by id succeeded. A lookup that fails for any reason, including the network, keeps the file.
     * A failure for one id is logged and the loop moves on.
     */
    public final void cleanStaleEntries(ArrayList<String> dropboxIds, ArrayList<File> createdDirs, String localFolder) {

        for(final String dropboxId : dropboxIds){
            boolean mustDelete;
            try {
                client.files().getMetadata(dropboxId);
                mustDelete = true;
            } catch (Exception e) {
                mustDelete = false;
            }

            try {
                // getDropboxIdPath may return null for an unknown id; new File(null) then throws,
                // and the catch below logs it.
                File localFile = new File(database.getDropboxIdPath(dropboxId));
                final boolean unchanged = isUnchanged(localFile);
                database.deleteFile(localFile.getAbsolutePath());
                if (unchanged && mustDelete) AppUtils.deleteFile(localFile);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        try {
            for (File file: AppUtils.safeFiles(new File(getTempDirectory()).listFiles())) {
                // A placeholder folder is removed once a real folder of that name exists in the
                // current local folder.
                if ( file.isDirectory() && new File(localFolder, file.getName()).exists()) {
                    AppUtils.deleteRecursively(file);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Fills tempFile with a thumbnail. It copies from the cache when the cache file exists and its
     * stored timestamp equals serverModified; otherwise it hands a download to
     * ThumbnailDownloader. Returns true only in the download case, which registerCloudFile reads
     * as a cue to redraw. A failed cache copy is logged and still returns false.
     */
    public final boolean retrieveThumb(String cloudPath, String dropboxId, File tempFile, long serverModified) {

        Log.d("Dropbox", "retrieveThumbForFile: cloud path: " + cloudPath);
        Log.d("Dropbox", "retrieveThumbForFile: " + tempFile.getAbsolutePath());

        final long cachedModified = database.getThumbTimestamp(dropboxId);
        // The cache file is keyed by the escaped id; for example, id "id:aB_" maps to
        // Cache/_i_d:_aB__.tmp.jpg.
        final File cacheFile = getCacheFile(escapeForCache(dropboxId));

        if (!cacheFile.exists() || cachedModified != serverModified) {

            Log.d("Dropbox", "retrieveThumbForFile: from cloud");

            final File dataFolder = AppUtils.getDataFolder(true);
            ThumbnailDownloader.download(dataFolder, database.getDropboxIdPath(dropboxId), this, dropboxId, cloudPath, tempFile, cacheFile, serverModified);

            return true;

        } else {
            Log.d("Dropbox", "retrieveThumbForFile: from cache " + cacheFile.getAbsolutePath());
            try {
                AppUtils.copyFile(cacheFile, tempFile);
            } catch (Exception e) {
                Log.e("Dropbox", "retrieveThumbForFile: copying from cache", e);
            }
            return false;
        }
    }

    @Override
    public String getTempDirectory(){
        return getStorageDir("Temp");
    }

    /**
     * Puts an underscore before every lowercase letter and every underscore; for example, "id:aB_"
     * becomes "_i_d:_aB__". Ids that differ only in letter case, such as "Ab" and "aB", give "A_b"
     * and "_aB", which still differ when compared without regard to case.
     */
    public final String escapeForCache(String dropboxId) {
        StringBuilder sb = new StringBuilder();
        for(char c: dropboxId.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || c == '_') {
                sb.append('_');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Cache entries live under <data>/Dropbox/Cache/ with a .tmp.jpg suffix.
     */
    public final File getCacheFile(String id) {
        final String cacheDirName = getStorageDir("Cache");
        return new File(cacheDirName, id + ".tmp.jpg");
    }

    /**
     * Same name, inside the Temp directory: the placeholder path for a file of the current folder.
     */
    public File getTempFile(File file) {
        return new File(getTempDirectory(), file.getName());
    }

    /**
     * Thumbnails sit next to the placeholders in Temp, named by the document's base name with
     * -small.jpg appended.
     */
    @Override
    public String getThumbPath(File swrdFile) {
        String fileName = AppUtils.getFileBaseName(swrdFile) + "-small.jpg";
        return getTempDirectory() + File.separator + fileName;
    }

    /**
     * Turns a path relative to the data folder into a Dropbox path by dropping the .dropbox
     * prefix. ".dropbox" alone becomes the separator. ".dropbox/Scans" becomes "/Scans", or
     * "/Scans/" with withSlash. A path without the prefix comes back unchanged, and withSlash is
     * then ignored, as it is for the bare root.
     */
    public String normalizeCloudPath(String path, boolean withSlash){
        if (path.equals(".dropbox")) return File.separator;
        if (path.startsWith(".dropbox")) {
            path = path.substring(".dropbox".length());
            if (withSlash) path += File.separator;
        }
        return path;
    }

    @Override
    public File getRootDir() {
        // The mirror root, <data>/.dropbox. Relative paths under it are the ones
        // normalizeCloudPath converts.
        return new File(AppUtils.getDataFolder(false), ".dropbox");
    }

    /**
     * The trailing separator lets callers append a file name directly: ".dropbox/Scans" gives
     * "/Scans/", and ".dropbox" gives "/".
     */
    public String toCloudPath(String localPath){
        return normalizeCloudPath(localPath, true);
    }

    /**
     * Forgets the record at once, then deletes the cloud copy in the background under the lock. A
     * Temp placeholder is first mapped to the file of the same name in the current folder, because
     * cloud paths are built from the real folder. On success, the record of that path is dropped
     * too and the listing refreshed. On failure, only a message is shown.
     */
    @Override
    public void deleteFile(Context context, File localFile){
        forgetFile(localFile);

        if (isInSyncFolder(localFile)){
            localFile = new File(AppUtils.getCurrentFolderPath(), localFile.getName());
        }

        final File fileToDelete = localFile;

        new BackgroundTask<Void, Object, Boolean>() {
            public Boolean doInBackground(Void... args) {
                synchronized(lock) {
                    return deleteFromCloud(fileToDelete);
                }
            }
            public void onPostExecute(Boolean result) {
                if (result) {
                    AppState.showMessage("Deleted #file# from cloud.".replace("#file#", AppUtils.getFileBaseName(fileToDelete)));
                    database.deleteFile(fileToDelete.getAbsolutePath());
                    refreshFolder(true);
                } else {
                    AppState.showMessageRes(R.string.delete_failed);
                }
            }
        }.execute();
    }

    /**
     * The same cloud delete, run on the caller's thread without the lock, without a record update
     * and without a refresh.
     */
    @Override
    public void deleteRemoteFile(File localFile) {
        deleteFromCloud(localFile);
    }

    /**
     * Blocking. Returns false when Dropbox refuses, after logDbxException has handled the error.
     * For a file, the cloud path is the normalized parent plus the name: parent ".dropbox/Scans"
     * and "a.swrd" give "/Scans/a.swrd". For a directory, the normalized result of getParentPath
     * is used as it is.
     */
    public Boolean deleteFromCloud(File localFile) {

        if (isInSyncFolder(localFile)) {
            localFile = new File(AppUtils.getCurrentFolderPath(), localFile.getName());
        }

        String pathToDelete = normalizeCloudPath(AppUtils.getParentPath(localFile), false);

        if (!localFile.isDirectory()) {
            String separator = File.separator;
            String fileName = separator + localFile.getName();
            // A root parent of "/" would otherwise give "//a.swrd"; with this check it gives
            // "/a.swrd".
            if (!pathToDelete.isEmpty() && !pathToDelete.equals(separator)) {
                pathToDelete = pathToDelete + fileName;
            } else {
                pathToDelete = fileName;
            }
        }

        Log.d("Dropbox", "doDeleteFile: deleting " + pathToDelete + " (" + localFile.getAbsolutePath() + ")");

        try {
            client.files().deleteV2(pathToDelete);
            return true;
        } catch (DbxException e) {
            logDbxException(e);
            return false;
        }
    }

    /**
     * Blocking download of the cloud file that has localFile's name in rootPath's cloud folder.
     * The bytes go first to a fresh file in the Downloads directory, which is moved over localFile
     * only after the download succeeded. A failed transfer thus leaves an existing local copy
     * alone. The record is then created, or its timestamps and revision updated, with the file's
     * new modification time as its local sync time.
     */
    public Boolean downloadFile(String rootPath, File localFile) {

        // toCloudPath ends with a separator, so ".dropbox/Scans" and "a.swrd" give
        // "/Scans/a.swrd".
        String cloudPath = toCloudPath(rootPath) + localFile.getName();

        File tempFile = getDownloadTarget(localFile);
        FileMetadata metadata = downloadFromCloud(cloudPath, tempFile);

        if (metadata != null){

            try {
                tempFile.renameTo(localFile);
                if (!database.isInCloud(localFile.getAbsolutePath())){
                    database.addFile(localFile.getAbsolutePath(), metadata.getId(), AppUtils.getParentPath(localFile), localFile.getName(), localFile.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
                } else {
                    database.updateSyncTimestamps(localFile.getAbsolutePath(), localFile.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
                }
            } catch (Exception e) {
                Log.e("Dropbox", "downloadFileAsync:doInBackground:", e);
                return false;
            }

        } else {
            Log.d("Dropbox", "downloadFileAsync:doInBackground: deleting " + localFile.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Streams the cloud file into localFile and returns its metadata, or null when there is no
     * client or the download fails. On a Dropbox error the partly written file is deleted. On an
     * I/O error it is left for getDownloadTarget to remove before the next attempt.
     */
    public final FileMetadata downloadFromCloud(String cloudPath, File localFile) {

        FileMetadata metadata = null;

        if (client == null) {
            Log.d("Dropbox", "downloadFromCloud: no client");
            return null;
        }

        try {
            Log.d("Dropbox", "downloadFromCloud: downloading " + localFile.getAbsolutePath());
            // try-with-resources closes the stream before the name is logged, and also when
            // download throws.
            try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
                metadata = client.files().downloadBuilder(cloudPath).download(outputStream);
            }
            Log.d("Dropbox", "downloadFromCloud: downloaded " + metadata.getName());
            return metadata;
        } catch (FileNotFoundException e) {
            Log.e("Dropbox", "downloadFromCloud: filenotfound", e);
        } catch (IOException e) {
            Log.e("Dropbox", "downloadFromCloud: ioexception", e);
        } catch (DbxException e) {
            if (localFile.exists()) localFile.delete();
            logDbxException(e);
        }
        return metadata;
    }

    @Override
    public boolean isSynced(File file) {
        return database.getCloudSyncTimestamp(file.getAbsolutePath()) == database.getCloudTimestamp(file.getAbsolutePath());
    }

    /**
     * Deletes any leftover from an earlier download, so the new one starts from an empty file.
     */
    public File getDownloadTarget(File localFile) {
        File destFile = new File(getDownloadsDir(), localFile.getName());
        if (destFile.exists()) destFile.delete();
        return destFile;
    }

    /**
     * Runs downloadFile under the lock behind a snackbar whose button cancels the task. The
     * snackbar is dismissed whatever the outcome. On success, the gallery item is refreshed, the
     * file is either reopened or announced followed by a listing refresh, and it is then handed to
     * OCR indexing.
     */
    public void downloadFileAsync(final String cloudFolder, final File file, final boolean reopen) {

        if (client == null) {
            Log.d("Dropbox", "downloadFileAsync: no client!");
            return;
        }

        new BackgroundTask<String, Void, Boolean>() {
            public Boolean doInBackground(String... params) {
                synchronized(lock) {
                    // publishProgress runs showDownloadStarted on the UI thread, where the
                    // snackbar can be shown.
                    publishProgress();
                    return downloadFile(cloudFolder, file);
                }
            }

            public void onProgressUpdate(Void... params) {
                showDownloadStarted();
            }

            public void onCancelled() {
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }

            public void onPostExecute(Boolean success) {
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                if (success) {
                    AppUtils.currentDocument.refreshItem(file.getAbsolutePath());
                    if (reopen){
                        AppState.onFileChanged(file);
                    } else {
                        AppState.showMessage("Downloaded #file#".replace("#file#", AppUtils.getFileBaseName(file)));
                        refresh();
                    }
                    AppState.indexForOcr(file);
                } else {
                    AppState.showMessage("Download failed");
                }
            }

            private void showDownloadStarted(){
                AppState.setLoading(true);
                snackbar = AppState.showSnackbar(R.string.downloading_dropbox, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }
        }.execute();
    }

    /**
     * Blocking move or copy of a single cloud file to newFile's folder and name, with its records
     * following. If the target name is taken in the cloud, newFile is first renamed locally to a
     * conflict name. Before the cloud call, the source's server time and revision are stored. If
     * the cloud id at the old path differs from the recorded id, the method gives up with false.
     * Dropbox errors go through logDbxException, other exceptions are logged, and both return
     * false.
     */
    public Boolean moveOrCopy(File oldFile, File newFile, boolean copy) {

        final String oldFolder =  AppUtils.getParentPath(oldFile);
        final String newFolder =  AppUtils.getParentPath(newFile);

        Log.d("Dropbox", "doMove: oldFolder: " + oldFolder);
        Log.d("Dropbox", "doMove: newFolder: " + newFolder);

        final String newFolderPath = toCloudPath(newFolder);
        final String oldCloudPath = toCloudPath(oldFolder) + oldFile.getName();

        if (existsInCloud(newFolderPath, newFile.getName())) {
            final String conflictName = uniqueConflictName(newFile, newFolderPath);
            final File tempFile = new File(newFile.getParent(), conflictName);
            AppUtils.renameLocal(newFile, tempFile);
            newFile = tempFile;
        }

        final String newCloudPath = newFolderPath + newFile.getName();

        Log.d("Dropbox", "doMove: moving " + oldCloudPath + " -> " + newCloudPath);

        try {
            final Metadata oldMeta = client.files().getMetadata(oldCloudPath);

            if (oldMeta instanceof FileMetadata) {
                FileMetadata oldMetaResult = (FileMetadata) oldMeta;
                String cloudId = oldMetaResult.getId();
                String localId = database.getDropboxId(oldFile.getAbsolutePath());
                database.updateCloudTimestamp(
                        oldFile.getAbsolutePath(),
                        oldMetaResult.getServerModified().getTime(),
                        oldMetaResult.getRev());
                if (!cloudId.equals(localId)) {
                    return false;
                }
            }

            // Read before the cloud call, while the source record is still at the old path.
            boolean unchanged = isUnchanged(oldFile);
            boolean upToDate = isUpToDate(oldFile);
            Metadata fileMeta;
            if (copy) {
                fileMeta = client.files().copy(oldCloudPath, newCloudPath);
            } else {
                fileMeta = client.files().move(oldCloudPath, newCloudPath);
            }

            if (copy) {

                FileMetadata metadata = (FileMetadata) fileMeta;
                // The +1 and -1 keep an unsynced state visible after the copy. If the source had
                // local edits, the stored local time is one more than the file's modification
                // time, so the two don't match; for example, lastModified 5000 is stored as 5001.
                // If the source lagged behind the cloud, the stored cloud time is one less than
                // the server time.
                database.addFile(newFile.getAbsolutePath(), metadata.getId(), AppUtils.getParentPath(newFile), newFile.getName(), newFile.lastModified() + (unchanged ? 0 : 1), metadata.getServerModified().getTime() - (upToDate ? 0 : 1), metadata.getRev());

            } else {

                database.moveFile(oldFile, newFile);
                // Re-read at the new path after moveFile has carried the record over.
                unchanged = isUnchanged(newFile);

                FileMetadata metadata = (FileMetadata) fileMeta;
                database.updateSyncTimestamps(newFile.getAbsolutePath(), newFile.lastModified() + (unchanged ? 0 : 1), metadata.getServerModified().getTime() - (upToDate ? 0 : 1), metadata.getRev());

            }

        } catch (DbxException e) {
            logDbxException(e);
            return false;
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }

        return true;
    }

    public boolean isFolderShown(){
        // Defaults to true when the preference was never set.
        return AppUtils.getBooleanPref("pref_show_dropbox_folder", true);
    }

    @Override
    public boolean isInSyncFolder(File file) {
        if (file == null) return false;
        return file.getAbsolutePath().startsWith(getTempDirectory());
    }

    @Override
    public void moveFile(File oldFile, File newFile){
        // The cloud move runs in the background.
        moveOrCopyFolder(oldFile, newFile, false);
    }

    /**
     * The record follows the local rename now. The cloud rename is left to the update queue,
     * marked as having no content changes.
     */
    @Override
    public void renameAndQueue(File oldFile, File newFile) {
        moveInDatabase(oldFile, newFile);
        queueUpdate(newFile, false);
    }

    /**
     * Background move or copy of a whole folder under the lock. Cloud timestamps under the old
     * parent are refreshed first so the records carry current values. For a move, the record of
     * every file is then re-pointed to its new path. Finally, moveDirectory makes the cloud call.
     * The loading indicator stays on for the whole task.
     */
    @Override
    public void moveOrCopyFolder(File oldFile, File newFile, boolean copy){

        BackgroundTask moveTask = new BackgroundTask<Void, Object, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized(lock) {
                    updateRemoteTimestamps(normalizeCloudPath(AppUtils.getParentPath(oldFile, true), false));
                    if (!copy) moveDirectoryContents(oldFile, newFile);
                    return moveDirectory(oldFile, newFile, copy);
                }
            }

            public void onPostExecute(Boolean result) {
                AppState.setLoading(false);
            }
        };

        AppState.setLoading(true);
        moveTask.execute(new Void[0]);
    }

    /**
     * Blocking cloud copy or move of a folder. A recursive listing of the destination then stores
     * fresh server times and revisions for every tracked file, with the same +1/-1 offsets as
     * moveOrCopy to keep the edit state. When the destination already exists in the cloud, the
     * local folder is renamed to a conflict name, and its records move with it, before the cloud
     * call. Returns false when a cloud step fails. Single entries that fail, including folders
     * that fail the FileMetadata cast, are skipped.
     */
    public final Boolean moveDirectory(final File oldFile, final File newFile, boolean copy) {

        final String oldFolder =  AppUtils.getParentPath(oldFile, true);
        final String newFolder =  AppUtils.getParentPath(newFile, true);

        Log.d("Dropbox", "doMove: oldFolder: " + oldFolder);
        Log.d("Dropbox", "doMove: newFolder: " + newFolder);

        final String oldCloudPath = normalizeCloudPath(oldFolder, false);
        String newCloudPath = normalizeCloudPath(newFolder, false);

        // An empty name checks the destination folder path itself.
        if (existsInCloud(newCloudPath, "")) {
            String conflictName = uniqueConflictName(newFile, toCloudPath(newCloudPath));
            File tempFile = new File(newFile.getParent(), conflictName);
            newCloudPath = normalizeCloudPath(AppUtils.getParentPath(tempFile, true), false);
            AppUtils.renameLocal(newFile, tempFile);
            moveDirectoryContents(newFile, tempFile);
        }

        try {
            updateRemoteTimestamps(oldCloudPath);
            Log.d("Dropbox", "doInBackground: Moving directory " + oldCloudPath + " to " + newCloudPath);
            if (copy){
                client.files().copyV2(oldCloudPath, newCloudPath);
            } else {
                client.files().moveV2(oldCloudPath, newCloudPath);
            }
            final ListFolderResult result = client.files().listFolderBuilder(newCloudPath).withRecursive(true).start();
            // Entries are matched to records by id, which a Dropbox move keeps, so records are
            // found whatever their current path is.
            for (Metadata metadata : result.getEntries()){
                try {
                    FileMetadata fileMeta = (FileMetadata) metadata;
                    String path = database.getDropboxIdPath(fileMeta.getId());
                    File localFile = new File(path);
                    boolean unchanged = isUnchanged(localFile);
                    boolean upToDate = isUpToDate(localFile);
                    database.updateSyncTimestamps(path, localFile.lastModified() + (unchanged ? 0 : 1), fileMeta.getServerModified().getTime() - (upToDate ? 0 : 1), fileMeta.getRev());
                } catch (Exception e) {
                    // pass
                }
            }
        } catch (Exception e) {
            Log.e("Dropbox", "doInBackground: ", e);
            return false;
        }

        return true;
    }

    /**
     * Walks the folder already at its new place and, for each file, moves the record from the
     * matching old path, recursing into subfolders. The local move must be done first, because the
     * children are listed from newFile. A newFile that is not a directory does nothing.
     */
    public void moveDirectoryContents(File oldFile, File newFile) {
        if (newFile.isDirectory()) {
            for (String child : newFile.list()) {
                File newChild = new File(newFile.getAbsolutePath(), child);
                File oldChild = new File(oldFile.getAbsolutePath(), child);
                if (newChild.isDirectory()) {
                    moveDirectoryContents(oldChild, newChild);
                }
                else {
                    moveInDatabase(oldChild, newChild);
                }
            }
        }
    }

    /**
     * Runs moveOrCopy under the lock and refreshes the listing when done, whatever the result.
     */
    @Override
    public void moveOrCopyAsync(final File oldFile, final File newFile, final boolean copy) {

        BackgroundTask task = new BackgroundTask<Void, Object, Boolean>() {
            public Boolean doInBackground(Void... params) {
                    synchronized (lock) {
                        return moveOrCopy(oldFile, newFile, copy);
                    }
            }

            public void onPostExecute(Boolean result) {
                AppState.setLoading(false);
                refresh();
            }
        };

        AppState.setLoading(true);
        task.execute(new Void[0]);
    }

    /**
     * A placeholder is downloaded into the current folder under its own name. If a real file of
     * that name already exists, the download is refused with a message rather than overwriting it.
     */
    @Override
    public void downloadToLocal(Context context, File localFile, boolean reopen){

        if (isInSyncFolder(localFile)) {
            File file = new File(AppUtils.getCurrentFolderPath(), localFile.getName());
            if (file.exists()) {
                AppState.showMessage(context.getString(R.string.local_conflict));
                return;
            }
            localFile = file;
        }

        downloadFileAsync(AppUtils.getCurrentRelativeFolder(), localFile, reopen);
    }

    /**
     * Downloads several entries one after another behind a progress dialog that can cancel the
     * task. Folders are only created locally, and files go through downloadFile. Every entry
     * handled is refreshed in the gallery at the end or on cancel, and indexed for OCR only on
     * normal completion. This task does not take the lock.
     */
    @Override
    public void downloadFiles(Context context, List files) {

        final String rootPath = AppUtils.getCurrentRelativeFolder();
        final String localFolder = AppUtils.getCurrentFolderPath();

        final ArrayList<File> downloaded = new ArrayList();
        final int count = files.size();

        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        progress.setTitle(context.getString(R.string.downloading_files));
        progress.setMessage(FileTransferUtils.formatDownloadProgress(1, count));

        BackgroundTask task = new BackgroundTask<Void, Integer, Boolean>() {

            public Boolean doInBackground(Void... args) {
                int current = 0;
                // The raw List is assumed to hold File objects; the cast is unchecked.
                for (final File file: (List<File>) files) {

                    if ( isCancelled() ) return false;

                    Log.d("Dropbox", "downloadFilesFromDropbox:doInBackground: downloading " + file.getAbsolutePath());
                    // With ++current the first update shows 1 of count, the same as the message
                    // set before the dialog opened.
                    publishProgress(++current);

                    // The target has the same name in the current local folder, so placeholders
                    // from Temp become real files there.
                    File cloudFile = new File(localFolder, file.getName());

                    if (file.isDirectory()) {
                        cloudFile.mkdir();
                    } else {
                        downloadFile(rootPath, cloudFile);
                    }
                    downloaded.add(cloudFile);
                }
                return true;
            }

            protected void onCancelled() {
                try{
                    progress.getCurrent().dismiss();
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                for(File tempFile: downloaded){
                    AppUtils.currentDocument.refreshItem(tempFile.getAbsolutePath());
                }
                refreshFolder(true);
            }

            protected void onPostExecute(Boolean success){
                try{
                    progress.getCurrent().dismiss();
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                for(File tempFile: downloaded){
                    AppUtils.currentDocument.refreshItem(tempFile.getAbsolutePath());
                    AppState.indexForOcr(tempFile);
                }
                refreshFolder(true);
            }

            protected void onProgressUpdate(Integer... args){
                int current = args[0];
                try{
                    progress.getCurrent().setMessage(FileTransferUtils.formatDownloadProgress(current, count));
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
            }
        };

        // AppState.getActivity() must be a ScanWritrMain here, or the cast throws before the task
        // starts.
        ScanWritrMain main = (ScanWritrMain) AppState.getActivity();
        progress.setTask(task);
        progress.show(main.getSupportFragmentManager(), "AbxProgressDialog");

        task.execute(new Void[0]);
    }

    /**
     * A single path goes straight to uploadFileAsync with its snackbar. Two or more are sent one
     * by one behind a progress dialog, each prepared by FileTransferUtils.prepareFile and skipped
     * when that returns null. Files already tracked are overwritten, and others get a conflict
     * name if their name is taken. The listing is refreshed at the end or on cancel.
     */
    @Override
    public void uploadFiles(Context context, final String[] paths){

        if (paths.length == 0) return;

        if (paths.length == 1){
            File file = new File(paths[0]);
            uploadFileAsync(context, file, isTracked(file));
            return;
        }

        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        progress.setTitle(context.getString(R.string.uploading_files));
        progress.setMessage(FileTransferUtils.formatUploadProgress(1, paths.length));

        BackgroundTask task = new BackgroundTask<Void, Integer, Boolean>() {

            public Boolean doInBackground(Void... args) {

                int current = 0;
                for (String path: paths){

                    if ( isCancelled() ) return false;

                    publishProgress(++current);

                    File file = new File(path);
                    File sendFile = FileTransferUtils.prepareFile(context, file);
                    if (sendFile != null){

                        uploadFileBlocking(sendFile, isTracked(sendFile));
                    }
                }

                return true;
            }

            protected void onCancelled() {
                try{
                    progress.getCurrent().dismiss();
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                refreshFolder(true);
            }

            protected void onPostExecute(Boolean success){
                try{
                    progress.getCurrent().dismiss();
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
                refreshFolder(true);
            }

            protected void onProgressUpdate(Integer... args){
                int current = args[0];
                try{
                    progress.getCurrent().setMessage(FileTransferUtils.formatUploadProgress(current, paths.length));
                } catch (Throwable t) {
                    AppUtils.logException(t);
                }
            }
        };

        ScanWritrMain main = (ScanWritrMain) AppState.getActivity();
        progress.setTask(task);
        progress.show(main.getSupportFragmentManager(), "AbxProgressDialog");

        task.execute(new Void[0]);
    }

    @Override
    public void startUpload(Context context, File localFile) {
        // Placeholders are never uploaded.
        if (isInSyncFolder(localFile)) return;

        // Only one upload at a time goes through here. A second request gets a toast, with
        // different text for the same file and for another file.
        if (uploadingFile != null){
            if (localFile.equals(uploadingFile)) {
                Toast.makeText(context, R.string.already_uploading, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.wait_for_upload, Toast.LENGTH_LONG).show();
            }
            return;
        }
        uploadingFile = localFile;

        // 4 * 1024 * 1024 = 4,194,304 bytes. Larger files use the chunked session upload, and
        // smaller or missing files a single request.
        if (localFile.exists() && localFile.length() > 4 * 1024 * 1024) {
            uploadLargeFileAsync(context, localFile, isTracked(localFile));
        } else {
            uploadFileAsync(context, localFile, isTracked(localFile));
        }
    }

    @Override
    public File getCurrentUpload() {
        return uploadingFile;
    }

    /**
     * Uploads one file under the lock behind a snackbar that can cancel it, overwriting when the
     * caller says so. A FAILED result puts localFile on the update queue so that a later drain
     * retries it, while CONFLICT only shows the failure message. uploadingFile is cleared on every
     * outcome, including the return when there is no client.
     */
    public void uploadFileAsync(Context context, final File localFile, final boolean overwrite) {

        if (client == null) {
            Log.d("Dropbox", "uploadFileAsync: no client!");
            uploadingFile = null;
            return;
        }

        new BackgroundTask<String, Void, UploadResult>() {
            public UploadResult doInBackground(String... params) {
                synchronized(lock) {

                    publishProgress();

                    File sendFile = FileTransferUtils.prepareFile(context, localFile);
                    // The file actually sent is the one prepareFile returns. A null result counts
                    // as FAILED.
                    return sendFile == null ? UploadResult.FAILED : uploadFileBlocking(sendFile, overwrite);
                }
            }

            public void onProgressUpdate(Void... params) {
                showUploadProgress();
            }

            public void onPostExecute(UploadResult result) {
                finishUpload(result);
            }

            public void onCancelled() {
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                // A cancelled upload is not queued for a retry, unlike a FAILED one.
                uploadingFile = null;
                AppState.refreshGallery(false);
            }

            private void finishUpload(UploadResult result){
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                uploadingFile = null;
                if (result == UploadResult.SUCCES){
                    AppState.showMessage(context.getString(R.string.uploaded_file).replace("#file#", AppUtils.getFileBaseName(localFile)));
                    AppState.refreshGallery(false);
                } else if (result == UploadResult.FAILED){
                    AppState.showMessageRes(R.string.upload_failed);
                    queueForUpload(localFile);
                    AppState.refreshGallery(false);
                } else {
                    AppState.showMessageRes(R.string.upload_failed);
                    AppState.refreshGallery(false);
                }
            }

            private void showUploadProgress(){
                AppState.setLoading(true);
                snackbar = AppState.showSnackbar(R.string.uploading_dropbox, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }
        }.execute();
    }

    /**
     * The same flow as uploadFileAsync, but through uploadInSession, which receives this task so
     * it can check for cancellation between chunks. On CONFLICT, the folder listing is refreshed
     * instead of the gallery.
     */
    public void uploadLargeFileAsync(Context context, final File localFile, final boolean overwrite) {

        if (client == null) {
            Log.d("Dropbox", "uploadFileAsync: no client!");
            uploadingFile = null;
            return;
        }

        new BackgroundTask<String, Void, UploadResult>() {
            public UploadResult doInBackground(String... params) {
                synchronized(lock) {
                    publishProgress();
                    File sendFile = FileTransferUtils.prepareFile(context, localFile);
                    // Passing this task lets the chunk loop stop between requests once the
                    // snackbar's cancel is pressed.
                    return sendFile == null ? UploadResult.FAILED : uploadInSession(sendFile, overwrite, this);
                }
            }

            public void onProgressUpdate(Void... params) {
                showUploadProgress();
            }

            public void onPostExecute(UploadResult result) {
                finishUpload(result);
            }

            public void onCancelled() {
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                uploadingFile = null;
                AppState.refreshGallery(false);
            }

            private void finishUpload(UploadResult result){
                AppState.setLoading(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                if (result == UploadResult.SUCCES){
                    AppState.showMessage(context.getString(R.string.uploaded_file).replace("#file#", AppUtils.getFileBaseName(localFile)));
                    AppState.refreshGallery(false);
                } else if (result == UploadResult.FAILED){
                    AppState.showMessageRes(R.string.upload_failed);
                    queueForUpload(localFile);
                    AppState.refreshGallery(false);
                } else {
                    AppState.showMessageRes(R.string.upload_failed);
                    refreshFolder(false);
                }
                uploadingFile = null;
            }

            private void showUploadProgress(){
                AppState.setLoading(true);
                snackbar = AppState.showSnackbar(R.string.uploading_dropbox, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }
        }.execute();
    }

    /**
     * Files under 8 MiB (8,388,608 bytes) go up in one request, and larger ones in 4 MiB session
     * chunks. Runs on the caller's thread and takes no lock itself.
     */
    public UploadResult uploadFileBlocking(final File localFile, final boolean overwrite) {
        if (localFile.length() < 8 * 1024 * 1024) {
            return uploadSmallFile(localFile, overwrite);
        } else {
            return uploadInSession(localFile, overwrite, null);
        }
    }

    public UploadResult uploadSmallFile(final File localFile, final boolean overwrite){

        Log.d("Dropbox", "uploadOneFileSmall: " + localFile.getAbsolutePath());

        final String parentPath =  AppUtils.getParentPath(localFile);

        Log.d("Dropbox", "uploadOneFileSmall: " + parentPath);

        final String dropboxPath = toCloudPath(parentPath);

        Log.d("Dropbox", "uploadOneFileSmall: " + dropboxPath);

        File fileToUpload = localFile;
        // When not overwriting and the name is taken in the cloud, the local file is first renamed
        // to a conflict name and uploaded under that name, so both versions survive.
        if (!overwrite && existsInCloud(dropboxPath, localFile.getName())){
            final String conflictName = uniqueConflictName(localFile, dropboxPath);
            final File tempFile = new File(localFile.getParent(), conflictName);
            AppUtils.renameLocal(localFile, tempFile);
            fileToUpload = tempFile;
        }

        final String cloudPath = dropboxPath + fileToUpload.getName();

        Log.d("Dropbox", "uploadOneSmallFile: uploading to " + cloudPath);

        return uploadToDropbox(cloudPath, fileToUpload);
    }

    /**
     * Single-request upload keyed to the stored revision. Without a revision, the cloud file is
     * overwritten. With one, Dropbox accepts the upload only if the cloud file is still at that
     * revision, and otherwise reports a path conflict, which returns CONFLICT. On success, the
     * record is added when its cloud timestamp reads 0 or updated otherwise, and the file leaves
     * the update queue. Every other failure returns FAILED.
     */
    public final UploadResult uploadToDropbox(String cloudPath, File fileToUpload) {

        if (client == null) {
            Log.d("Dropbox", "uploadToDropbox: no client!");
            return UploadResult.FAILED;
        }

        FileMetadata metadata = null;

        try {

            try (InputStream in = new FileInputStream(fileToUpload)) {
                final String lastRev = database.getRevision(fileToUpload.getAbsolutePath());
                metadata = client.files().uploadBuilder(cloudPath)
                        .withAutorename(false)
                        .withMode(lastRev == null ? WriteMode.OVERWRITE : WriteMode.update(lastRev))
                        .uploadAndFinish(in);
            }

            Log.d("Dropbox", "uploadFileAsync:doInBackground: wrote the file to cloud " + metadata.getName());

        } catch (FileNotFoundException e) {
            Log.e("Dropbox", "uploadFileAsync:doInBackground: file exception", e);
        } catch (UploadErrorException e) {
            // Upload errors other than a path conflict fall through to FAILED below, with metadata
            // still null.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().getReason().isConflict()) {
                return UploadResult.CONFLICT;
            }
        } catch (DbxException e) {
            logDbxException(e);
        } catch (IOException e) {
            Log.e("Dropbox", "uploadFileAsync:doInBackground: ioexception", e);
        }

        if (metadata != null) {
            if (database.getCloudTimestamp(fileToUpload.getAbsolutePath()) == 0){
                database.addFile(fileToUpload.getAbsolutePath(), metadata.getId(), AppUtils.getParentPath(fileToUpload), fileToUpload.getName(), fileToUpload.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            } else {
                database.updateSyncTimestamps(fileToUpload.getAbsolutePath(), fileToUpload.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            }
            database.removeFromQueue(fileToUpload.getAbsolutePath());
            return UploadResult.SUCCES;
        } else {
            return UploadResult.FAILED;
        }
    }

    /**
     * Uploads in 4 MiB chunks through an upload session: one start request with the first chunk,
     * appends while more than a chunk remains, then a finish request with the rest and the commit
     * info. A 10 MiB file goes as a 4 MiB start, a 4 MiB append at offset 4 MiB, and a 2 MiB
     * finish at offset 8 MiB; an 8 MiB file skips the append. Callers here choose this path only
     * for files over 4 MiB.
     */
    public final UploadResult uploadInSession(File localFile, boolean overwrite, BackgroundTask task) {
        File fileToUpload = localFile;

        final String parentPath =  AppUtils.getParentPath(fileToUpload);
        final String dropboxPath = toCloudPath(parentPath);
        final long fileSize = fileToUpload.length();

        if (!overwrite && existsInCloud(dropboxPath, localFile.getName())){
            final String conflictName = uniqueConflictName(fileToUpload, dropboxPath);
            final File tempFile = new File(fileToUpload.getParent(), conflictName);
            AppUtils.renameLocal(fileToUpload, tempFile);
            fileToUpload = tempFile;
        }

        final String cloudPath = dropboxPath + fileToUpload.getName();
        Log.d("Dropbox", "uploadFileAsync:doInBackground: uploading to " + cloudPath);

        final long maxChunk = 4 * 1024 * 1024;
        final String lastRev = database.getRevision(fileToUpload.getAbsolutePath());

        String sessionId = null;
        FileMetadata metadata = null;
        long offset = 0;

        // Up to three attempts; the session and the offset carry over from one attempt to the next.
        for(int retry = 0; retry < 3; retry++){

            InputStream in = null;

            try {

                in = new FileInputStream(fileToUpload);
                // Each attempt reopens the file and skips to the offset Dropbox already holds, so
                // a retry resumes rather than restarting.
                in.skip(offset);

                if (task != null && task.isCancelled()) return UploadResult.FAILED;

                Log.d("Dropbox","doInBackground: session started");
                // The session is started only once. Later attempts keep appending to the same
                // session id.
                if (sessionId == null) {
                    sessionId = client.files().uploadSessionStart().uploadAndFinish(in, maxChunk).getSessionId();
                    offset += maxChunk;
                }

                if (task != null && task.isCancelled()) return UploadResult.FAILED;

                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, offset);

                // Strictly more than one chunk must remain, so for files over 4 MiB the finish
                // request carries between one byte and a full chunk.
                while ((fileSize - offset) > maxChunk) {
                    Log.d("Dropbox", "doInBackground: appending");
                    client.files().uploadSessionAppendV2(cursor).uploadAndFinish(in, maxChunk);
                    offset += maxChunk;
                    cursor = new UploadSessionCursor(sessionId, offset);
                    if (task != null && task.isCancelled()) return UploadResult.FAILED;
                }

                if (task != null && task.isCancelled()) return UploadResult.FAILED;

                Log.d("Dropbox","doInBackground: finishing");
                final CommitInfo.Builder finishBuilder = CommitInfo.newBuilder(cloudPath);
                final long finalSize = fileSize - offset;
                // The same revision rule as uploadToDropbox: overwrite without a stored revision,
                // and otherwise accept only if the cloud file is still at that revision.
                final CommitInfo commitInfo = finishBuilder.withAutorename(false).withMode(lastRev == null ? WriteMode.OVERWRITE : WriteMode.update(lastRev)).build();
                metadata = client.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(in, finalSize);
                Log.d("Dropbox","doInBackground: finished");
                break;

            } catch (RetryException e) {
                // A retry response waits 100 ms, and the next attempt resumes from the current
                // offset.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            } catch (NetworkIOException e) {
                // retried by the next attempt
            } catch (UploadSessionFinishErrorException e) {
                if (e.errorValue.isLookupFailed() && e.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    // Dropbox reports how many bytes it really has, and the next attempt reads on
                    // from that offset.
                    offset = e.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                } else if (e.errorValue.isPath()) {
                    return e.errorValue.getPathValue().isConflict() ? UploadResult.CONFLICT : UploadResult.FAILED;
                } else {
                    Log.e("Dropbox", "uploadFileInSession: ", e);
                    return UploadResult.FAILED;
                }
            } catch (DbxException e) {
                logDbxException(e);
                return UploadResult.FAILED;
            } catch (IOException e) {
                return UploadResult.FAILED;
            } finally {
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e) {
                        // pass
                    }
                }
            }
        }

        // After three attempts without a finished commit, metadata is still null and FAILED is
        // returned.
        if (metadata != null) {
            if (database.getCloudTimestamp(fileToUpload.getAbsolutePath()) == 0){
                database.addFile(fileToUpload.getAbsolutePath(), metadata.getId(), AppUtils.getParentPath(fileToUpload), fileToUpload.getName(), fileToUpload.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            } else {
                database.updateSyncTimestamps(fileToUpload.getAbsolutePath(), fileToUpload.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            }
            database.removeFromQueue(fileToUpload.getAbsolutePath());
            return UploadResult.SUCCES;
        } else {
            return UploadResult.FAILED;
        }
    }

    @Override
    public void queueForUpload(File localFile){
        // Queued with content changes.
        queueUpdate(localFile, true);
    }

    /**
     * Cloud path of a local file; for example, ".dropbox/Scans/a.swrd" gives "/Scans/a.swrd". The
     * second toCloudPath leaves an already converted path such as "/Scans/" unchanged.
     */
    public final String cloudPathForFile(File localFile){
        String cloudPath = toCloudPath(AppUtils.getParentPath(localFile));
        cloudPath = toCloudPath(cloudPath);
        cloudPath = cloudPath + localFile.getName();
        return cloudPath;
    }

    @Override
    public void refreshFileTimestamp(File localFile){
        final String cloudId = database.getDropboxId(localFile.getAbsolutePath());
        try {
            final Metadata oldMeta = client.files().getMetadata(cloudId);
            if (!(oldMeta instanceof FileMetadata)) return;
            final FileMetadata oldMetaResult = (FileMetadata) oldMeta;
            final long timeStamp = oldMetaResult.getServerModified().getTime();
            final String rev = oldMetaResult.getRev();
            database.updateCloudTimestamp(localFile.getAbsolutePath(), timeStamp, rev);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void queueUpdate(File localFile, boolean hasFileChanges){
        // Without a database the call does nothing.
        if (database != null) {
            database.queueForCloudUpdate(localFile.getAbsolutePath(), hasFileChanges);
        }
    }

    @Override
    public void cleanUpdateQueue(){

        if (!isEnabled()) return;

        Log.d("Dropbox", "cleanUpdateQueueAsync: cleaning update queue.");

        if (cleanupTask != null){
            refreshFolder(true);
            return;
        } else if (database.isQueueEmpty()){
            refreshFolder(true);
            return;
        } else {
            cleanupTask = new BackgroundTask<Void, Boolean, Void>() {
                protected Void doInBackground(Void... params) {
                    publishProgress(false);
                    while (true) {
                        // processNextUpdate returns false only when the provider is disabled or
                        // the queue is empty, so a failed entry does not stop the drain.
                        boolean processed = processNextUpdate();
                        if (processed) {
                            Log.d("Dropbox", "cleanUpdateQueueAsync:doInBackground: updating");
                            publishProgress(true);
                        } else {
                            break;
                        }
                        if (isCancelled()) break;
                    }
                    return null;
                }

                protected void onProgressUpdate(Boolean... changed) {
                    try {
                        boolean refresh = changed.length > 0 ? changed[0] : false;
                        AppState.setLoading(true);
                        if (refresh && AppUtils.currentDocument != null) AppUtils.currentDocument.notifyDataSetChanged();
                    } catch (Throwable t) {
                        AppUtils.logException(t);
                    }
                }

                protected void onCancelled(){
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    AppState.setLoading(false);
                    cleanupTask = null;
                }

                protected void onPostExecute(Void args) {
                    AppState.setLoading(false);
                    Log.d("Dropbox", "cleanUpdateQueueAsync:onPostExecute: cleaning update queue done.");
                    cleanupTask = null;
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    refreshFolder(false);
                }
            };

            // Shown before execute, at which point cleanupTask is already assigned for the cancel
            // button to use.
            snackbar = AppState.showSnackbar(R.string.synchronizing_dropbox, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanupTask.cancel(true);
                }
            });

            cleanupTask.execute(new Void[0]);
        }
    }

    /**
     * Takes the next queue entry and brings the cloud in line with it, returning false only when
     * disabled or the queue is empty. An entry without a Dropbox id is new: a folder is moved in
     * the cloud from its src_path, and a file is uploaded without overwriting. An entry with an id
     * is compared with the cloud copy. Then either the file is uploaded again as a new file, or
     * the cloud file is moved and changed content uploaded.
     */
    public boolean processNextUpdate(){

        if (!isEnabled()) return false;

        ContentValues updateData = database.takeNextQueueEntry();
        if (updateData == null) return false;

        final String localPath =  updateData.getAsString("path");
        final String cloudId = updateData.getAsString("dropbox_id");
        File localFile = new File(localPath);

        try {

            // While the entry is handled, the file shows as queued through isQueued. The finally
            // block removes it whatever happens.
            addToQueue(localFile);

            if (cloudId == null) {

                Log.d("Dropbox", "popAndUpdateQueue: uploading " + localPath);

                // A directory entry carries its old location in src_path.
                if (new File(localPath).isDirectory()) {
                    File oldFile = new File(updateData.getAsString("src_path"));
                    File newFile = new File(updateData.getAsString("path"));
                    moveDirectory(oldFile, newFile, false);
                } else {
                    final UploadResult result = uploadFileBlocking(localFile, false);
                    if (result != UploadResult.SUCCES) {
                        Log.d("Dropbox", "popAndUpdateQueue: refusing to upload " + localPath);
                    }
                }

            } else {

                Log.d("Dropbox", "popAndUpdateQueue: updating " + localPath);

                // getAsLong returns null for a missing value, and unboxing then throws. The inner
                // catch logs it, and the entry is still consumed.
                final long timeStamp = updateData.getAsLong("cloud_timestamp");
                final boolean overwrite = updateData.getAsBoolean("local_modified");

                final String parentPath =  AppUtils.getParentPath(localFile);
                final String dropboxPath = toCloudPath(parentPath);
                String cloudPath = dropboxPath + localFile.getName();

                Metadata oldMeta;
                FileMetadata oldFileMeta;

                try {

                    DbxClientV2 client = getClient();

                    oldMeta = client.files().getMetadata(cloudId);
                    oldFileMeta = (FileMetadata) oldMeta;

                    final long metaTimestamp = oldFileMeta.getServerModified().getTime();
                    final String remotePath = oldFileMeta.getPathDisplay();

                    // The cloud copy changed since the last sync, so the local version is not
                    // written over it. With the record dropped, a taken name leads to a rename to
                    // a conflict name, and the file is uploaded beside the cloud version.
                    if (metaTimestamp != timeStamp) {
                        database.deleteFile(localPath);
                        if (existsInCloud(dropboxPath, localFile.getName())){
                            final String conflictName = uniqueConflictName(localFile, dropboxPath);
                            File tempFile = new File(localFile.getParent(), conflictName);
                            AppUtils.renameLocal(localFile, tempFile);
                            localFile = tempFile;
                        }
                        uploadFileBlocking(localFile, true);
                    } else {

                        Log.d("Dropbox", "popAndUpdateQueue: localPath " + cloudPath );
                        Log.d("Dropbox", "popAndUpdateQueue: cloudPath " + remotePath );

                        // The same case-insensitive path test as refreshFolder. A different path
                        // means the file was moved or renamed locally.
                        if (!remotePath.toLowerCase().equals(cloudPath.toLowerCase())) {

                            Log.d("Dropbox", "popAndUpdateQueue: moving the file to " + cloudPath);

                            // If another cloud file holds the target name, the local file and its
                            // record take a conflict name, and the cloud file is moved to that
                            // name instead.
                            if (existsInCloud(dropboxPath, localFile.getName())) {
                                final String conflictName = uniqueConflictName(localFile, dropboxPath);
                                File tempFile = new File(localFile.getParent(), conflictName);
                                AppUtils.renameLocal(localFile, tempFile);
                                database.moveFile(localFile, tempFile);
                                cloudPath = dropboxPath + tempFile.getName();
                                localFile = tempFile;
                            }

                            FileMetadata updatedMeta = (FileMetadata) client.files().move(remotePath, cloudPath);
                            database.updateSyncTimestamps(localFile.getAbsolutePath(), localFile.lastModified(), updatedMeta.getServerModified().getTime(), updatedMeta.getRev());
                        }

                        // local_modified marks content changes, which are uploaded over the cloud
                        // file after any move.
                        if (overwrite) {
                            Log.d("Dropbox", "popAndUpdateQueue: uploading new content to " + cloudPath);
                            uploadFileBlocking(localFile, true);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Dropbox", "popAndUpdateQueue: ", e);
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        } finally {
            removeFromQueue(localFile);
        }
        return true;

    }

    @Override
    public boolean isQueued(File file){
        // True only while processNextUpdate is working on the file, not while it merely waits in
        // the database queue; isInUpdateQueue covers that.
        return pendingFiles.contains(file);
    }

    @Override
    public boolean isInUpdateQueue(File file){
        return database.isInQueue(file.getAbsolutePath());
    }

    public final void addToQueue(File localFile) {
        try {
            // Duplicates are skipped so that one remove is enough. Any failure is logged rather
            // than thrown.
            if (!pendingFiles.contains(localFile)){
                pendingFiles.add(localFile);
            }
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    public final void removeFromQueue(File localFile){
        try {
            if (pendingFiles.contains(localFile)) pendingFiles.remove(localFile);
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    @Override
    public void saveThumbTimestamp(String id, long cloudTimestamp){
        database.saveThumbTimestamp(id, cloudTimestamp);
    }

    @Override
    public void forgetFile(File localFile){
        // Drops only the record; the file and its cloud copy stay.
        if (database != null) database.deleteFile(localFile.getAbsolutePath());
    }

    @Override
    public void clearLocalCache(){
        if (folderTask != null) {
            folderTask.cancel(true);
        }
        final String tempDir = getTempDirectory();
        File tempDirFile = new File(tempDir);
        if (tempDirFile.isDirectory()) {
            final File[] files = AppUtils.safeFiles(tempDirFile.listFiles());
            for (final File file : files) {
                if (file.isDirectory()) {
                    AppUtils.deleteRecursively(file);
                } else {
                    database.deleteFile(file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    @Override
    public long getSyncTime(File localFile) {
        if (database == null) return 0;
        return database.getThumbTimestampForFile(localFile.getAbsolutePath());
    }

    public void moveInDatabase(File oldFile, File newFile) {
        if (database != null) {
            database.moveFile(oldFile, newFile);
        }
    }

    /**
     * Records the folder move in the queue, then queues every tracked file under the new folder,
     * marked as having no content changes.
     */
    public void moveAndQueue(File oldFile, File newFile) {
        if (database != null) {
            database.queueMove(oldFile, newFile);
            addDirToUpdateQueue(newFile);
        }
    }

    /**
     * Refreshes the stored server time and revision of every tracked file under cloudPath,
     * recursively. Untracked files, which have no path for their id, and non-file entries, which
     * fail the cast, are skipped. A failed listing is logged and changes nothing.
     */
    public final void updateRemoteTimestamps(String cloudPath) {
        try {
            Iterator<Metadata> iterator = client.files().listFolderBuilder(cloudPath).withRecursive(true).start().getEntries().iterator();
            while (iterator.hasNext()) {
                try {
                    Metadata childMeta = iterator.next();
                    FileMetadata fileMeta = (FileMetadata) childMeta;
                    String dropboxId = fileMeta.getId();
                    String path = database.getDropboxIdPath(dropboxId);
                    if (path != null) {
                        database.updateCloudTimestamp(path, fileMeta.getServerModified().getTime(), fileMeta.getRev());
                    }
                } catch (Exception e) {
                    // pass
                }
            }
        } catch (DbxException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Walks the folder recursively and queues each file that has a cloud record, marked as having
     * no content changes. Untracked files are left out.
     */
    public final void addDirToUpdateQueue(File dir){
        Log.d("Dropbox", "addDirToUpdateQueue: adding " + dir + " to queue");
        for (File file: AppUtils.safeFiles(dir.listFiles())) {
            if (file.isDirectory()) {
                addDirToUpdateQueue(file);
            } else if (database.isInCloud(file.getAbsolutePath())) {
                Log.d("Dropbox", "addDirToUpdateQueue: adding " + file.getAbsolutePath() + " to queue");
                queueUpdate(file, false);
            }
        }
    }

    /**
     * cleanupTask is cleared at once so that cleanUpdateQueue can start a new drain. The
     * folderTask reference is kept.
     */
    public void cancelTasks(){
        if (folderTask != null) {
            folderTask.cancel(true);
        }
        if (cleanupTask != null){
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
    }

    /**
     * Central handling of Dropbox errors. An invalid token removes the saved token, drops the
     * client, disconnects the provider and restarts sign-in; the restart does nothing while
     * authStarted is still set. An interrupted transfer is only logged, without a message.
     * Anything else shows a generic error. Errors raised during this handling are logged, so
     * callers never get an exception from here.
     */
    public final void logDbxException(DbxException e){
        try{
            Throwable cause = e.getCause();
            if ( e instanceof InvalidAccessTokenException) {
                Log.d("Dropbox", "logDbxException: InvalidAccessTokenException.");
                // The dead token is dropped, so the next connect takes the one the new sign-in brings.
                AppState.getActivity().getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().remove("accessToken").commit();
                client = null;
                AppState.disconnectProvider(this);
                startAuthentication(AppState.getActivity());
            } else if (cause instanceof InterruptedIOException) {
                Log.d("Dropbox", "logDbxException: operation interrupted.");
            } else {
                AppState.showMessageRes(R.string.dropbox_error);
                AppUtils.logException(e);
            }
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
    }

    @Override
    public long getSyncDifference(File file){
        if (database == null) return 0;
        String localPath =  file.getAbsolutePath();
        long localSync =  database.getLocalSyncTimestamp(localPath);
        long cloudSync =  database.getCloudSyncTimestamp(localPath);
        long cloud =  database.getCloudTimestamp(localPath);
        Log.d("Dropbox", "checkSync: " + file.getAbsolutePath());
        Log.d("Dropbox", "checkSync: localSyncTime " + localSync);
        Log.d("Dropbox", "checkSync: localModified " + file.lastModified());
        Log.d("Dropbox", "checkSync: cloudSyncTime " + cloudSync);
        Log.d("Dropbox", "checkSync: cloudModified " + cloud);
        if (cloud != cloudSync){
            Log.d("Dropbox", "checkSync: out of sync (1)");
            return cloud - file.lastModified();
        }
        if (file.lastModified() != localSync){
            Log.d("Dropbox", "checkSync: out of sync (2)");
            return cloud - file.lastModified();
        }
        return 0;
    }

    @Override
    public boolean isTracked(File file){
        if (database == null) return false;
        return database.isInCloud(file.getAbsolutePath()) && !isInSyncFolder(file);
    }

    @Override
    public boolean isUnchanged(File file){
        if (database == null) return false;
        final String path = file.getAbsolutePath();
        final long timestamp = database.getLocalSyncTimestamp(path);
        return file.lastModified() == timestamp;
    }

    @Override
    public boolean isUpToDate(File file) {
        if (database == null) return false;
        return database.getCloudTimestamp(file.getAbsolutePath()) == database.getCloudSyncTimestamp(file.getAbsolutePath());
    }

    /**
     * Any exception, including a network failure or a missing client, is read as not present.
     * cloudPath must end with a separator, because the name is appended directly.
     */
    public boolean existsInCloud(String cloudPath, String fileName) {
        try {
            Log.d("Dropbox", "existsInCloud: searching for " + fileName + " in " + cloudPath);
            final Metadata meta = client.files().getMetadata(cloudPath + fileName);
            Log.d("Dropbox", "existsInCloud: the file exists on cloud " + meta.getPathDisplay());
            return true;
        } catch (Exception e) {
            Log.d("Dropbox", "existsInCloud: the file does not exist on cloud.");
            return false;
        }
    }

    /**
     * Builds a name that is free both locally and in cloudFolder by adding the device brand and
     * model, then a counter. On a device whose brand and model are "Brand Model", "Notes.swrd"
     * tries "Notes (Brand Model).swrd", then "Notes (Brand Model) 1.swrd", then "... 2.swrd", and
     * so on. Each try costs a cloud lookup, and a lookup error counts as free.
     */
    public final String uniqueConflictName(File localFile, String cloudFolder){
        String localPath = localFile.getParent();
        String fileName = AppUtils.getFileBaseName(localFile);
        String ext = AppUtils.isSwrdFile(localFile)? ".swrd": "";
        String deviceInfo = " (" + android.os.Build.BRAND + " " + android.os.Build.MODEL + ")";
        File testFile = new File(localPath, fileName + deviceInfo + ext);
        if (!testFile.exists() && !existsInCloud(cloudFolder, testFile.getName())) {
            return testFile.getName();
        }
        int index = 1;
        while (true) {
            testFile = new File(localPath, fileName + deviceInfo + " " + index + ext);
            if (!testFile.exists() && !existsInCloud(cloudFolder, testFile.getName())) {
                break;
            }
            index++;
        }
        return testFile.getName();
    }

    public String getDownloadsDir() {
        return getStorageDir("Downloads");
    }

    @Override
    public String getStorageDir(String dirName) {
        final String storageDir = AppUtils.getDataFolder(true) + File.separator + "Dropbox" + File.separator + dirName + File.separator;
        File tempDir = new File(storageDir);
        if (!tempDir.exists()) tempDir.mkdirs();
        return storageDir;
    }

    @Override
    public boolean isEnabled() {
        return enabled && client != null;
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public boolean downloadThumbnail(String id, File file) {
        try {
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(FileTextExtractor.HEADER_SIZE);
            client.files().downloadBuilder(id).range(0, FileTextExtractor.HEADER_SIZE).download(headerBytes);
            FileTransferUtils.ByteRange byteRange = FileTransferUtils.readByteRange(new ByteArrayInputStream(headerBytes.toByteArray()));
            if (byteRange == null){
                return false;
            }
            Log.d("Dropbox", "downloadThumbForSWRD: downloading to " + file.getAbsolutePath());
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                client.files().downloadBuilder(id).range(byteRange.start, byteRange.length).download(outputStream);
            }
            return file.exists() && file.length() == byteRange.length;
        } catch (DbxException e) {
            logDbxException(e);
        } catch (Exception e) {
            Log.e("Dropbox", "downloadThumbForSWRD: ", e);
        }
        return false;
    }

    /**
     * CONFLICT means Dropbox refused the write because of a path conflict, such as a cloud file
     * that changed since the stored revision. Unlike FAILED, the upload tasks do not queue it for
     * a retry.
     */
    public enum UploadResult {SUCCES, FAILED, CONFLICT}

}
