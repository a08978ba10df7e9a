/*
 * Keeps a local SQLite record that links file paths to Google Drive ids and timestamps, plus a
 * queue of pending uploads and moves and a table of thumbnail timestamps. The files table is
 * filled by addFile and kept current by the timestamp updates, moveFile and deleteFileFromDB,
 * while lookups by path or id read single rows from it. Queue rows are written by
 * queueFileForUpload, updateQueueEntry and addMoveToQueue and consumed one at a time by
 * popQueueEntry, which deletes each row as it returns it. Most methods catch and log exceptions
 * and fall back to 0, null, false or true, so callers cannot tell a missing row from a failed
 * query.
 */
package app.dropbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Every method opens the database through the helper's getReadableDatabase or getWritableDatabase,
 * so the tables are created by onCreate on first use.
 */
public class GDriveDatabase extends SQLiteOpenHelper {
    private final static String TAG = "GDriveDB";

    /**
     * Schema version is fixed at 1, so onUpgrade only runs when resetDatabase calls it directly.
     */
    public GDriveDatabase(Context context) {
        // The database file is placed in AppUtils.getDataFolder(true) rather than the app's default
        // database folder.
        super(context, AppUtils.getDataFolder(true) + File.separator + "gdrive.db", null, 1);
    }



    /**
     * Returns the stored cloud modification time for the path, or 0 when there is no row or the
     * query fails. If several rows share the path, only the first one the cursor returns is read.
     */
    public long getCloudTimestamp(String pathString) {
        Log.d(TAG, "getCloudTimestamp: fetching cloud timestamp for " + pathString);
        long timestamp = 0;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT cloud_timestamp FROM files WHERE path = ?",
                    new String[]{pathString}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(0);
                Log.d(TAG, "getCloudTimestamp: read timestamp from db");
            } else {
                Log.d(TAG, "getCloudTimestamp: cloud_timestamp not found.");
            }
            cursor.close();
            Log.d(TAG, "getCloudTimestamp: " + timestamp);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return timestamp;
    }




    /**
     * Looks up the thumbnail timestamp saved by saveThumbTimestamp; 0 means no thumbnail row
     * exists for the id or the query failed.
     */
    public long getThumbTimestamp(String gdriveId) {
        long timestamp = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "select timestamp from thumbs where gdrive_id = ?",
                    new String[]{gdriveId}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return timestamp;
    }




    /**
     * Joins files to thumbs on gdrive_id, so the result is 0 unless the path has a files row with
     * an id and that id also has a thumbs row.
     */
    public long getThumbTimestampByPath(String path) {
        long timestamp = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT thumbs.timestamp FROM files INNER JOIN thumbs ON files.gdrive_id = thumbs" +
                            ".gdrive_id WHERE path = ?",
                    new String[]{path}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return timestamp;
    }




    /**
     * Returns null both for an unknown path and for a row whose gdrive_id was never set;
     * queueFileForUpload treats either case as a new file.
     */
    public String getGdriveIdByPath(String path) {
        String gdriveId = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT gdrive_id FROM files WHERE path = ?",
                    new String[]{path}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                gdriveId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return gdriveId;
    }




    /**
     * Rows with a null gdrive_id are skipped, so the list can be shorter than the number of files
     * in the subdir. The path column is selected but never read.
     */
    public ArrayList<String> listGdriveIdsInSubdir(String subdir) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT gdrive_id, path FROM files WHERE subdir = ?",
                    new String[]{subdir}
            );
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(0);
                if (id != null) {
                    ids.add(id);
                }

                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            AppUtils.logException(e);
            resetDatabase();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return ids;
    }




    /**
     * A path counts as in the cloud as soon as it has any files row, whatever its id or
     * timestamps.
     */
    public boolean isInCloud(String path) {
        Log.d(TAG, "isInCloud: " + path);
        boolean inCloud = false;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT id FROM files WHERE path = ?",
                    new String[]{path}
            );
            if (cursor.getCount() > 0) {
                Log.d(TAG, "isInCloud: YES");
                inCloud = true;
            } else {
                Log.d(TAG, "isInCloud: NO");
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return inCloud;
    }




    /**
     * Returns the cloud time recorded at the last sync (set by addFile or updateSyncTimestamps),
     * or 0 when unknown.
     */
    public long getCloudSyncTimestamp(String path) {
        Log.d(TAG, "getCloudSyncTimestamp: fetching cloudSyncTime for " + path);
        long timestamp = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                   "SELECT sync_cloud_timestamp FROM files WHERE path = ?",
                    new String[]{path}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return timestamp;
    }




    /**
     * Returns the local modification time recorded at the last sync, or 0 when the path has no row
     * or the query fails.
     */
    public long getLocalSyncTimestamp(String path) {
        Log.d(TAG, "getLocalSyncTimestamp: fetching localSyncTime for " + path);
        long timestamp = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT sync_local_timestamp FROM files WHERE path = ?",
                    new String[]{path}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return timestamp;
    }




    /**
     * True when at least one queue row has this path, whether it came from an upload or a move.
     */
    public boolean isInQueue(String path) {
        Log.d(TAG, "isInQueue: " + path);
        boolean inQueue = false;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT id FROM queue WHERE path = ?",
                    new String[]{path}
            );
            if (cursor.getCount() > 0) {
                Log.d(TAG, "isInQueue: YES");
                inQueue = true;
            } else {
                Log.d(TAG, "isInQueue: NO");
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return inQueue;
    }




    /**
     * Reverse of getGdriveIdByPath: null when no files row carries this id.
     */
    public String getPathByGdriveId(String id) {
        String path = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT path FROM files WHERE gdrive_id = ?",
                    new String[]{id}
            );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                path = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return path;
    }




    /**
     * Update the cloud timestamp of a file in the database.
     * @param path The path of the file in the database
     * @param cloudTimestamp The cloud last modified timestamp.
     * @return Always true.
     */
    public boolean updateCloudTimestamp(String path, long cloudTimestamp) {
        Log.d(TAG, "updateCloudTimestamp: updating cloudtimestamp for " + path);

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Only cloud_timestamp changes; the sync timestamps are left as they were, so the two
            // cloud values can differ until updateSyncTimestamps runs.
            values.put("cloud_timestamp", cloudTimestamp);

            db.update(
                    "files", values, "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return true;
    }




    /**
     * Save a file with its Google Drive id and sync timestamps.
     * @param path The path to the file.
     * @return Always true.
     */
    public boolean addFile(
            String gdriveId,
            String path,
            String subdir,
            String name,
            long timestamp,
            long cloudTimestamp)
    {
        Log.d(TAG, "addFile: adding    " + path);
        Log.d(TAG, "addFile: subfolder " + subdir);
        Log.d(TAG, "addFile: id        " + gdriveId);

        // The insert runs in a transaction that is only marked successful after insertOrThrow
        // returns. A failed insert is therefore rolled back and only logged, and the method still
        // reports true.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("gdrive_id", gdriveId);
            values.put("path", path);
            values.put("subdir", subdir);
            values.put("name", name);
            values.put("sync_local_timestamp", timestamp);
            values.put("sync_cloud_timestamp", cloudTimestamp);
            // The same cloud time goes into both cloud columns, so a freshly added file starts
            // with cloud_timestamp equal to sync_cloud_timestamp.
            values.put("cloud_timestamp", cloudTimestamp);
            // The schema puts no unique constraint on path, so adding a path that already has a
            // row creates a second row rather than replacing it.
            db.insertOrThrow("files", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "addFile: error writing to database");
        } finally {
            db.endTransaction();
        }

        return true;
    }




    /**
     * Column name used as the key for the local-modified flag in the values popQueueEntry returns.
     */
    public static String localModifiedColumn = "local_modified";

    /**
     * Add the file to the upload queue, with its Google Drive id and timestamps
     * when it is already known in the cloud.
     * @param path The path to the file.
     */
    public void queueFileForUpload(String path, boolean locallyModified) {
        // The presence of a Drive id decides the entry shape: a new file is queued with only its
        // path, while a known file also carries its id, the file's current lastModified time and
        // the stored cloud time.
        String gdriveId = this.getGdriveIdByPath(path);

        if (gdriveId == null) {
            Log.d(TAG, "addToUpdateQueue: adding new file to cloud update queue");
            try {
                ContentValues values = new ContentValues();
                values.put("path", path);

                this.updateQueueEntry(path, values);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        } else {
            Log.d(TAG, "addToUpdateQueue: adding old file to update queue");
            File file          = new File(path);
            long localTime     = file.lastModified();
            long cloudTimestamp = this.getCloudTimestamp(path);
            try {
                ContentValues values = new ContentValues();
                values.put("path", path);
                values.put("gdrive_id", gdriveId);
                values.put("local_timestamp", localTime);
                values.put("cloud_timestamp", cloudTimestamp);
                // The flag is written only when true. Because updateQueueEntry updates an existing
                // row with just these columns, a flag of 1 set by an earlier call survives a later
                // call with false.
                if (locallyModified) { values.put("local_modified", 1); }

                this.updateQueueEntry(path, values);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        }
    }




    /**
     * Inserts or updates by path. It checks for an existing queue row first, inserting when there
     * is none and otherwise updating every row with that path. Columns missing from values keep
     * their old values on update and are left empty on insert.
     */
    public final void updateQueueEntry(String path, ContentValues values) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT id FROM queue WHERE path = ?",
                    new String[]{path}
            );
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                // The cursor is closed before the write in both branches so the lookup does not
                // stay open during the insert or update.
                cursor.close();
                try {
                    db.insertOrThrow("queue", null, values);
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            } else {
                cursor.close();
                try {
                    db.update("queue", values, "path = ?", new String[]{path});
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }




    /**
     * Always inserts a new queue row keyed by the destination path, with src_path holding the old
     * location. It does not merge with an existing entry for that path the way updateQueueEntry
     * does.
     */
    public void addMoveToQueue(File src, File dst) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("path", dst.getAbsolutePath());
        values.put("src_path", src.getAbsolutePath());

        try {
            db.insertOrThrow("queue", null, values);
        } catch (Exception e) {
            Log.e(TAG, "addToUpdateQueue: ", e);
        }
    }




    /**
     * Remove path from queue.
     * @param path the path of the file
     */
    public void removeFromQueue(String path) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes every queue row with this path, including any move entry keyed by it.
            db.delete("queue", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }




    /**
     * Update the sync timestamps of a file.
     * @param path The path to the file.
     * @return Always true.
     */
    public boolean updateSyncTimestamps(
            String path,
            long localTimestamp,
            long cloudTimestamp)
    {
        Log.d(TAG, "updateSyncTimestamps: updating timestamps for " + path);
        SQLiteDatabase db = this.getWritableDatabase();
        // The three timestamp columns are updated together in one transaction. On error the change
        // is rolled back and only logged, and true is still returned.
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("sync_local_timestamp", localTimestamp);
            values.put("sync_cloud_timestamp", cloudTimestamp);
            // Setting cloud_timestamp to the synced cloud time makes it equal to
            // sync_cloud_timestamp until updateCloudTimestamp changes it again.
            values.put("cloud_timestamp", cloudTimestamp);
            db.update("files", values, "path = ?", new String[]{path});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "updateSyncTimestamps: Error updating the database");
        } finally {
            db.endTransaction();
        }

        return true;
    }


    /**
     * LIMIT 1 means at most one row is read, which is enough to decide emptiness. Unlike the
     * lookups, this query is not wrapped in a try block.
     */
    public boolean isQueueEmpty() {
        boolean empty = false;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT id FROM queue LIMIT 1",
                new String[]{}
        );
        if (cursor.getCount() <= 0) {
            empty = true;
        }
        cursor.close();

        return empty;
    }




    /**
     * Take the first entry off the queue.
     * @return ContentValues of the queue entry, or null if the queue is empty or on error.
     */
    public ContentValues popQueueEntry() {
        // Removes and returns one queue entry, so an entry that the caller fails to process is not
        // put back. It returns null both when the queue is empty and when an error occurs.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = null;
        String id = null;
        try {
            // With no ORDER BY, SQLite chooses which row comes back, so entries are not guaranteed
            // to leave in insertion order.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM queue LIMIT 1",
                    null
            );

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                values = new ContentValues();
                // The column indexes depend on the order of the queue columns in onCreate: 0 id, 1
                // gdrive_id, 2 path, 3 src_path, 4 local_modified, 5 local_timestamp, 6
                // cloud_timestamp. Changing that order in the schema would shift every field read
                // here.
                id = cursor.getString(0);
                values.put("gdrive_id", cursor.getString(1));
                values.put("path", cursor.getString(2));
                values.put("src_path", cursor.getString(3));
                values.put(localModifiedColumn, cursor.getInt(4));
                values.put("local_timestamp", cursor.getLong(5));
                values.put("cloud_timestamp", cursor.getLong(6));
            }
            cursor.close();

            if (id != null) {
                // The row is deleted by its primary key after the cursor is closed, so a second
                // entry with the same path stays queued.
                db.execSQL("DELETE FROM queue WHERE id = ?", new String[]{id});
            }

        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }

        return values;
    }


    /**
     * Moves the record for a renamed file. In files the path, subdir and name are rewritten so
     * subdir lookups find it in its new folder; in queue only path is updated and src_path is left
     * as it was. The two updates are not wrapped in a transaction.
     */
    public void moveFile(File oldFile, File newFile) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            String oldPath = oldFile.getAbsolutePath();
            String newPath = newFile.getAbsolutePath();
            Log.d(TAG, "moveAsync: " + oldPath + " -> " + newPath);
            values.put("path", newPath);
            values.put("subdir", AppUtils.getParentPath(newFile));
            values.put("name", newFile.getName());
            db.update("files", values, "path = ?", new String[]{oldPath});

            values = new ContentValues();
            values.put("path", newPath);
            db.update("queue", values, "path = ?", new String[]{oldPath});
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only the files row goes away; queue rows and thumbnail timestamps for the same file are
     * kept. The method always returns true.
     */
    public boolean deleteFileFromDB(String path) {
        Log.d(TAG, "deleteFileFromDB: deleting " + path);

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("files", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return true;
    }




    /**
     * Replace the thumbnail timestamp stored for a Google Drive id.
     */
    public void saveThumbTimestamp(String id, long timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("gdrive_id", id);
        values.put("timestamp", timestamp);

        // Deleting before inserting keeps at most one thumbs row per id, so getThumbTimestamp
        // reads the latest value. Exceptions are not caught here.
        db.delete("thumbs", "gdrive_id = ?", new String[]{id});
        db.insert("thumbs", null, values);
    }



    /**
     * Reuses onUpgrade to drop and recreate all three tables, erasing every stored row.
     */
    public void resetDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        onUpgrade(db, 1, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: Creating the database...");
        try {
            // Exceptions are logged rather than rethrown, so a failed statement can leave later
            // tables uncreated without the caller knowing.
            db.execSQL(
                    "CREATE TABLE files (" +
                            "id INTEGER PRIMARY KEY," +
                            "gdrive_id TEXT," +
                            "path TEXT," +
                            "subdir TEXT," +
                            "name TEXT," +
                            "sync_local_timestamp INTEGER," +
                            "sync_cloud_timestamp INTEGER," +
                            "cloud_timestamp INTEGER)"
            );

            // The column order of queue is the contract popQueueEntry relies on when it reads
            // entries by index.
            db.execSQL(
                "CREATE TABLE queue (" +
                            "id INTEGER PRIMARY KEY," +
                            "gdrive_id TEXT," +
                            "path TEXT," +
                            "src_path TEXT," +
                            "local_modified INTEGER," +
                            "local_timestamp INTEGER," +
                            "cloud_timestamp INTEGER)"
            );

            // thumbs has one row per Drive id and is joined to files by gdrive_id in
            // getThumbTimestampByPath.
            db.execSQL(
                    "CREATE TABLE thumbs (" +
                            "id INTEGER PRIMARY KEY," +
                            "gdrive_id TEXT," +
                            "timestamp INTEGER)"
            );
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: Updating the database...");
        try {
            // The version numbers are ignored: every call drops all three tables and rebuilds them
            // empty through onCreate.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS queue");
            db.execSQL("DROP TABLE IF EXISTS thumbs");
            this.onCreate(db);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
