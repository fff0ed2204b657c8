package com.belretro.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask-shaped task whose runs do not queue behind each other: doInBackground runs on a shared
 * pool of worker threads, and onPostExecute gets the result on the UI thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
    private static final int POOL_SIZE = 5;

    /**
     * Five threads shared by every task; a sixth run at once waits for a free thread. Daemon
     * threads do not keep the JVM alive on their own.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        private int count = 0;

        // Synchronized because the pool may create threads from several calling threads at once;
        // count names them #1, #2 and so on.
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncTaskEx #" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        // Built here on the main looper, so onPostExecute runs on the UI thread whichever thread
        // called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
