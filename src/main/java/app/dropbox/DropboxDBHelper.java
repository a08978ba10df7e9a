/*
 * Keeps the Dropbox sync state in a SQLite database of three tables: files maps each local path to
 * its Dropbox id, folder, name, the timestamps seen at the last sync, the last known cloud
 * timestamp and the revision; queue holds pending cloud work; thumbs holds thumbnail timestamps
 * keyed by Dropbox id. Sync code records synced files with addFile and the update methods, adds
 * work with queueForCloudUpdate or queueMove, and drains it with takeNextQueueEntry while
 * isQueueEmpty is false. Rows are found by exact string match on the path, so every caller must
 * pass paths in the same absolute form. Most methods catch and log their own exceptions, and the
 * lookups return 0 or null when no row matches.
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

@SuppressWarnings("WeakerAccess")
public class DropboxDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DropboxDBHelper";

	public DropboxDBHelper(Context context) {
		// The database file lives in the app data folder at schema version 1; raising that number
		// makes SQLiteOpenHelper call onUpgrade, which erases all stored sync state.
		super(context, AppUtils.getDataFolder(true) + File.separator + "dropbox.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate: Creating the database...");
		// path has no unique constraint, so adding the same path twice gives two rows; every
		// single-value lookup below reads only the first row its cursor returns.
		db.execSQL("CREATE TABLE files (" +
				"id INTEGER PRIMARY KEY," +
				"dropbox_id TEXT," +
				"path TEXT," +
				"subdir TEXT," +
				"name TEXT," +
				"sync_local_timestamp INTEGER," +
				"sync_cloud_timestamp INTEGER," +
				"cloud_timestamp INTEGER," +
				"revision STRING)");
		// The column order matters: takeNextQueueEntry reads this table by column index, 0 for id
		// through 6 for cloud_timestamp, so adding or reordering columns here must be mirrored
		// there.
		db.execSQL("CREATE TABLE queue (" +
				"id INTEGER PRIMARY KEY," +
				"dropbox_id TEXT," +
				"path TEXT," +
				"src_path TEXT," +
				"local_modified INTEGER," +
				"local_timestamp INTEGER," +
				"cloud_timestamp INTEGER)");
		// Despite its name, the path column holds a Dropbox id (see saveThumbTimestamp), and
		// getThumbTimestampForFile joins it to files.dropbox_id.
		db.execSQL("CREATE TABLE thumbs (" +
				"id INTEGER PRIMARY KEY," +
				"path TEXT," +
				"timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade: Updating the database...");
		// No data is migrated: every table is dropped and rebuilt empty by onCreate.
		db.execSQL("DROP TABLE IF EXISTS files");
		db.execSQL("DROP TABLE IF EXISTS queue");
		db.execSQL("DROP TABLE IF EXISTS thumbs");
		onCreate(db);
	}

	@SuppressWarnings("UnusedReturnValue")
	public boolean addFile(String localPath, String dropboxId, String subdir, String name, long lastEdit, long cloudEdit, String revision) {
		// Add new file to database
		Log.d(TAG, "addFile: adding " + localPath);
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues row = new ContentValues();
			// cloudEdit fills both sync_cloud_timestamp and cloud_timestamp, so a newly added file
			// starts with matching last-sync and last-known cloud times, the same state
			// updateSyncTimestamps leaves behind.
			row.put("path", localPath);
			row.put("dropbox_id", dropboxId);
			row.put("subdir", subdir);
			row.put("name", name);
			row.put("sync_local_timestamp", lastEdit);
			row.put("sync_cloud_timestamp", cloudEdit);
			row.put("cloud_timestamp", cloudEdit);
			row.put("revision", revision);
			db.insert("files", null, row);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and that
		// result is ignored, so true comes back even when no row was written.
		return true;
	}

	public boolean deleteFile(String localPath) {
		Log.d(TAG, "deleteFileAsync: deleting " + localPath);
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Removing the queue rows as well keeps a deleted file from being processed later; its
			// thumbs row, keyed by Dropbox id, stays.
			db.delete("files", "path = ?", new String[]{localPath});
			db.delete("queue", "path = ?", new String[]{localPath});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return true;
	}

	public void queueMove(File srcFile, File destFile) {
		// Opening the database sits outside the try, so a failure to open propagates to the
		// caller, unlike in most other methods.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("path", destFile.getAbsolutePath());
		row.put("src_path", srcFile.getAbsolutePath());
		// A plain insert with no lookup, so repeated moves can leave several queue rows;
		// dropbox_id, local_modified and the timestamps stay null.
		try {
			// Insert data
			db.insertOrThrow("queue", null, row);
		} catch (Exception e) {
			// Log error
			Log.e(TAG, "addToUpdateQueue: ", e);
		}
	}

	public void moveFile(File fromFile, File toFile) {
		// Update the database for a moved file
		try {
			SQLiteDatabase db = getWritableDatabase();
			String oldPath = fromFile.getAbsolutePath();
			String newPath = toFile.getAbsolutePath();
			Log.d(TAG, "move: " + oldPath + " -> " + newPath);
			ContentValues data;
			// Update the file table
			data = new ContentValues();
			data.put("path", newPath);
			// subdir and name are recomputed from the destination so that getDropboxIdsInSubdir
			// finds the file in its new folder.
			data.put("subdir", AppUtils.getParentPath(toFile));
			data.put("name", toFile.getName());
			db.update("files", data, "path = ?", new String[]{oldPath});
			// Update the queue
			data = new ContentValues();
			data.put("path", newPath);
			// Only path changes in the queue; src_path in existing rows keeps its old value.
			db.update("queue", data, "path = ?", new String[]{oldPath});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public boolean updateCloudTimestamp(String localPath, long timestamp, String revision) {
		// Update the last known cloud timestamp and revision of the file
		Log.d(TAG, "updateCloudTimestamp: updating cloudtimestamp for " + localPath);
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues data = new ContentValues();
			data.put("cloud_timestamp", timestamp);
			data.put("revision", revision);
			// Only cloud_timestamp and revision change, leaving both sync_* columns as they were,
			// so after this call cloud_timestamp can differ from sync_cloud_timestamp.
			db.update("files", data, "path = ?", new String[]{localPath});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return true;
	}

	public boolean updateSyncTimestamps(String localPath, long localTimestamp, long cloudTimestamp, String revision) {
		// Update the sync timestamps, the cloud timestamp and the revision of the file
		Log.d(TAG, "updateSyncTimestamps: updating timestamps for " + localPath);
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues data = new ContentValues();
			data.put("sync_local_timestamp", localTimestamp);
			data.put("sync_cloud_timestamp", cloudTimestamp);
			data.put("cloud_timestamp", cloudTimestamp);
			data.put("revision", revision);
			// Every row whose path matches is updated; a path with no files row is left unchanged
			// without any error.
			db.update("files", data, "path = ?", new String[]{localPath});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return true;
	}

	public void queueForCloudUpdate(String localPath, boolean localChange) {
		// localChange marks the queue entry of a known file as locally modified
		String dropboxId = getDropboxId(localPath);
		if (dropboxId == null) {
			Log.d(TAG, "addToUpdateQueue: adding new file to cloud update queue");
			try {
				ContentValues row = new ContentValues();
				row.put("path", localPath);
				// For a path already queued, this update writes only path, so the fields of the
				// existing entry are kept.
				updateQueueEntry(localPath, row);
			} catch (Exception e) {
				// Log error
				Log.e(TAG, "addToUpdateQueue: ", e);
			}
		} else {
			Log.d(TAG, "addToUpdateQueue: adding old file to update queue");
			// File.lastModified returns 0 when the file does not exist, so a missing file is
			// queued with local_timestamp 0.
			long lastEdit = new File(localPath).lastModified();
			long cloudEdit = getCloudTimestamp(localPath);
			try {
				ContentValues row = new ContentValues();
				row.put("path", localPath);
				row.put("dropbox_id", dropboxId);
				row.put("local_timestamp", lastEdit);
				row.put("cloud_timestamp", cloudEdit);
				// When localChange is false the flag is simply omitted, so an existing entry
				// already marked 1 stays marked after updateQueueEntry updates it.
				if (localChange) {
					row.put("local_modified", 1);
				}
				updateQueueEntry(localPath, row);
			} catch (Exception e) {
				// Log error
				Log.e(TAG, "addToUpdateQueue: ", e);
			}
		}
	}

	/**
	 * Inserts or updates the queue entry for a path: a SELECT decides whether a row exists, then
	 * the row is inserted or every row with that path is updated. The check and the write are
	 * separate statements with no transaction, so two concurrent callers can both insert.
	 */
	public final void updateQueueEntry(String path, ContentValues row) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			String selectQuery = "SELECT id FROM queue WHERE path = ?";
			Cursor result = db.rawQuery(selectQuery, new String[]{path});
			result.moveToFirst();
			// isAfterLast right after moveToFirst is true only when the cursor has no rows.
			if (result.isAfterLast()) {
				result.close();
				// Insert data
				try {
					db.insertOrThrow("queue", null, row);
				} catch (Exception e) {
					// Log error
					Log.e(TAG, "updateQueueEntry: ", e);
				}
			} else {
				result.close();
				// Update data
				try {
					db.update("queue", row, "path = ?", new String[]{path});
				} catch (Exception e) {
					// Log error
					Log.e(TAG, "updateQueueEntry: ", e);
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public ContentValues takeNextQueueEntry() {
		// Fetch the first queue entry and remove it from the queue
		SQLiteDatabase db = getWritableDatabase();
		// LIMIT 1 with no ORDER BY lets SQLite pick the row, so callers must not rely on queue
		// entries coming back in insertion order.
		String selectQuery = "SELECT * FROM queue LIMIT 1";
		String entryId = null;
		ContentValues data = null;
		try {
			Cursor result = db.rawQuery(selectQuery, null);
			result.moveToFirst();
			if (!result.isAfterLast()) {
				data = new ContentValues();
				// id is read as a string only so it can be passed as the bind argument of the
				// DELETE below.
				entryId = result.getString(0);
				data.put("dropbox_id", result.getString(1));
				data.put("path", result.getString(2));
				data.put("src_path", result.getString(3));
				data.put("local_modified", result.getInt(4));
				data.put("local_timestamp", result.getLong(5));
				data.put("cloud_timestamp", result.getLong(6));
			}
			result.close();
			// The entry is removed only when a row was read; an empty queue returns null without
			// deleting anything.
			if (entryId != null) {
				db.execSQL("DELETE FROM queue WHERE id = ?", new String[]{entryId});
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			// On any failure null is returned, just as for an empty queue, so callers cannot tell
			// the two apart.
			return null;
		}
		return data;
	}

	public boolean isQueueEmpty() {
		String selectQuery = "SELECT id FROM queue LIMIT 1";
		// Starting at true means a query failure reports the queue as empty, which would end a
		// drain loop.
		boolean empty = true;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{});
			if (result.getCount() > 0) {
				empty = false;
			}

			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return empty;
	}

	public boolean isInQueue(String path) {
		Log.d(TAG, "isInQueue: " + path);
		String selectQuery = "SELECT id FROM queue WHERE path = ?";
		boolean inQueue = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{path});
			if (result.getCount() > 0) {
				Log.d(TAG, "isInQueue: YES");
				inQueue = true;
			} else {
				Log.d(TAG, "isInQueue: NO");
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return inQueue;
	}

	public boolean isInCloud(String path) {
		Log.d(TAG, "Dropbox:isInCloud: " + path);
		// This only checks that a files row exists for the path; the row's dropbox_id may still be
		// null.
		String selectQuery = "SELECT id FROM files WHERE path = ?";
		boolean inCloud = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{path});
			if (result.getCount() > 0) {
				inCloud = true;
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return inCloud;
	}

	public void recreateDatabase() {
		// Reuses onUpgrade to drop and recreate every table, so all sync records, queue entries
		// and thumbnail times are lost.
		this.onUpgrade(this.getWritableDatabase(), 1, 1);
	}

	public void removeFromQueue(String path) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("queue", "path = ?", new String[]{path});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public long getLocalSyncTimestamp(String localPath) {
		// Return the local timestamp stored at the last sync
		Log.d(TAG, "getLocalSyncTimestamp: fetching localSyncTime for " + localPath);
		String selectQuery = "SELECT sync_local_timestamp FROM files WHERE path = ?";
		// 0 is returned when no files row exists or the query fails; the other timestamp getters
		// below use the same fallback.
		long syncTime = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				syncTime = result.getLong(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return syncTime;
	}

	public long getCloudSyncTimestamp(String localPath) {
		// Return the cloud timestamp stored at the last sync
		Log.d(TAG, "getCloudSyncTimestamp: fetching cloudSyncTime for " + localPath);
		String selectQuery = "SELECT sync_cloud_timestamp FROM files WHERE path = ?";
		long syncTime = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				syncTime = result.getLong(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return syncTime;
	}

	public long getCloudTimestamp(String localPath) {
		// Return the last known timestamp for the local path in the cloud
		Log.d(TAG, "getCloudTimestamp: fetching cloud timestamp for " + localPath);
		String selectQuery = "SELECT cloud_timestamp FROM files WHERE path = ?";
		long cloudTime = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				cloudTime = result.getLong(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return cloudTime;
	}

	public String getRevision(String localPath) {
		String selectQuery = "select revision from files where path = ?";
		// null here means no files row or a failed query.
		String revision = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				revision = result.getString(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return revision;
	}

	public void saveThumbTimestamp(String dropboxId, long timestamp) {
		// Save the timestamp for the thumbnail
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues row = new ContentValues();
			row.put("path", dropboxId);
			row.put("timestamp", timestamp);
			// Deleting before inserting keeps at most one thumbs row per Dropbox id; the two
			// statements are not wrapped in a transaction, so a failed insert leaves no row.
			db.delete("thumbs", "path = ?", new String[]{dropboxId});
			db.insert("thumbs", null, row);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public long getThumbTimestamp(String dropboxId) {
		// Last thumb timestamp
		String selectQuery = "select timestamp from thumbs where path = ?";
		long timestamp = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{dropboxId});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				timestamp = result.getLong(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return timestamp;
	}

	public String getDropboxId(String localPath) {
		// Use local path to get Dropbox id
		String selectQuery = "SELECT dropbox_id FROM files WHERE path = ?";
		String dropboxId = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				dropboxId = result.getString(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return dropboxId;
	}

	public long getThumbTimestampForFile(String localPath) {
		// Last thumb timestamp by localPath
		String selectQuery = "SELECT thumbs.timestamp FROM files INNER JOIN thumbs ON files.dropbox_id = thumbs.path WHERE files.path = ?";
		long timestamp = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{localPath});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				timestamp = result.getLong(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return timestamp;
	}

	public String getDropboxIdPath(String dropboxId) {
		// Use Dropbox id to get local path
		String selectQuery = "SELECT path FROM files WHERE dropbox_id = ?";
		String path = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{dropboxId});
			result.moveToFirst();
			if (!result.isAfterLast()) {
				path = result.getString(0);
			}
			result.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return path;
	}

	// Dropbox ids of all files in the given subdirectory; recreates the database on SQLite errors
	public ArrayList getDropboxIdsInSubdir(String subdir) {
		ArrayList<String> ret = new ArrayList<>();
		String selectQuery = "SELECT dropbox_id FROM files WHERE subdir = ?";
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor result = db.rawQuery(selectQuery, new String[]{subdir});
			result.moveToFirst();
			while (!result.isAfterLast()) {
				ret.add(result.getString(0));
				result.moveToNext();
			}
			result.close();
		} catch (SQLiteException e) {
			AppUtils.logException(e);
			this.recreateDatabase();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return ret;
	}
}
