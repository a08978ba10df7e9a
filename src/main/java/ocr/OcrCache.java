package ocr;

import android.content.Context;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;

import document.FileTextExtractor;

/**
 * Some helpers to manage an instance of OcrDatabase
 */
public abstract class OcrCache {
    /**
     * Store the text of the given file in the database when the file changed since it was last stored
     */
    public static void indexIfModified(Context context, String path) {
        try {
            File file = new File(path);
            if (file.exists() == false) return;
            OcrDatabase database = OcrDatabase.getInstance(context);
            // This is 0 for paths never stored, so new files are always indexed.
            long timestamp = database.getTimestamp(path);
            // The file is re-extracted only when it changed after the stored time. An equal time
            // skips the work.
            if (timestamp < file.lastModified()) {
                String text;
                if (!file.isDirectory()) {
                    FileTextExtractor task = new FileTextExtractor(file);
                    text = task.extractText();
                } else {
                    // Directories get an empty text, so they are still found by name.
                    text = "";
                }
                database.saveContent(path, text);
            }
        } catch (Exception ex) { AppUtils.logException(ex); }
    }
    
    /**
     * Remove a file from the database
     */
    public static void remove(Context context, String file) {
        try {
            OcrDatabase database = OcrDatabase.getInstance(context);
            database.deleteEntry(file);
        } catch (Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Update a file path in the database
     */
    public static void rename(Context context, String oldPath, String newPath) {
        // Both overloads end in OcrDatabase.updatePath.
        rename(context, new File(oldPath), new File(newPath));
    }

    /**
     * Update a file path in the database
     */
    public static void rename(Context context, File oldPath, File newPath) {
        try {
            OcrDatabase database = OcrDatabase.getInstance(context);
            // Failures are only logged. The caller is not told.
            database.updatePath(oldPath, newPath);
        } catch (Exception ex) { AppUtils.logException(ex); }
    }
}
