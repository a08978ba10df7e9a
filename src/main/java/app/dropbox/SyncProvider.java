/*
 * Defines a cloud backend as FileTransferUtils drives it. It covers the enable flag and name, the
 * local mirror root and the temp folder for placeholders, and per-file database queries (tracked,
 * unchanged, up to date, queued). It also covers the transfers and the update queue that carry
 * changes both ways.
 */
package app.dropbox;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * A cloud service the library syncs with (DropboxManager, cloud.GDriveManager). Each keeps a local
 * mirror folder (getRootDir), placeholders for cloud-only files in its temp folder, and a database
 * of synced paths, cloud ids, timestamps and queued changes. FileTransferUtils works on the one
 * that is active.
 */
public interface SyncProvider {

    void setEnabled(boolean value);

    boolean isEnabled();

    String getName();

    void closeDatabase();

    /** Scans the current cloud folder: placeholders, thumbnails, cloud-side renames and edits. */
    void refresh();

    String getTempDirectory();

    String getThumbPath(File swrdFile);

    /**
     * The mirror folder. FileTransferUtils treats it and every path below it as being in the
     * cloud.
     */
    File getRootDir();

    String getStorageDir(String dirName);

    void deleteFile(Context context, File localFile);

    void deleteRemoteFile(File localFile);

    boolean isSynced(File file);

    /** Whether the file is a placeholder in the temp folder. */
    boolean isInSyncFolder(File file);

    /** A folder moved on the device: the cloud folder follows. */
    void moveFile(File oldFile, File newFile);

    /** A file renamed on the device: the row follows and the rename waits in the queue. */
    void renameAndQueue(File oldFile, File newFile);

    void moveOrCopyFolder(File oldFile, File newFile, boolean copy);

    void moveOrCopyAsync(File oldFile, File newFile, boolean copy);

    void downloadToLocal(Context context, File localFile, boolean reopen);

    void downloadFiles(Context context, List files);

    void uploadFiles(Context context, String[] paths);

    void startUpload(Context context, File localFile);

    /**
     * The file being uploaded right now. FileTransferUtils compares against it to mark a file as
     * transferring.
     */
    File getCurrentUpload();

    /**
     * Adds a file to the update queue, which cleanUpdateQueue later sends.
     */
    void queueForUpload(File localFile);

    void refreshFileTimestamp(File localFile);

    /** Sends the queued changes, then scans the current folder. */
    void cleanUpdateQueue();

    void cancelTasks();

    boolean isQueued(File file);

    boolean isInUpdateQueue(File file);

    void saveThumbTimestamp(String id, long cloudTimestamp);

    /**
     * Drops the file's database row, so isTracked no longer holds for it.
     */
    void forgetFile(File localFile);

    void clearLocalCache();

    long getSyncTime(File localFile);

    long getSyncDifference(File file);

    boolean isTracked(File file);

    /**
     * Means no local edit since the last sync. FileTransferUtils combines it with isUpToDate:
     * unchanged and not up to date lets removeLocalCopy delete the local copy.
     */
    boolean isUnchanged(File file);

    boolean isUpToDate(File file);

    /**
     * Writes the thumbnail of cloud item id into file and reports success. ThumbnailDownloader
     * stops a job on false.
     */
    boolean downloadThumbnail(String id, File file);
}
