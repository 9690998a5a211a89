/*
 * Holds one process-wide executor with a single worker thread: execute() queues a task there, runs
 * doInBackground, then posts onPostExecute with that result to the main looper, so results arrive
 * on the main thread in submission order.
 */
package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs BackgroundTasks one at a time, in submission order, on a single worker thread.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    /**
     * One thread, so a slow task holds back every task queued after it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(final BackgroundTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = task.doInBackground();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                });
            }
        });
    }
}
