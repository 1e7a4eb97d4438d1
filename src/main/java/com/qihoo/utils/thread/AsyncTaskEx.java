package com.qihoo.utils.thread;

import java.util.concurrent.Executor;

/**
 * A background task: doInBackground runs on the executor it is given, onPostExecute then on the UI thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /** Runs the task on the executor; the task executor of the app calls this. */
    @SafeVarargs
    public final void executeOn(Executor executor, final Params... params) {
        executor.execute(() -> {
            final Result result = doInBackground(params);
            ThreadUtils.postRunnable(() -> onPostExecute(result));
        });
    }
}
