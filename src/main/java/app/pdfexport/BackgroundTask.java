/*
 * Runs a task's work on its own executor and hands start, progress, result and cancellation to the
 * main thread through mainHandler. runTask first waits for its turn in the static runningTasks
 * list, unless the task is on the cached pool. It then posts onPreExecute and spins until the main
 * thread has run it, calls doInBackground and posts the result. The ready, cancelled and done
 * flags are the only coordination between the worker and the main thread.
 */
package app.pdfexport;

import android.os.Handler;
import android.os.Looper;

import com.evvonix.scanwritr.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * doInBackground runs on the executor, while the other callbacks are posted to the main thread.
 * Tasks started with execute() run one at a time, in start order, across all instances.
 * executeOnCachedPool bypasses that queue. A cancelled task gets onCancelled instead of
 * onPostExecute.
 */
public
abstract class BackgroundTask<Params, Progress, Result>
{
    /**
     * Created on the first execute, unless executeOnCachedPool already set it. It is shut down
     * after the task runs, or by cancel.
     */
    public ExecutorService executor;
    public Handler mainHandler = new Handler( Looper.getMainLooper() );

    public boolean useCachedPool;
    public String taskId;
    /**
     * Volatile because the worker polls it while the main thread sets it in notifyPreExecute.
     */
    public volatile boolean ready = false;
    /**
     * Once this is set, deliverResult drops the result, even when cancel returned false because
     * the executor did not stop within three seconds.
     */
    public boolean cancelled = false;
    public boolean done = false;
    // ids of queued single-thread tasks, run one after another in order
    public static List runningTasks = new ArrayList<>();

    protected void onCancelled() {}
    protected void onPostExecute(Result result) {}
    protected void onPreExecute() {}
    protected void onProgressUpdate(Progress... values) {}

    /**
     * Shuts down the executor, interrupting the worker when mayInterruptIfRunning is true, and
     * waits up to 3 seconds. It returns true only if the executor ended in time, and only then is
     * onCancelled posted. A second call, or a call on a task that never started, returns false.
     */
    public final
    boolean cancel( boolean mayInterruptIfRunning )
    {
        if( !cancelled && executor != null
            && !( executor.isShutdown() && executor.isTerminated() ) )
        {
            cancelled = true;

            boolean isTerminated = false;
            if( mayInterruptIfRunning )
            { executor.shutdownNow(); }
            else
            { executor.shutdown(); }

            try
            {
                isTerminated = executor.awaitTermination( 3, TimeUnit.SECONDS );
                if( isTerminated )
                {
                    mainHandler.post( new Runnable() {
                        public void run() { notifyCancelled(); }
                    } );
                }
            }
            catch( Throwable t )
            { return false; }
            return isTerminated;
        }
        return false;
    }

    public final
    BackgroundTask<Params, Progress, Result> executeOnCachedPool( final Params... params )
    {
        // Each call makes a fresh cached pool. With useCachedPool set, execute gives the task no
        // id, so it skips the queue and removeFromRunning does nothing.
        executor = Executors.newCachedThreadPool();
        useCachedPool = true;
        execute( params );
        return this;
    }

    public final
    void execute( final Params... params )
    {
        if( executor == null )
        { executor = Executors.newSingleThreadExecutor(); }

        if( !useCachedPool )
        {
            // A random id marks this task's place at the tail of the shared list; runTask compares
            // against it to know when its turn has come.
            taskId = UUID.randomUUID().toString();
            synchronized( runningTasks )
            {
                runningTasks.add( taskId );
            }
        }

        // The executor is shut down once the task has run, so its thread ends with it.
        executor.execute( new Runnable() {
            public void run() { runTask( params ); executor.shutdown(); }
        });
    }

    public
    boolean isCancelled()
    { return cancelled; }

    public
    boolean isDone()
    { return done; }

    public final
    void runTask( final Params[] params )
    {
        // Polling every 10 ms until this id heads the list makes tasks start one at a time, in
        // order. An interrupt while waiting drops the task without calling any callback.
        if( !useCachedPool )
        {
            // wait until this task is first in the queue
            while( true )
            {
                synchronized( runningTasks )
                {
                    if( runningTasks.get( 0 ).equals( taskId ) )
                    { break; }
                }

                try
                { Thread.sleep( 10 ); }
                catch( Throwable t )
                {
                    removeFromRunning();
                    return;
                }
            }
        }

        // onPreExecute must finish on the main thread before doInBackground starts, so the worker
        // spins on ready, which notifyPreExecute sets after the callback.
        mainHandler.post( new Runnable() {
            public void run() { notifyPreExecute(); }
        });
        while( !ready )
        {
            try
            { Thread.sleep( 10 ); }
            catch( Throwable t )
            {
                removeFromRunning();
                return;
            }
        }

        // The id is removed whether doInBackground returns or throws, which lets the next queued
        // task start. On a throw nothing is posted, so neither onPostExecute nor onCancelled runs.
        try
        {
            runInBackground( params );
            removeFromRunning();
        }
        catch( Throwable t )
        {
            AppUtils.logException( t );
            removeFromRunning();
        }
    }

    public final
    void notifyPreExecute()
    {
        onPreExecute();
        ready = true;
    }

    public final
    void removeFromRunning()
    {
        if( taskId == null )
        { return; }
        synchronized( runningTasks )
        { runningTasks.remove( taskId ); }
    }

    public final
    void runInBackground( final Params... params )
    {
        final Result result = doInBackground( params );
        mainHandler.post( new Runnable() {
            public void run() { deliverResult( result ); }
        } );
    }

    public final
    void notifyCancelled()
    { onCancelled(); }

    public final
    void deliverResult( final Result result )
    {
        // The check runs on the main thread at delivery time, so a cancel after doInBackground has
        // finished still suppresses onPostExecute.
        if( cancelled )
        { return; }
        onPostExecute( result );
        done = true;
    }

    /**
     * Callable from doInBackground; the values reach onProgressUpdate later on the main thread, in
     * posting order.
     */
    public final
    void publishProgress(final Progress... values)
    {
        mainHandler.post( new Runnable() {
            public void run() { deliverProgress( values ); }
        } );
    }

    public final
    void deliverProgress( final Progress[] values )
    {
        onProgressUpdate( values );
    }

    protected abstract
    Result doInBackground( final Params... params );
}
