/*
 * Runs in the background and moves every entry of the old folder into the documents folder, except
 * the old-format pages, which stay where they are. It then hands the result code to the listener
 * on the main thread through onPostExecute. If any single rename fails, the whole run is marked
 * FAILED, but the loop still tries all the remaining entries.
 */
package startup;

import android.content.Context;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;

import app.pdfexport.BackgroundTask;

/**
 * The first step of the main screen's start: the library moves out of the public folder it had
 * before 2021 (AppUtils.getOldTwfFolder) into the app's documents folder. The pages of the old
 * format there (index.twd, .twf files, .twfolder folders) stay for the screen's conversion of old
 * files. The listener gets MOVED, FAILED (something stayed behind; tried again at the next start)
 * or NOTHING_TO_MOVE.
 */
public class InitTask extends BackgroundTask<Void, Void, Integer> {

    public interface Listener {
        void onInitResult(int result);
    }

    public static final int MOVED = 0;
    public static final int FAILED = 1;
    public static final int NOTHING_TO_MOVE = 2;

    public final Listener listener;
    public final Context context;

    public InitTask(Listener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public Integer doInBackground(Void... params) {
        File library = new File(AppUtils.getDocumentsDir());
        library.mkdirs();
        File[] files = AppUtils.getOldTwfFolder().listFiles();
        // listFiles returns null when the old folder is missing or can't be listed, so an absent
        // folder counts as nothing to move.
        if (files == null) {
            return NOTHING_TO_MOVE;
        }
        // An old folder that exists but is empty also ends as MOVED, not NOTHING_TO_MOVE.
        int result = MOVED;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.equals("index.twd") || AppUtils.isTwfFile(file) || name.endsWith(".twfolder")) {
                continue;
            }
            // renameTo reports failure by returning false rather than throwing; when it does, that
            // entry stays in the old folder for the next start.
            if (!file.renameTo(new File(AppUtils.getUniqueSibling(new File(library, file.getName()))))) {
                result = FAILED;
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Integer result) {
        listener.onInitResult(result);
    }
}
