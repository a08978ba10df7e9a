/*
 * Mirrors Google Drive into the device's data folder and keeps the two in step through
 * GDriveDatabase rows that tie each local path to a Drive id and to the local and Drive
 * modification times seen at the last sync. connect builds the Drive client and then either drains
 * the queue of offline changes (cleanUpdateQueue, which ends in refresh) or lists the open folder
 * straight away (refresh). Every network step runs in a BackgroundTask that holds lock, so only
 * one Drive operation runs at a time. A folder's Drive id is resolved by walking names from the
 * Drive root and is cached in folderIds, which is cleared whenever a move could make a cached path
 * stale.
 */
package cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.R;
import com.evvonix.scanwritr.ScanWritrMain;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dropbox.FileTransferUtils;
import app.dropbox.GDriveDatabase;
import app.dropbox.SyncProvider;
import app.dropbox.ThumbnailDownloader;
import app.pdfexport.BackgroundTask;
import document.FileTextExtractor;

/**
 * Sync provider for Google Drive, the twin of DropboxManager: the folder ".gdrive" in the data
 * folder mirrors the user's Drive (files this app made there), GDriveDatabase keeps the Drive id,
 * sync timestamps and queued changes of each synced path, cloud-only files are placeholders in the
 * temp folder. Drive names no paths, so each folder is found by name under its parent. Errors go
 * to the main screen's handleGDriveError (an expired token is refreshed there).
 */
public class GDriveManager implements SyncProvider {

    /**
     * Drive's MIME type for folders; refresh uses it to tell folders from files, and findFolder
     * uses it to create them.
     */
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Requested on every metadata call, so modifiedTime, parents and trashed are always present
     * for the timestamp, move and trash checks.
     */
    public static final String FIELDS = "id,name,mimeType,modifiedTime,parents,trashed";

    /**
     * Created eagerly and shared, so every screen works on the same client, database, task and
     * snackbar state.
     */
    public static final GDriveManager instance = new GDriveManager();

    public static GDriveManager getInstance() {
        return instance;
    }

    /**
     * Null until initialize or connect runs; the query methods that check for null return a
     * neutral answer before that.
     */
    public GDriveDatabase database;
    public Drive drive;
    public Activity activity;
    public boolean enabled = false;
    /**
     * Held by every background Drive operation and by processNextUpdate, so uploads, downloads,
     * moves and listings never overlap.
     */
    public final Object lock = new Object();
    /**
     * Kept after it finishes or is cancelled, so cancelTasks and clearLocalCache can always call
     * cancel on the latest listing.
     */
    public BackgroundTask folderTask;
    public BackgroundTask cleanupTask;
    /**
     * Non-null only while startUpload's task runs; it blocks a second single upload and is cleared
     * in that task's finish.
     */
    public File uploadingFile = null;
    /**
     * Shared by the download, upload and sync tasks; each one's finish dismisses it and sets it
     * back to null.
     */
    public Snackbar snackbar;
    /**
     * Files that processNextUpdate is sending right now, as opposed to ones still waiting in the
     * database queue.
     */
    public final List<File> pendingFiles = new ArrayList<>();
    /** Drive ids of the folders found so far, by their path under the Drive root ("" the root). */
    public final Map<String, String> folderIds = new HashMap<>();

    /** Drive's address; the setting pref_gdrive_root_url points it elsewhere (a local stand-in). */
    public static String getRootUrl() {
        return AppUtils.getStringPref("pref_gdrive_root_url", Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Creates the database once and keeps it, so a second connect reuses the same rows.
     */
    public void initialize(Context context) {
        if (database == null) {
            database = new GDriveDatabase(context);
        }
    }

    /** credential: a GoogleAccountCredential (Play services) or a GoogleCredential (stored tokens). */
    public void connect(Activity activity, HttpRequestInitializer credential, boolean sync) {
        initialize(activity);
        this.activity = activity;
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("ScanWritr")
                .setRootUrl(getRootUrl())
                .build();
        // The ids cached for another account or session may not exist in this Drive, so the cache
        // starts empty.
        folderIds.clear();
        // The mirror of the Drive folder, where its files come down.
        getRootDir().mkdirs();
        enabled = true;
        // With sync, queued offline changes go up first, and cleanUpdateQueue calls refresh itself
        // once they are done.
        if (sync) {
            cleanUpdateQueue();
        } else {
            refresh();
        }
    }

    public boolean isConnected() {
        return drive != null;
    }

    /** Forgets the account: the sync state is wiped and the client dropped. */
    public void resetAccount() {
        // Running tasks are stopped before the rows they read are wiped and the client they use is
        // dropped.
        cancelTasks();
        if (database != null) database.resetDatabase();
        drive = null;
        enabled = false;
        folderIds.clear();
    }

    public boolean isFolderShown() {
        return AppUtils.getBooleanPref("pref_show_gdrive_folder", true);
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public boolean isEnabled() {
        // Both are needed: a disabled provider keeps its client, and resetAccount drops the
        // client.
        return enabled && drive != null;
    }

    @Override
    public String getName() {
        return "Google Drive";
    }

    @Override
    public void closeDatabase() {
        if (database != null) database.close();
    }

    @Override
    public File getRootDir() {
        return new File(AppUtils.getDataFolder(false), ".gdrive");
    }

    @Override
    public String getStorageDir(String dirName) {
        // Makes the folder on every call and ends the path with a separator, so callers append
        // file names directly; for example "Temp" gives ".../GDrive/Temp/".
        String storageDir = AppUtils.getDataFolder(true) + File.separator + "GDrive" + File.separator + dirName + File.separator;
        new File(storageDir).mkdirs();
        return storageDir;
    }

    @Override
    public String getTempDirectory() {
        return getStorageDir("Temp");
    }

    @Override
    public String getThumbPath(File swrdFile) {
        // The thumbnail of a placeholder sits next to it in the temp folder, named from the file's
        // base name plus "-small.jpg".
        return getTempDirectory() + AppUtils.getFileBaseName(swrdFile) + "-small.jpg";
    }

    @Override
    public boolean isInSyncFolder(File file) {
        // Placeholders are the only files under the temp folder; the trailing separator from
        // getStorageDir keeps a sibling such as "TempX" from matching.
        return file != null && file.getAbsolutePath().startsWith(getTempDirectory());
    }

    /** A placeholder stands for the file of its name in the open folder. */
    public File toLocalFile(File file) {
        return isInSyncFolder(file) ? new File(AppUtils.getCurrentFolderPath(), file.getName()) : file;
    }

    /** ".gdrive/Work/Sub" gives "Work/Sub", ".gdrive" gives "". */
    public static String toCloudFolder(String relativeFolder) {
        // ".gdrive/Work" is 12 characters, longer than the 7 of ".gdrive", so the text from index
        // 8 on, "Work", is returned; anything no longer than ".gdrive" maps to the Drive root.
        return relativeFolder.length() > ".gdrive".length() ? relativeFolder.substring(".gdrive".length() + 1) : "";
    }

    public static String quote(String name) {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled; "it's" becomes 'it\'s' inside a Drive query.
        return "'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** The Drive folder at a path under the Drive root, made with create; null if missing. */
    public String findFolder(String cloudFolder, boolean create) throws IOException {
        // Drive accepts the alias "root" for the top folder, which ends the recursion.
        if (cloudFolder.isEmpty()) return "root";
        String known = folderIds.get(cloudFolder);
        if (known != null) return known;
        // "Work/Sub" splits at index 4 into the parent "Work" and the name "Sub"; a path with no
        // slash has the root as its parent.
        int slash = cloudFolder.lastIndexOf('/');
        // Resolves ancestors first, so with create a whole missing chain is made from the top
        // down.
        String parentId = findFolder(slash < 0 ? "" : cloudFolder.substring(0, slash), create);
        if (parentId == null) return null;
        String name = cloudFolder.substring(slash + 1);
        com.google.api.services.drive.model.File folder = findChild(parentId, name);
        // Without create a missing folder yields null, which callers read as an empty or absent
        // folder.
        if (folder == null && create) {
            folder = drive.files().create(new com.google.api.services.drive.model.File().setName(name)
                    .setMimeType(FOLDER_MIME).setParents(Collections.singletonList(parentId))).setFields(FIELDS).execute();
        }
        // Only found or created folders are cached, so a later call with create can still make a
        // folder that was missing before.
        if (folder == null) return null;
        folderIds.put(cloudFolder, folder.getId());
        return folder.getId();
    }

    public com.google.api.services.drive.model.File findChild(String parentId, String name) throws IOException {
        // Trashed items are left out of the query, so a folder or file in the trash counts as
        // missing and can be made again.
        List<com.google.api.services.drive.model.File> found = drive.files().list()
                .setQ(quote(parentId) + " in parents and name = " + quote(name) + " and trashed = false")
                .setFields("files(" + FIELDS + ")").execute().getFiles();
        // When Drive holds several items of the same name under one parent, whichever the query
        // returns first is used.
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    public List<com.google.api.services.drive.model.File> listFolder(String folderId) throws IOException {
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        // A null token asks for the first page; the loop stops once Drive returns no next-page
        // token.
        String pageToken = null;
        do {
            com.google.api.services.drive.model.FileList page = drive.files().list()
                    .setQ(quote(folderId) + " in parents and trashed = false")
                    .setFields("nextPageToken,files(" + FIELDS + ")").setPageToken(pageToken).execute();
            if (page.getFiles() != null) files.addAll(page.getFiles());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /** The Drive id of a local file or folder: from the database, else by its name in its folder. */
    public String findId(File localFile) throws IOException {
        // A synced file has a database row; a file without one is looked up by name under its
        // parent folder, without creating that folder.
        String id = database.getGdriveIdByPath(localFile.getAbsolutePath());
        if (id != null) return id;
        String parentId = findFolder(toCloudFolder(AppUtils.getParentPath(localFile, false)), false);
        com.google.api.services.drive.model.File child = parentId == null ? null : findChild(parentId, localFile.getName());
        return child == null ? null : child.getId();
    }

    /** Errors go to the main screen on its thread; an expired token is refreshed there. */
    public void reportError(final Exception e) {
        Log.e("GDrive", "error", e);
        // Captured once, so a later connect from another activity does not change where this error
        // is delivered.
        final Activity main = activity;
        if (main instanceof ScanWritrMain) {
            main.runOnUiThread(new Runnable() {
                public void run() {
                    ((ScanWritrMain) main).handleGDriveError(e);
                }
            });
        }
    }

    @Override
    public void refresh() {
        // Lists the open folder in Drive and brings placeholders and rows into line with it; with
        // no client or when disabled nothing happens.
        if (!isEnabled()) return;

        // Old placeholders and their rows go first, and the listing below recreates those still in
        // Drive.
        clearLocalCache();

        final String rootPath = AppUtils.getCurrentRelativeFolder();
        final String localFolder = AppUtils.getCurrentFolderPath();

        // Progress is published at once, so the loading indicator shows while the listing runs.
        folderTask = new BackgroundTask<Void, Boolean, Boolean>() {
            public Boolean doInBackground(Void... args) {
                synchronized (lock) {
                    publishProgress(false);
                    // Starts as every Drive id with a row in this folder; each document found in
                    // the listing is removed, so what is left has vanished from the folder.
                    ArrayList<String> ids = database.listGdriveIdsInSubdir(rootPath);
                    try {
                        String folderId = findFolder(toCloudFolder(rootPath), false);
                        List<com.google.api.services.drive.model.File> entries = folderId == null
                                ? new ArrayList<com.google.api.services.drive.model.File>() : listFolder(folderId);
                        for (com.google.api.services.drive.model.File entry : entries) {
                            if (isCancelled()) return false;
                            String name = entry.getName();
                            File cloudFile = new File(localFolder, name);
                            File tempFile = new File(getTempDirectory(), name);
                            if (FOLDER_MIME.equals(entry.getMimeType())) {
                                // A Drive folder with no local folder of that name becomes an
                                // empty placeholder folder; its contents are listed only when it
                                // is opened.
                                if (!cloudFile.exists()) tempFile.mkdir();
                                continue;
                            }
                            // Entries that are not documents are skipped and get neither a
                            // placeholder nor a row.
                            if (!AppUtils.isDocument(cloudFile)) continue;
                            ids.remove(entry.getId());
                            long cloudModified = entry.getModifiedTime().getValue();
                            String localPath = database.getPathByGdriveId(entry.getId());
                            // A row whose local file no longer exists is treated like a file never
                            // seen, so a new placeholder is made for it.
                            if (localPath != null && !new File(localPath).exists()) localPath = null;
                            // Three cases follow: new to the device, renamed or moved in Drive,
                            // and changed in Drive since the last sync; a row matching both name
                            // and Drive time is left alone.
                            if (localPath == null) {
                                registerCloudFile(entry, tempFile, rootPath);
                            } else if (!localPath.equals(cloudFile.getAbsolutePath())) {
                                // Renamed or moved in Drive: an unchanged copy under the old name goes.
                                File localFile = new File(localPath);
                                boolean unchanged = isUnchanged(localFile);
                                database.deleteFileFromDB(localPath);
                                if (unchanged) AppUtils.deleteFile(localFile);
                                registerCloudFile(entry, tempFile, rootPath);
                            } else if (cloudModified != database.getCloudSyncTimestamp(localPath)) {
                                // Changed in Drive: an edited copy keeps its edits under the backup name.
                                File localFile = new File(localPath);
                                boolean unchanged = isUnchanged(localFile);
                                database.deleteFileFromDB(localPath);
                                if (unchanged) {
                                    AppUtils.deleteFile(localFile);
                                } else {
                                    AppUtils.renameLocal(localFile, AppUtils.getBackupFile(localFile));
                                }
                                registerCloudFile(entry, tempFile, rootPath);
                            }
                        }
                        // Rows the listing no longer holds: moved elsewhere (a copy without edits
                        // goes) or deleted in Drive (the copy stays on the device).
                        for (String id : ids) {
                            String path = database.getPathByGdriveId(id);
                            if (path == null) continue;
                            // A failed lookup is taken as a deletion, leaving meta null so that
                            // the local copy is kept.
                            com.google.api.services.drive.model.File meta = null;
                            try {
                                meta = drive.files().get(id).setFields(FIELDS).execute();
                            } catch (IOException e) {
                                Log.d("GDrive", "refresh: " + id + " is gone");
                            }
                            File localFile = new File(path);
                            boolean unchanged = isUnchanged(localFile);
                            database.deleteFileFromDB(path);
                            // Only a file that still exists in Drive, outside the trash, and has
                            // no local edits is removed from the device; in every case its row
                            // goes.
                            if (unchanged && meta != null && !Boolean.TRUE.equals(meta.getTrashed())) AppUtils.deleteFile(localFile);
                        }
                    } catch (IOException e) {
                        reportError(e);
                        return false;
                    }
                    return true;
                }
            }

            // The placeholder is empty and its row has zero local timestamps, so it never counts
            // as unchanged or synced.
            public void registerCloudFile(com.google.api.services.drive.model.File entry, File tempFile, String subdir) throws IOException {
                tempFile.createNewFile();
                database.addFile(entry.getId(), tempFile.getAbsolutePath(), subdir, "", 0, 0);
                long modified = entry.getModifiedTime().getValue();
                File cacheFile = new File(getStorageDir("Cache"), entry.getId() + ".tmp.jpg");
                File thumbFile = new File(getThumbPath(tempFile));
                // The cached thumbnail is reused only when it was saved for this exact Drive
                // modification time; otherwise it is fetched again.
                if (cacheFile.exists() && database.getThumbTimestamp(entry.getId()) == modified) {
                    AppUtils.copyFile(cacheFile, thumbFile);
                } else {
                    ThumbnailDownloader.download(AppUtils.getDataFolder(true), tempFile.getAbsolutePath(), GDriveManager.this,
                            entry.getId(), entry.getName(), thumbFile, cacheFile, modified);
                }
            }

            public void onProgressUpdate(Boolean... values) {
                AppState.setLoading(true);
            }

            public void onCancelled() {
                AppState.setLoading(false);
            }

            public void onPostExecute(Boolean result) {
                // Results are shown only if the user is still in the folder that was listed.
                if (result && AppUtils.getCurrentRelativeFolder().equals(rootPath)) {
                    if (AppUtils.currentDocument != null) {
                        for (File f : AppUtils.safeFiles(new File(getTempDirectory()).listFiles())) {
                            AppUtils.currentDocument.refreshItem(f.getAbsolutePath());
                        }
                    }
                    AppState.updateLayout(false, true);
                }
                AppState.setLoading(false);
            }
        };

        // The listing task runs only while FileTransferUtils reports syncing; otherwise only the
        // layout is updated and the task is never started.
        if (!FileTransferUtils.isSyncing()) {
            AppState.updateLayout(false, true);
        } else {
            folderTask.execute(new Void[0]);
        }
    }

    @Override
    public boolean downloadThumbnail(String id, File file) {
        try {
            // Reads the document's first HEADER_SIZE bytes, where readByteRange finds the offset
            // and length of the embedded thumbnail.
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            downloadRange(id, 0, FileTextExtractor.HEADER_SIZE, header);
            FileTransferUtils.ByteRange range = FileTransferUtils.readByteRange(new ByteArrayInputStream(header.toByteArray()));
            if (range == null) return false;
            try (OutputStream out = new FileOutputStream(file)) {
                // Fetches only that slice of the document instead of the whole file.
                downloadRange(id, range.start, range.length, out);
            }
            // A short or interrupted transfer leaves a file of the wrong size, which counts as a
            // failure.
            return file.length() == range.length;
        } catch (IOException e) {
            Log.e("GDrive", "downloadThumbnail: ", e);
            return false;
        }
    }

    public void downloadRange(String id, long start, long length, OutputStream out) throws IOException {
        // A thumbnail still downloading when the account is reset finds no client.
        Drive client = drive;
        // Reading drive once into a local variable means a reset between this check and the
        // request cannot cause a null dereference.
        if (client == null) throw new IOException("No Drive account");
        Drive.Files.Get get = client.files().get(id);
        // The HTTP range end is inclusive: start 4096 with length 20000 requests
        // "bytes=4096-24095".
        get.getRequestHeaders().setRange("bytes=" + start + "-" + (start + length - 1));
        HttpResponse response = get.executeMedia();
        try {
            response.download(out);
        } finally {
            // Releases the connection even when the copy to out fails.
            response.disconnect();
        }
    }

    /** Downloads a Drive file over target (through the Downloads folder, so a failure leaves it). */
    public boolean downloadBlocking(String id, File target) {
        // Writing to a file in the Downloads folder means a failed download never touches the
        // target.
        File tempFile = new File(getStorageDir("Downloads"), target.getName());
        // Clears what is left from an earlier attempt, so bytes are never appended to old content.
        tempFile.delete();
        try {
            Drive.Files.Get get = drive.files().get(id);
            // Direct download fetches the media in a single request rather than in chunks.
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
            try (OutputStream out = new FileOutputStream(tempFile)) {
                get.executeMediaAndDownloadTo(out);
            }
            // The modification time is read after the download, to be stored as the Drive side of
            // the sync.
            com.google.api.services.drive.model.File meta = drive.files().get(id).setFields(FIELDS).execute();
            // renameTo does not replace an existing file here, so the target is removed first.
            target.delete();
            if (!tempFile.renameTo(target)) return false;
            String path = target.getAbsolutePath();
            database.deleteFileFromDB(path);
            // The row is rebuilt with the file's new local time and the Drive time, so isUnchanged
            // and isUpToDate both hold right after the download.
            database.addFile(id, path, AppUtils.getParentPath(target, false), target.getName(), target.lastModified(), meta.getModifiedTime().getValue());
            return true;
        } catch (IOException e) {
            tempFile.delete();
            reportError(e);
            return false;
        }
    }

    @Override
    public void downloadToLocal(Context context, File localFile, final boolean reopen) {
        // The id is read with the path as passed in, before a placeholder path is swapped for the
        // real one, because the row belongs to the placeholder.
        final String id = database.getGdriveIdByPath(localFile.getAbsolutePath());
        // A placeholder becomes a real file of the same name in the open folder; if such a file
        // already exists nothing is overwritten and the user is told.
        if (isInSyncFolder(localFile)) {
            File file = new File(AppUtils.getCurrentFolderPath(), localFile.getName());
            if (file.exists()) {
                AppState.showMessage(context.getString(R.string.local_conflict));
                return;
            }
            localFile = file;
        }
        // The conflict check above comes first, so it reports even when there is no row or no
        // client.
        if (id == null || !isEnabled()) return;
        final File target = localFile;
        new BackgroundTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    publishProgress();
                    return downloadBlocking(id, target);
                }
            }

            public void onProgressUpdate(Void... values) {
                AppState.setLoading(true);
                // The snackbar's cancel button cancels this task, which runs onCancelled and so
                // finish.
                snackbar = AppState.showSnackbar(R.string.downloading_gdrive, R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }

            public void onCancelled() {
                finish();
            }

            public void onPostExecute(Boolean success) {
                finish();
                if (!success) {
                    AppState.showMessageRes(R.string.download_failed);
                    return;
                }
                if (AppUtils.currentDocument != null) AppUtils.currentDocument.refreshItem(target.getAbsolutePath());
                if (reopen) {
                    AppState.onFileChanged(target);
                } else {
                    refresh();
                }
                AppState.indexForOcr(target);
            }

            public void finish() {
                AppState.setLoading(false);
                if (snackbar != null) snackbar.dismiss();
                snackbar = null;
            }
        }.execute();
    }

    @Override
    public void downloadFiles(Context context, List files) {
        // Copied so that later changes to the caller's list do not reach the background loop; the
        // elements are cast to File without a check.
        final List<File> placeholders = new ArrayList<>((List<File>) files);
        new BackgroundTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                synchronized (lock) {
                    for (File file : placeholders) {
                        if (isCancelled()) break;
                        File target = new File(AppUtils.getCurrentFolderPath(), file.getName());
                        String id = database.getGdriveIdByPath(file.getAbsolutePath());
                        // A placeholder folder only gets an empty local folder; its Drive contents
                        // are not downloaded.
                        if (file.isDirectory()) {
                            target.mkdir();
                        } else if (id != null && downloadBlocking(id, target)) {
                            AppState.indexForOcr(target);
                        }
                    }
                    return null;
                }
            }

            public void onPostExecute(Void result) {
                refresh();
            }
        }.execute();
    }

    /** Uploads a file into its Drive folder (made as needed): new files are created, synced ones updated. */
    public boolean uploadBlocking(File localFile) {
        String path = localFile.getAbsolutePath();
        try {
            String subdir = AppUtils.getParentPath(localFile, false);
            // A known id means a content update of the same Drive file; no id means a new file is
            // created in the matching Drive folder.
            String id = database.getGdriveIdByPath(path);
            FileContent content = new FileContent("application/octet-stream", localFile);
            com.google.api.services.drive.model.File result;
            if (id != null) {
                result = drive.files().update(id, new com.google.api.services.drive.model.File(), content).setFields(FIELDS).execute();
            } else {
                // Missing folders along the path are created, so the file lands at the same
                // relative place as on the device.
                String folderId = findFolder(toCloudFolder(subdir), true);
                com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
                        .setName(localFile.getName()).setParents(Collections.singletonList(folderId));
                result = drive.files().create(meta, content).setFields(FIELDS).execute();
            }
            // Recording the local and Drive times together makes both sides compare equal until
            // one of them changes.
            long cloudTime = result.getModifiedTime().getValue();
            if (id == null) {
                database.addFile(result.getId(), path, subdir, localFile.getName(), localFile.lastModified(), cloudTime);
            } else {
                database.updateSyncTimestamps(path, localFile.lastModified(), cloudTime);
            }
            // Any queued change for this path is now sent, so its queue entry is dropped.
            database.removeFromQueue(path);
            return true;
        } catch (IOException e) {
            reportError(e);
            return false;
        }
    }

    @Override
    public void startUpload(final Context context, final File localFile) {
        // Placeholders are never uploaded, since they hold no content.
        if (isInSyncFolder(localFile) || !isEnabled()) return;
        // Only one single-file upload runs at a time; a repeat of the same file gets a different
        // message from a different file.
        if (uploadingFile != null) {
            Toast.makeText(context, localFile.equals(uploadingFile) ? R.string.already_uploading : R.string.wait_for_upload, Toast.LENGTH_LONG).show();
            return;
        }
        // Set on the calling thread before the task starts, so a second call made at once is
        // already refused.
        uploadingFile = localFile;
        new BackgroundTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    publishProgress();
                    // prepareFile may give another file to send; null means there is nothing to
                    // upload and the result is a failure.
                    File sendFile = FileTransferUtils.prepareFile(context, localFile);
                    return sendFile != null && uploadBlocking(sendFile);
                }
            }

            public void onProgressUpdate(Void... values) {
                AppState.setLoading(true);
                snackbar = AppState.showSnackbar(R.string.uploading_gdrive, R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }

            public void onCancelled() {
                finish();
            }

            public void onPostExecute(Boolean success) {
                finish();
                if (success) {
                    AppState.showMessage(context.getString(R.string.uploaded_file).replace("#file#", AppUtils.getFileBaseName(localFile)));
                } else {
                    AppState.showMessageRes(R.string.upload_failed);
                    // The original file is queued, so cleanUpdateQueue retries it on the next
                    // sync.
                    queueForUpload(localFile);
                }
            }

            public void finish() {
                AppState.setLoading(false);
                if (snackbar != null) snackbar.dismiss();
                snackbar = null;
                // Cleared on cancel as well as on completion, so a cancelled upload never blocks
                // later ones.
                uploadingFile = null;
                AppState.refreshGallery(false);
            }
        }.execute();
    }

    @Override
    public File getCurrentUpload() {
        return uploadingFile;
    }

    @Override
    public void uploadFiles(final Context context, final String[] paths) {
        if (!isEnabled() || paths.length == 0) return;
        // A single path gets startUpload's snackbar and messages; several are sent quietly in one
        // task, queuing the prepared file of each failure.
        if (paths.length == 1) {
            startUpload(context, new File(paths[0]));
            return;
        }
        new BackgroundTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                synchronized (lock) {
                    for (String path : paths) {
                        if (isCancelled()) break;
                        File sendFile = FileTransferUtils.prepareFile(context, new File(path));
                        if (sendFile != null && !uploadBlocking(sendFile)) queueForUpload(sendFile);
                    }
                    return null;
                }
            }

            public void onPostExecute(Void result) {
                refresh();
            }
        }.execute();
    }

    public boolean deleteFromCloud(File localFile) {
        try {
            // A placeholder is mapped to the real file of its name in the open folder before its
            // Drive id is looked up.
            String id = findId(toLocalFile(localFile));
            if (id == null) return false;
            drive.files().delete(id).execute();
            return true;
        } catch (IOException e) {
            reportError(e);
            return false;
        }
    }

    @Override
    public void deleteFile(Context context, final File localFile) {
        // Read before forgetFile removes the row; without a row the file is found by name through
        // deleteFromCloud.
        final String id = database.getGdriveIdByPath(localFile.getAbsolutePath());
        // The local row and queue entry go at once, whether or not the Drive delete succeeds.
        forgetFile(localFile);
        new BackgroundTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    if (id == null) return deleteFromCloud(localFile);
                    try {
                        drive.files().delete(id).execute();
                        return true;
                    } catch (IOException e) {
                        reportError(e);
                        return false;
                    }
                }
            }

            public void onPostExecute(Boolean result) {
                if (result) {
                    refresh();
                } else {
                    AppState.showMessageRes(R.string.delete_failed);
                }
            }
        }.execute();
    }

    @Override
    public void deleteRemoteFile(File localFile) {
        deleteFromCloud(localFile);
    }

    @Override
    public void moveFile(File oldFile, File newFile) {
        moveOrCopyFolder(oldFile, newFile, false);
    }

    @Override
    public void renameAndQueue(File oldFile, File newFile) {
        database.moveFile(oldFile, newFile);
        database.queueFileForUpload(newFile.getAbsolutePath(), false);
    }

    /**
     * A folder moved on the device moves in Drive with its rows; a copied one has its files
     * queued as new (Drive copies no folders).
     */
    @Override
    public void moveOrCopyFolder(final File oldFile, final File newFile, final boolean copy) {
        // Copies in the folder get no rows and are queued by path, so the queue uploads each of
        // them as a new file.
        if (copy) {
            for (File file : AppUtils.collectFiles(newFile)) {
                queueForUpload(file);
            }
            return;
        }
        // Rows are moved on the calling thread, so the moved files show their sync state before
        // the Drive move finishes.
        moveRows(oldFile, newFile);
        new BackgroundTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    return moveInCloud(oldFile, newFile);
                }
            }

            public void onPostExecute(Boolean result) {
                refresh();
            }
        }.execute();
    }

    public void moveRows(File oldFile, File newFile) {
        // Walks the new tree because the old one is gone; folders are descended into and only
        // files have rows to move.
        for (File newChild : AppUtils.safeFiles(newFile.listFiles())) {
            File oldChild = new File(oldFile, newChild.getName());
            if (newChild.isDirectory()) {
                moveRows(oldChild, newChild);
            } else {
                database.moveFile(oldChild, newChild);
            }
        }
    }

    /** Renames and reparents the Drive file or folder of oldFile to match newFile. */
    public boolean moveInCloud(File oldFile, File newFile) {
        try {
            // The item is found by its old name under its old Drive folder, not through the
            // database, so folders without rows can move too.
            String oldParent = findFolder(toCloudFolder(AppUtils.getParentPath(oldFile, false)), false);
            com.google.api.services.drive.model.File moved = oldParent == null ? null : findChild(oldParent, oldFile.getName());
            if (moved == null) return false;
            String newParent = findFolder(toCloudFolder(AppUtils.getParentPath(newFile, false)), true);
            // One update both renames and moves the item by adding the new parent and removing the
            // old one.
            com.google.api.services.drive.model.File result = drive.files()
                    .update(moved.getId(), new com.google.api.services.drive.model.File().setName(newFile.getName()))
                    .setAddParents(newParent).setRemoveParents(oldParent).setFields(FIELDS).execute();
            // Cached ids of paths under a moved folder would now be wrong, so the whole cache is
            // dropped.
            folderIds.clear();
            // Folders have no rows, so only a file gets its sync times refreshed.
            if (!newFile.isDirectory()) {
                database.updateSyncTimestamps(newFile.getAbsolutePath(), newFile.lastModified(), result.getModifiedTime().getValue());
            }
            return true;
        } catch (IOException e) {
            reportError(e);
            return false;
        }
    }

    @Override
    public void moveOrCopyAsync(final File oldFile, final File newFile, final boolean copy) {
        new BackgroundTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    // A move renames the row and then the Drive item; a copy makes a Drive copy of
                    // the synced file at the new place.
                    if (!copy) {
                        database.moveFile(oldFile, newFile);
                        return moveInCloud(oldFile, newFile);
                    }
                    try {
                        // Only a file with a row can be copied on Drive; otherwise nothing happens
                        // and false is returned.
                        String id = database.getGdriveIdByPath(oldFile.getAbsolutePath());
                        if (id == null) return false;
                        String parent = findFolder(toCloudFolder(AppUtils.getParentPath(newFile, false)), true);
                        com.google.api.services.drive.model.File result = drive.files().copy(id,
                                new com.google.api.services.drive.model.File().setName(newFile.getName())
                                        .setParents(Collections.singletonList(parent))).setFields(FIELDS).execute();
                        database.addFile(result.getId(), newFile.getAbsolutePath(), AppUtils.getParentPath(newFile, false),
                                newFile.getName(), newFile.lastModified(), result.getModifiedTime().getValue());
                        return true;
                    } catch (IOException e) {
                        reportError(e);
                        return false;
                    }
                }
            }

            public void onPostExecute(Boolean result) {
                refresh();
            }
        }.execute();
    }

    @Override
    public void queueForUpload(File localFile) {
        if (database != null) database.queueFileForUpload(localFile.getAbsolutePath(), true);
    }

    @Override
    public void refreshFileTimestamp(File localFile) {
        try {
            String id = database.getGdriveIdByPath(localFile.getAbsolutePath());
            if (id == null) return;
            com.google.api.services.drive.model.File meta = drive.files().get(id).setFields(FIELDS).execute();
            // Only the Drive time is stored, not the sync time, so the file now shows as changed
            // in Drive until it is synced.
            database.updateCloudTimestamp(localFile.getAbsolutePath(), meta.getModifiedTime().getValue());
        } catch (IOException e) {
            reportError(e);
        }
    }

    @Override
    public void cleanUpdateQueue() {
        if (!isEnabled()) return;
        // While a drain is running, or with nothing queued, only the open folder is listed again.
        if (cleanupTask != null || database.isQueueEmpty()) {
            refresh();
            return;
        }
        // Unlike the other tasks this one does not take lock itself; processNextUpdate takes it
        // for each entry.
        cleanupTask = new BackgroundTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                // Stops when the queue is empty, the provider is disabled or the user cancels;
                // each sent entry refreshes the list.
                while (!isCancelled() && processNextUpdate()) {
                    publishProgress();
                }
                return null;
            }

            public void onProgressUpdate(Void... values) {
                AppState.setLoading(true);
                if (AppUtils.currentDocument != null) AppUtils.currentDocument.notifyDataSetChanged();
            }

            public void onCancelled() {
                finish();
            }

            public void onPostExecute(Void result) {
                finish();
                refresh();
            }

            public void finish() {
                AppState.setLoading(false);
                if (snackbar != null) snackbar.dismiss();
                snackbar = null;
                cleanupTask = null;
            }
        };
        // Cancel stops the listing as well as this drain.
        snackbar = AppState.showSnackbar(R.string.synchronizing_gdrive, R.string.cancel, new View.OnClickListener() {
            public void onClick(View v) {
                cancelTasks();
            }
        });
        cleanupTask.execute(new Void[0]);
    }

    /**
     * Sends one queued change: a new file is uploaded, a moved folder moves; a synced file that
     * changed in Drive meanwhile goes up as a new file under a conflict name, else its Drive copy
     * follows its name and folder and, when edited, its content. False once the queue is empty.
     */
    public boolean processNextUpdate() {
        if (!isEnabled()) return false;
        // Takes the next queued change; a null entry means the queue is empty and ends the
        // cleanUpdateQueue loop.
        ContentValues entry = database.popQueueEntry();
        if (entry == null) return false;
        File localFile = new File(entry.getAsString("path"));
        String id = entry.getAsString("gdrive_id");
        // Taken after the entry is read, so each entry is handled under the lock on its own.
        synchronized (lock) {
            // Marks the file as being sent while its Drive work runs, which isQueued reports.
            pendingFiles.add(localFile);
            try {
                // No Drive id: an entry with src_path is a moved folder; otherwise an existing
                // file goes up as new, and a missing file or folder is skipped.
                if (id == null) {
                    String source = entry.getAsString("src_path");
                    if (source != null) {
                        moveInCloud(new File(source), localFile);
                    } else if (localFile.isFile()) {
                        uploadBlocking(localFile);
                    }
                    return true;
                }
                com.google.api.services.drive.model.File meta = drive.files().get(id).setFields(FIELDS).execute();
                // A Drive time differing from the one stored with the entry means Drive changed
                // too, so neither copy may overwrite the other.
                if (meta.getModifiedTime().getValue() != entry.getAsLong("cloud_timestamp")) {
                    database.deleteFileFromDB(localFile.getAbsolutePath());
                    // The device's brand and model go between base name and extension, so
                    // "Notes.swrd" becomes "Notes (BRAND MODEL).swrd", which is uploaded as a new
                    // file next to the Drive version.
                    File conflictFile = new File(localFile.getParent(), AppUtils.getFileBaseName(localFile)
                            + " (" + android.os.Build.BRAND + " " + android.os.Build.MODEL + ")"
                            + localFile.getName().substring(AppUtils.getFileBaseName(localFile).length()));
                    AppUtils.renameLocal(localFile, conflictFile);
                    uploadBlocking(conflictFile);
                    return true;
                }
                String folderId = findFolder(toCloudFolder(AppUtils.getParentPath(localFile, false)), true);
                // Compared with the local name and folder, so a rename or move made offline is
                // repeated in Drive before any content is sent.
                if (!meta.getName().equals(localFile.getName()) || meta.getParents() == null || !meta.getParents().contains(folderId)) {
                    // Drive takes the parents to remove as a comma-separated list of ids.
                    String oldParents = meta.getParents() == null ? null : android.text.TextUtils.join(",", meta.getParents());
                    meta = drive.files().update(id, new com.google.api.services.drive.model.File().setName(localFile.getName()))
                            .setAddParents(folderId).setRemoveParents(oldParents).setFields(FIELDS).execute();
                    database.updateSyncTimestamps(localFile.getAbsolutePath(), localFile.lastModified(), meta.getModifiedTime().getValue());
                }
                // Content goes up only when the entry was marked as a local edit; a pure rename or
                // move needs no upload.
                if (entry.getAsInteger(GDriveDatabase.localModifiedColumn) == 1) {
                    uploadBlocking(localFile);
                }
            } catch (IOException e) {
                reportError(e);
            } finally {
                pendingFiles.remove(localFile);
            }
            // Errors are reported but still return true, so the loop goes on with the next entry.
            return true;
        }
    }

    @Override
    public void cancelTasks() {
        // The listing task stays referenced after cancel, so a later cancel on it is harmless.
        if (folderTask != null) folderTask.cancel(true);
        // Cleared so that the next cleanUpdateQueue can start a fresh drain.
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
    }

    @Override
    public boolean isQueued(File file) {
        // Reports only files being sent right now; isInUpdateQueue below covers those still
        // waiting.
        return pendingFiles.contains(file);
    }

    @Override
    public boolean isInUpdateQueue(File file) {
        return database != null && database.isInQueue(file.getAbsolutePath());
    }

    @Override
    public void saveThumbTimestamp(String id, long cloudTimestamp) {
        database.saveThumbTimestamp(id, cloudTimestamp);
    }

    @Override
    public void forgetFile(File localFile) {
        if (database == null) return;
        database.deleteFileFromDB(localFile.getAbsolutePath());
        // Both the row and any pending change go, so the queue never sends a file the app no
        // longer tracks.
        database.removeFromQueue(localFile.getAbsolutePath());
    }

    @Override
    public void clearLocalCache() {
        // A running listing would recreate placeholders as they are deleted, so it is stopped
        // first.
        if (folderTask != null) folderTask.cancel(true);
        for (File file : AppUtils.safeFiles(new File(getTempDirectory()).listFiles())) {
            // Placeholder folders have no rows and go whole; placeholder files lose their row as
            // well.
            if (file.isDirectory()) {
                AppUtils.deleteRecursively(file);
            } else {
                if (database != null) database.deleteFileFromDB(file.getAbsolutePath());
                file.delete();
            }
        }
    }

    @Override
    public long getSyncTime(File localFile) {
        // The time recorded with the file's cached thumbnail, or 0 before the database exists.
        return database == null ? 0 : database.getThumbTimestampByPath(localFile.getAbsolutePath());
    }

    @Override
    public boolean isSynced(File file) {
        // True when the Drive time last seen equals the one recorded at the last sync, whatever
        // the local file's state.
        return database.getCloudSyncTimestamp(file.getAbsolutePath()) == database.getCloudTimestamp(file.getAbsolutePath());
    }

    /** Positive when the Drive copy is newer; 0 when neither side changed since the last sync. */
    @Override
    public long getSyncDifference(File file) {
        if (database == null) return 0;
        String path = file.getAbsolutePath();
        long cloud = database.getCloudTimestamp(path);
        // Drive time 5000 against a local time of 3000, with either side changed, gives 2000; if
        // only the local file changed, to 9000, the result is 5000 - 9000, which is negative.
        if (cloud != database.getCloudSyncTimestamp(path) || file.lastModified() != database.getLocalSyncTimestamp(path)) {
            return cloud - file.lastModified();
        }
        return 0;
    }

    @Override
    public boolean isTracked(File file) {
        // A placeholder has a row too but is not a synced local file, so it is left out.
        return database != null && database.isInCloud(file.getAbsolutePath()) && !isInSyncFolder(file);
    }

    @Override
    public boolean isUnchanged(File file) {
        // Placeholders are recorded with local time 0, so a real file there never matches and
        // refresh never deletes it as unchanged.
        return database != null && file.lastModified() == database.getLocalSyncTimestamp(file.getAbsolutePath());
    }

    @Override
    public boolean isUpToDate(File file) {
        return database != null && database.getCloudTimestamp(file.getAbsolutePath()) == database.getCloudSyncTimestamp(file.getAbsolutePath());
    }
}
