/*
 * Holds the shared static state of a fax job: the attached activity, a cancel flag, an idle flag,
 * the current page index and a page selection string that starts as "0". notifyPageIndex stores
 * the page and shows it on the activity when one is attached. attachActivity replays the stored
 * index, so a newly attached activity shows the current page. reset clears the cancel flag, marks
 * the state idle and returns to page 0, leaving pageSelection and the activity as they are.
 */
package app.pdfexport;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentFaxItActivity;

public abstract class DocumentFaxState {

    public static Object lock = new Object();
    public static volatile boolean cancelled;
    public static int pageIndex;
    public static boolean idle = true;
    public static DocumentFaxItActivity activity;
    public static String pageSelection="0";

    public static String getPageSelection(){
        return pageSelection;
    }

    public static void setPageSelection(String newValue){
        pageSelection=newValue;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void attachActivity(DocumentFaxItActivity newActivity) {
        try {
            synchronized (lock) {
                activity = newActivity;
                idle = false;
                // Runs with lock already held; notifyPageIndex takes it again, which the reentrant
                // monitor allows.
                notifyPageIndex(pageIndex);
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static void detachActivity() {
        try {
            synchronized (lock) {
                activity = null;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static boolean isIdle() {
        return idle;
    }

    public static void cancel() {
        cancelled = true;
    }

    public static void notifyPageIndex(int pageIndex) {
        try {
            synchronized (lock) {
                DocumentFaxState.pageIndex = pageIndex;
                if(activity!=null) {
                    activity.showPage(pageIndex);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static void reset() {
        try {
            synchronized (lock) {
                cancelled = false;
                idle = true;
                pageIndex = 0;
            }
        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }
}
