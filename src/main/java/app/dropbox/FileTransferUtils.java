/*
 * Acts as the static front between the library screens and the cloud. activeProvider is the one
 * shared state: every call checks it for null, and most also check that the file lies in the
 * mirror folder or is a placeholder, before handing the work to the provider. syncing marks that a
 * sync was started and lets local deletions trigger another one. Copy and move results come in
 * through AppUtils.transferredFiles, which logTransfer and isAlreadyImported read.
 */
package app.dropbox;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;
import com.evvonix.scanwritr.ScanWritrMain;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import document.FileTextExtractor;
import sync.SyncDialog;
import sync.SyncStatus;

/**
 * What the library asks of the cloud, sent to the active SyncProvider (Dropbox or Google Drive,
 * set when a cloud folder opens). Files outside the provider's folder are never sent to it.
 */
public class FileTransferUtils {

    /**
     * Null until a cloud folder opens or the user picks a provider. While it is null, the queries
     * answer false or zero and the actions do nothing.
     */
    public static SyncProvider activeProvider;
    /**
     * Set by startSync only when the provider is enabled, and cleared by stopSyncing.
     */
    public static boolean syncing = false;

    public static SyncProvider getActiveProvider() {
        return activeProvider;
    }

    public static void setActiveProvider(SyncProvider provider) {
        activeProvider = provider;
    }

    /** The user chose to sync the folder of provider (sync dialog): it becomes active and syncs. */
    public static void notifyProviderChanged(SyncProvider provider) {
        setActiveProvider(provider);
        startSync();
    }

    public static boolean isCloudEnabled() {
        // Requires both a provider and its enabled flag. The upload, download and delete calls
        // below check this first.
        return activeProvider != null && activeProvider.isEnabled();
    }

    public static File getRootDir() {
        return activeProvider == null ? null : activeProvider.getRootDir();
    }

    /** In the provider's mirror folder, or one of its placeholders. */
    public static boolean isInCloudFolder(File file) {
        if (activeProvider == null) return false;
        String root = activeProvider.getRootDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        // The separator guard keeps out a sibling with the same prefix: with root /sd/Cloud,
        // /sd/Cloud/a.swrd is inside but /sd/CloudOld is not. Placeholders live in the provider's
        // temp folder, so they are checked separately.
        return path.equals(root) || path.startsWith(root + File.separator) || activeProvider.isInSyncFolder(file);
    }

    /** A placeholder: the file or folder is in the cloud only. */
    public static boolean isCloudOnlyFile(File file) {
        return activeProvider != null && activeProvider.isInSyncFolder(file);
    }

    /** Synced at least once: the provider knows its cloud copy. */
    public static boolean isTracked(File file) {
        return activeProvider != null && activeProvider.isTracked(file);
    }

    /** A new file in the cloud folder waits in the queue for the next sync. */
    public static void track(File file) {
        // Files outside the cloud folder are ignored, and that check also covers a null provider.
        if (isInCloudFolder(file)) activeProvider.queueForUpload(file);
    }

    public static void forgetFile(File file) {
        if (activeProvider != null) activeProvider.forgetFile(file);
    }

    /** Tracked and changed on the device since the last sync. */
    public static boolean needsUpload(File file) {
        // An untracked file never counts as needing upload here; new files reach the queue through
        // track instead.
        return isTracked(file) && !activeProvider.isUnchanged(file);
    }

    public static long getPendingBytes(File file) {
        // File.length gives 0 for a missing file, so a tracked file that has vanished adds
        // nothing.
        return needsUpload(file) ? file.length() : 0;
    }

    /** The device keeps its own copy. */
    public static boolean isPinnedFile(File file) {
        return file.exists() && !isCloudOnlyFile(file);
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    public static void refreshFileStatus(File file) {
        // A file counts as transferring while it waits in the queue or is the one uploading now.
        // The flag is stored in SyncStatus, which isTransferring reads.
        SyncStatus.setTransferring(file, activeProvider != null
                && (activeProvider.isQueued(file) || file.equals(activeProvider.getCurrentUpload())));
    }

    public static boolean isTransferring(File file) {
        return SyncStatus.isTransferring(file);
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /** Sends the queued changes and scans the open cloud folder, now and whenever it opens. */
    public static void startSync() {
        // Without an enabled provider this does nothing and leaves syncing unchanged.
        if (!isCloudEnabled()) return;
        syncing = true;
        activeProvider.cleanUpdateQueue();
    }

    public static void stopSyncing() {
        syncing = false;
        // syncing is cleared even without a provider, so a later onLocalChange does not restart a
        // sync.
        if (activeProvider != null) activeProvider.cancelTasks();
    }

    /** On mobile data without the setting that allows it, the user is asked first. */
    public static void requestMobileDataSync() {
        Activity activity = AppState.getActivity();
        // The dialog is shown only when the current activity can receive its answer.
        if (activity instanceof SyncDialog.Listener) {
            SyncDialog.show(activity, AppUtils.getCurrentRelativeFolder());
        }
    }

    public static void onFolderOpened(String path) {
        // Opening a folder outside the cloud folder triggers no scan.
        if (isInCloudFolder(AppUtils.toAbsoluteFolder(path))) activeProvider.refresh();
    }

    /** Files were deleted on the device: a running sync shows their cloud copies again. */
    public static void onLocalChange() {
        if (syncing) startSync();
    }

    /**
     * Files were copied or moved on the device (AppUtils.transferredFiles): a tracked file moved
     * within the cloud folder moves there too, anything else that lands in it is queued to upload.
     */
    public static void logTransfer(Context context, boolean copied) {
        if (activeProvider == null) return;
        // transferredFiles must already hold the finished copy or move. Each target outside the
        // cloud folder is skipped.
        for (AppUtils.TransferredFile transfer : AppUtils.transferredFiles) {
            File target = transfer.getTarget();
            if (!isInCloudFolder(target)) continue;
            // Only a move from inside the cloud folder to inside it keeps the cloud identity. A
            // copy, or a move in from outside, queues every file under the target as new.
            if (!copied && isInCloudFolder(transfer.getSource())) {
                moveFile(transfer.getSource(), target);
            } else {
                for (File file : AppUtils.collectFiles(target)) {
                    activeProvider.queueForUpload(file);
                }
            }
        }
    }

    /** A folder's cloud copy moves at once; a file's row follows and the move waits for the sync. */
    public static void moveFile(File oldFile, File newFile) {
        if (activeProvider == null || !isInCloudFolder(newFile)) return;
        // A folder moves in the cloud right away. A file only gets its row renamed and then waits
        // in the queue.
        if (newFile.isDirectory()) {
            activeProvider.moveFile(oldFile, newFile);
        } else {
            activeProvider.renameAndQueue(oldFile, newFile);
        }
    }

    public static void downloadFiles(Context context, List files) {
        if (isCloudEnabled()) activeProvider.downloadFiles(context, files);
    }

    /** Downloads a cloud-only document into the open folder, then reopens it with reopen. */
    public static void downloadToLocal(File file, boolean reopen) {
        if (isCloudEnabled()) activeProvider.downloadToLocal(App.getAppContext(), file, reopen);
    }

    /** A cloud-only folder is made on the device and opened; the scan fills it. */
    public static void openRemoteFolder(File folder) {
        // The folder is created by name under the currently open folder, whatever path the
        // placeholder had. mkdirs leaves an existing folder as it is.
        File local = new File(AppUtils.getCurrentFolderPath(), folder.getName());
        local.mkdirs();
        ((ScanWritrMain) AppState.getActivity()).navigateToPath(AppUtils.getParentPath(local, true));
    }

    public static void uploadFile(Context context, File file) {
        if (isCloudEnabled() && isInCloudFolder(file)) activeProvider.startUpload(context, file);
    }

    public static void uploadFiles(Context context, List files) {
        if (!isCloudEnabled()) return;
        List<String> paths = new ArrayList<>();
        for (Object file : files) {
            // Files outside the cloud folder are dropped silently. Each element must be a File, or
            // the cast throws.
            if (isInCloudFolder((File) file)) paths.add(((File) file).getAbsolutePath());
        }
        activeProvider.uploadFiles(context, paths.toArray(new String[0]));
    }

    /** Deletes the file on the device and, when it is in the cloud folder, its cloud copy. */
    public static void deletePermanently(File file) {
        // The cloud copy is deleted only for what the provider can know about: folders, tracked
        // files and placeholders. A local file that was never synced is only removed from the
        // device.
        if (isCloudEnabled() && isInCloudFolder(file) && (file.isDirectory() || isTracked(file) || isCloudOnlyFile(file))) {
            activeProvider.deleteFile(App.getAppContext(), file);
        }
        AppUtils.deleteRecursively(file);
    }

    /** Deletes the file on the device only; a cloud copy stays and shows as cloud-only. */
    public static void moveToTrash(File file) {
        // The provider's row is dropped before the local delete, so the remaining cloud copy is no
        // longer tied to a local file.
        forgetFile(file);
        AppUtils.deleteRecursively(file);
    }

    /** An unchanged copy of a file that changed in the cloud is dropped, so the newer one comes. */
    public static void removeLocalCopy(File file) {
        if (!isTracked(file)) return;
        // The timestamp is refreshed before the two checks read it. The local copy is deleted only
        // when it has no local edits and is not up to date.
        activeProvider.refreshFileTimestamp(file);
        if (activeProvider.isUnchanged(file) && !activeProvider.isUpToDate(file)) {
            forgetFile(file);
            AppUtils.deleteFile(file);
        }
    }

    public static File createCopy(File file) {
        // getUniqueSibling picks a free name next to the original, so the copy does not land on
        // the original's path.
        File copy = new File(AppUtils.getUniqueSibling(file));
        AppUtils.copyFile(file, copy);
        return copy;
    }

    /** The file as it goes up: an open document's work folder is packed into it first. */
    public static File prepareFile(Context context, File file) {
        // Returns null for folders and missing paths, and also for a .swrd document whose work
        // folder is unknown or fails to save.
        if (!file.isFile()) return null;
        FileTextExtractor document = new FileTextExtractor(file);
        if (AppUtils.isSwrdFile(file) && document.getOutputDir() == null) return null;
        // Only a document with an existing work folder is saved first. Otherwise the file goes up
        // as it already lies on disk.
        if (AppUtils.isSwrdFile(file) && document.getOutputDir().isDirectory()) {
            try {
                document.save();
            } catch (IOException e) {
                AppUtils.logException(e);
                return null;
            }
        }
        return file;
    }

    /** The last copy or move already brought file into the library. */
    public static boolean isAlreadyImported(File file) {
        for (AppUtils.TransferredFile transfer : AppUtils.transferredFiles) {
            // The target must still exist, so a transfer whose result was deleted since does not
            // count.
            if (transfer.getSource().equals(file) && transfer.getTarget().exists()) return true;
        }
        return false;
    }

    /** Signs out of the provider's account (Settings) and shows the account row as empty. */
    public static void removeAccount(SyncProvider provider, Activity activity, Preference drivePref, Preference dropboxPref) {
        Activity main = AppState.getActivity();
        if (main instanceof ScanWritrMain) {
            ((ScanWritrMain) main).disconnectProvider(provider);
        }
        // Any provider other than DropboxManager is treated as Google Drive when choosing the row
        // to update.
        boolean dropbox = provider instanceof DropboxManager;
        Preference pref = dropbox ? dropboxPref : drivePref;
        // The row is disabled and its summary replaced. The disconnect itself runs only when the
        // current activity is ScanWritrMain.
        pref.setEnabled(false);
        pref.setSummary(dropbox ? R.string.no_dropbox_account : R.string.no_gdrive_account);
    }

    public static String formatDownloadProgress(int current, int count) {
        return App.getAppContext().getString(R.string.download_progress, current, count);
    }

    public static String formatUploadProgress(int current, int count) {
        return App.getAppContext().getString(R.string.upload_progress, current, count);
    }

    /** Where a document's thumbnail lies in its file. */
    public static class ByteRange {
        public long start;
        public long length;
    }

    /**
     * Reads a document's first bytes (FileTextExtractor.HEADER_SIZE): its first ZIP entry is the
     * thumbnail, stored uncompressed. Null when the header holds no such entry.
     */
    public static ByteRange readByteRange(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            // ZipEntry.LOCHDR is the fixed size of a ZIP local file header. readFully throws on a
            // shorter stream, and that ends in null.
            byte[] header = new byte[ZipEntry.LOCHDR];
            data.readFully(header);
            // The first four bytes must be the local header signature, and the method field must
            // say STORED, because only uncompressed bytes can be read straight from the file as an
            // image.
            if (littleEndian(header, 0, 4) != ZipEntry.LOCSIG || littleEndian(header, ZipEntry.LOCHOW, 2) != ZipEntry.STORED) {
                return null;
            }
            ByteRange range = new ByteRange();
            int nameLength = (int) littleEndian(header, ZipEntry.LOCNAM, 2);
            // The data starts after the fixed header, the file name and the extra field. A 9-byte
            // name with no extra field gives a start of 30 + 9 + 0 = 39.
            range.start = ZipEntry.LOCHDR + nameLength + littleEndian(header, ZipEntry.LOCEXT, 2);
            // LOCSIZ holds the compressed size, which equals the stored size for an uncompressed
            // entry. A value of 0 makes the method return null below.
            range.length = littleEndian(header, ZipEntry.LOCSIZ, 4);
            byte[] name = new byte[nameLength];
            data.readFully(name);
            // Only an entry whose UTF-8 name ends in .jpg is taken as the thumbnail.
            return range.length > 0 && new String(name, "UTF-8").endsWith(".jpg") ? range : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads count bytes from offset as an unsigned little-endian number, folding from the last
     * byte down. For example, bytes 0x34, 0x12 give 0x1234, which is 4660. A count of 4 or less
     * always yields a non-negative value.
     */
    public static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
