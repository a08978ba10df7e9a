/*
 * Keeps the OCR text index in step with files on storage by running index jobs off the main
 * thread. The static start helpers put an action string and a path into an Intent and pass it to
 * startService. The IntentService base queues these intents and hands them one at a time to
 * onHandleIntent, which dispatches on the action to a worker method. Single-file work goes to
 * OcrCache, while directory walks and cleanup also write to the OcrDatabase singleton.
 */
package com.evvonix.scanwritr.ocr;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;

import ocr.OcrCache;
import ocr.OcrDatabase;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class OcrIndexService extends IntentService {
    /**
     * Every action carries its argument in PARAM_FILENAME; a rename also carries the new path in
     * PARAM_NEW_FILENAME. onHandleIntent matches on these exact strings, and an intent with any
     * other action is ignored.
     */
    public static final String ACTION_UPDATE_FILE = "com.evvonix.scanwritr.ocr.action.UPDATE_FILE";
    public static final String ACTION_REMOVE_FILE = "com.evvonix.scanwritr.ocr.action.REMOVE_FILE";
    public static final String ACTION_RENAME_FILE = "com.evvonix.scanwritr.ocr.action.RENAME_FILE";
    public static final String ACTION_INDEX_DIR = "com.evvonix.scanwritr.ocr.action.INDEX_DIR";
    public static final String ACTION_CLEANUP = "com.evvonix.scanwritr.ocr.action.CLEANUP";

    public static final String PARAM_FILENAME = "com.evvonix.scanwritr.ocr.extra.PARAM_FILENAME";
    public static final String PARAM_NEW_FILENAME = "com.evvonix.scanwritr.ocr.extra.PARAM_NEW_FILENAME";

    public OcrIndexService() {
        super("OcrIndexService");
    }

    /**
     * Starts this service to update the index for the given file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startUpdateFile(Context context, String file) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_UPDATE_FILE);
        intent.putExtra(PARAM_FILENAME, file);
        context.startService(intent);
    }

    public static void startRemoveFile(Context context, String file) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_REMOVE_FILE);
        intent.putExtra(PARAM_FILENAME, file);
        context.startService(intent);
    }

    public static void startIndexDir(Context context, String dir) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_INDEX_DIR);
        intent.putExtra(PARAM_FILENAME, dir);
        context.startService(intent);
    }

    public static void startCleanup(Context context, String dir) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_CLEANUP);
        intent.putExtra(PARAM_FILENAME, dir);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, so it is checked before the action is read.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_FILE.equals(action)) {
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                updateFile(filename);

            } else if (ACTION_REMOVE_FILE.equals(action)) {
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                removeFile(filename);

            } else if (ACTION_RENAME_FILE.equals(action)) {
                // Both extras come from the same intent, and getStringExtra gives null for an
                // absent key, so a missing new name reaches renameFile as null.
                final String from = intent.getStringExtra(PARAM_FILENAME);
                final String to = intent.getStringExtra(PARAM_NEW_FILENAME);
                renameFile(from, to);

            } else if (ACTION_INDEX_DIR.equals(action)) {
                final String dir = intent.getStringExtra(PARAM_FILENAME);
                indexDirectory(new File(dir));

            } else if (ACTION_CLEANUP.equals(action)) {
                final String dir = intent.getStringExtra(PARAM_FILENAME);
                cleanupIndex(dir);
            }
        }
    }

    public final void cleanupIndex(String dir) {
        try {
            OcrDatabase ocrDatabase = OcrDatabase.getInstance(getApplicationContext());
            // A null dir and an empty dir both reach deleteMissingFiles as null, so callers may
            // pass either.
            if (dir != null && !dir.isEmpty()) {
                ocrDatabase.deleteMissingFiles(dir);
            } else {
                ocrDatabase.deleteMissingFiles(null);
            }

        } catch (Exception x) {
            AppUtils.logException(x);
        }
    }


    public final void indexDirectory(File dir) {
        try {
            if (dir.exists() && dir.isDirectory()) {

                // Entries are visited in whatever order listFiles returns, which is not sorted.
                for (File file : AppUtils.safeFiles(dir.listFiles())) {
                    // Names starting with .swrd-dir. are skipped before any other test, so they
                    // are neither indexed nor descended into.
                    if (file.getName().startsWith(".swrd-dir.")) {
                        continue;
                    }

                    // isIndexableFile is tested before isDirectory, so an entry it accepts is
                    // updated and not walked.
                    if (AppUtils.isIndexableFile(file)) {
                        updateFile(file.getAbsolutePath());
                    } else if (file.isDirectory()) {
                        // A hidden directory gets no row of its own but is still recursed into, so
                        // indexable files under it are indexed.
                        if (!file.getName().startsWith(".")) {
                            // record the directory itself with empty content
                            OcrDatabase.getInstance(getApplicationContext())
                                    .saveContent(file.getAbsolutePath(), "");
                        }
                        // Each recursive call has its own try block, so an error inside a
                        // subdirectory is logged there and this loop moves on to the next entry.
                        // An exception from updateFile at this level ends this directory's loop
                        // instead.
                        indexDirectory(file);  // recurse
                    }
                }
            }
        } catch (Exception x) {
            AppUtils.logException(x);
        }
    }

    public final void removeFile(String filename) {
        OcrCache.remove(getApplicationContext(), filename);
    }

    public final void renameFile(String from, String to) {
        OcrCache.rename(getApplicationContext(), from, to);
    }

    /**
     * indexDirectory calls this for each indexable file, passing the absolute path unchanged to
     * indexIfModified.
     */
    public final void updateFile(String filename) {
        OcrCache.indexIfModified(getApplicationContext(), filename);
    }


}
