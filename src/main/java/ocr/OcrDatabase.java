/*
 * Keeps one row per file path in an SQLite fts4 virtual table. Each row holds the file name, the
 * path, the file's modification time when it was indexed, and its extracted text. A single
 * instance is shared through getInstance, and each query method takes the static lock, so database
 * work from different threads runs one call at a time. saveContent writes or replaces a row, and
 * getTimestamp lets callers decide whether a file needs indexing again. search looks up text and
 * names, while updatePath, deleteEntry and deleteMissingFiles keep rows in step with renamed or
 * removed files.
 */
package ocr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Database that stores search text extracted from files using OCR.
 * It uses the SQLite fts4 full-text index search feature.
 */
public class OcrDatabase extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and reused afterwards; null until the first call.
     */
    public static OcrDatabase instance;
    private static final String TABLE_NAME = "ocr";
    /**
     * Shared monitor that serializes every database access in this class; it is separate from the
     * class monitor held by getInstance.
     */
    public static final Object lock = new Object();

    /**
     * Singleton
     */
    public OcrDatabase(Context context) {
        // Opens or creates ocr.db in the app data folder at schema version 1; raising the version
        // makes onUpgrade run.
        super(context, AppUtils.getDataFolder(true) + File.separator + "ocr.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The content column is searched with MATCH and the filename column with LIKE.
        db.execSQL(String.format("CREATE VIRTUAL TABLE %s USING fts4 (%s TEXT,%s TEXT UNIQUE,%s INTEGER,%s TEXT)",
                TABLE_NAME, "filename", "path", "timestamp", "content"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating discards all indexed text, so afterwards getTimestamp reads 0
        // for every path and each file gets indexed again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Singleton
     * @return Singleton
     */
    public synchronized static OcrDatabase getInstance(Context context) {
        // The check and the construction both run under the class monitor, so two threads cannot
        // create two helpers.
        if (instance == null) {
            instance = new OcrDatabase(context);
        }
        return instance;
    }

    /**
     * Updates the db, replaces the saved content
     */
    public void saveContent(String path, String text) {
        File file = new File(path);
        // A missing file leaves the table unchanged, including any old row for that path.
        if (!file.exists()) return;
        String filename = AppUtils.getFileName(file);
        // Stored as the indexed time and returned later by getTimestamp, so a file saved when its
        // modification time was 1000 is not indexed again until that time exceeds 1000.
        long timestamp = file.lastModified();
        try {
            ContentValues content = new ContentValues();
            // A null text throws here; the exception is logged and nothing is saved.
            text = text.replace('\0', ' '); // Remove accidental null characters
            content.put("filename", filename);
            content.put("path", path);
            content.put("timestamp", timestamp);
            content.put("content", text);
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();
                // Looking up the path first and updating instead of inserting keeps one row per
                // path, and holding the lock stops another thread from inserting the same path
                // between the lookup and the insert.
                Cursor cursor = db.rawQuery(String.format("SELECT path FROM %s WHERE path = ?", TABLE_NAME), new String[]{path});
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    db.insert(TABLE_NAME, null, content);
                } else {
                    db.update(TABLE_NAME, content, "path = ?", new String[]{path});
                }
                cursor.close();
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Search the content of the db
     */
    public List search(String search) {
        // Holds File objects, with content matches first and name-only matches after; the list is
        // empty when nothing matches or both queries fail.
        List paths = new ArrayList();
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // The search string is parsed with FTS query syntax. A malformed query throws as the
                // cursor is stepped; it is logged, the cursor closed, and the names still searched.
                Cursor cursor = db.rawQuery(String.format("SELECT path FROM %s WHERE content MATCH ?", TABLE_NAME), new String[]{search});
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        File file = new File(cursor.getString(0));
                        paths.add(file);
                        cursor.moveToNext();
                    }
                } catch (Exception ex) { AppUtils.logException(ex); }
                cursor.close();
                // The search wrapped in percent signs matches anywhere in the file name, ignoring
                // ASCII case, and a percent sign or underscore in it acts as a wildcard; a search
                // of tax matches taxes.pdf.
                cursor = db.rawQuery(String.format("SELECT path FROM %s WHERE filename LIKE ?", TABLE_NAME), new String[]{"%"+search+"%"});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    File file = new File(cursor.getString(0));
                    // File equality compares paths, so a file found by both queries appears once.
                    if (paths.contains(file) == false)
                        paths.add(file);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception ex) { AppUtils.logException(ex); }
        }
        return paths;
    }

    /**
     * Delete from the database files that no more exist in device
     * @param parentDir Search only in parentDir directory
     */
    public void deleteMissingFiles(String parentDir) {
        // Paths are gathered in a read pass and deleted in a separate write pass, so no rows are
        // removed while the cursor is still walking them.
        ArrayList toDelete = new ArrayList();
        try {
            synchronized (lock) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor;
                if (parentDir != null && !parentDir.isEmpty()) {
                    // Set parentDir parameter to search only under in parentDir
                    cursor = db.rawQuery(String.format("SELECT path FROM %s WHERE path LIKE ?", TABLE_NAME), new String[]{parentDir + "%"});
                } else {
                    // Search in all directories
                    cursor = db.rawQuery(String.format("SELECT path FROM %s", TABLE_NAME), null);
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(0);
                    File file = new File(path);
                    if (file.exists() == false) {
                        toDelete.add(file);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
        try {
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();
                for (Object file : toDelete)
                    db.delete(TABLE_NAME, "path = ?", new String[]{((File)file).getAbsolutePath()});
                db.close();
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Get the update modification timestamp for a file
     */
    public long getTimestamp(String path) {
        // Stays 0 when the path has no row or the query fails, so callers comparing it with a
        // later modification time treat the file as not yet indexed.
        long timestamp = 0;
        try {
            synchronized (lock) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format("SELECT timestamp FROM %s WHERE path = ?", TABLE_NAME), new String[]{path});
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    timestamp = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
        return timestamp;
    }

    /**
     * Update file path when file is renamed
     */
    public void updatePath(File path, File newPath) {
        try {
            ContentValues content = new ContentValues();
            // Only path and filename change; the timestamp and text stay with the row, and nothing
            // changes when the old absolute path has no row.
            content.put("path", newPath.getAbsolutePath());
            content.put("filename", AppUtils.getFileName(newPath));
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();
                db.update(TABLE_NAME, content, "path = ?", new String[]{path.getAbsolutePath()});
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Delete entry from db for path
     */
    public void deleteEntry(String path) {
        try {
            synchronized (lock) {
                SQLiteDatabase db = getWritableDatabase();
                // Deleting a path with no row changes nothing.
                db.delete(TABLE_NAME, "path = ?", new String[]{path});
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
    }
}
