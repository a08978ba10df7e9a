/*
 * Checks that BackgroundTask runs doInBackground away from the main looper and hands progress, the
 * result and cancellation to callbacks on the main looper. Each callback appends its name and
 * thread to the shared calls list, which is synchronized because the worker thread and the main
 * thread both write to it. Robolectric runs posted callbacks only when the test idles the main
 * looper, so idleUntil keeps idling it until the test's latch opens.
 */
package app.pdfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Filled by the worker thread and by the main looper, then compared whole, so the order of
     * entries is part of every assertion.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    String onMain(String call) {
        // Tags a call with the thread it ran on; for example, "work" recorded from the worker
        // thread becomes "work elsewhere".
        return call + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere");
    }

    /** Runs the main looper until done holds or five seconds pass. */
    void idleUntil(CountDownLatch done) throws InterruptedException {
        // 500 rounds with a 10 ms sleep make the five second limit. The loop ends quietly when
        // time runs out, so a hang shows up as a mismatched list in the assertion that follows.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void resultAndProgressReachTheCallbacksOnTheMainThread() throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        new BackgroundTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                calls.add(onMain("work"));
                publishProgress(1);
                publishProgress(2);
                return params[0] + " scanned";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                calls.add(onMain("progress " + values[0]));
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add(onMain(result));
                delivered.countDown();
            }
        }.execute("page");
        idleUntil(delivered);

        // Progress is posted before the result, so both updates run on the main looper ahead of
        // onPostExecute; only the work itself runs elsewhere.
        assertEquals(Arrays.asList("work elsewhere", "progress 1 on main", "progress 2 on main", "page scanned on main"), calls);
    }

    @Test
    public void aCancelledTaskReachesOnCancelledAndNotOnPostExecute() throws Exception {
        final CountDownLatch working = new CountDownLatch(1);
        BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                working.countDown();
                try {
                    // The long sleep keeps the task running until cancel(true) interrupts it. The
                    // working latch ensures the sleep has begun before the test cancels.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    calls.add("interrupted");
                }
                return "finished";
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add(result);
            }

            @Override
            protected void onCancelled() {
                calls.add(onMain("cancelled"));
            }
        };
        task.execute();
        idleUntil(working);

        // cancel returns true because the task is still running. The interrupt ends the sleep and
        // adds "interrupted"; "finished" is still returned, but onPostExecute is never reached.
        assertTrue(task.cancel(true));
        // The cancellation callback is posted, so one idle of the main looper is needed before
        // calls holds "cancelled on main".
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("interrupted", "cancelled on main"), calls);
        assertTrue(task.isCancelled());
        assertFalse(task.isDone());
    }
}
