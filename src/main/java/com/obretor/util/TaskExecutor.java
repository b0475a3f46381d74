/*
 * Runs an AsyncTask on the shared thread pool instead of the default serial executor, so tasks can
 * overlap. No parameters are passed to doInBackground.
 */
package com.obretor.util;

import android.os.AsyncTask;

public final class TaskExecutor {
    private TaskExecutor() {
    }

    public static void execute(AsyncTask<Object, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
