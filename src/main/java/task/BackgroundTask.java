package task;

/**
 * Work run by TaskExecutor: doInBackground on its worker thread, then onPostExecute with the result
 * on the main thread.
 */
public abstract class BackgroundTask {
    /**
     * Runs on the worker thread; whatever it returns is passed unchanged to onPostExecute.
     */
    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);
}
