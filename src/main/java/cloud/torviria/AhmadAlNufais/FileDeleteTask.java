/*
 * Runs the deletions on AsyncTask's background thread, then passes one combined result to the
 * callback from onPostExecute on the main thread.
 */
package cloud.torviria.AhmadAlNufais;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and hands the result to a callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome of the delete.
     */
    public interface Callback {
        /**
         * @param result True when every given file is gone.
         */
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // Every path is tried even after a failure, and a single failed delete makes the whole
        // result false.
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is called without a null check, so the constructor needs a non-null one.
        callback.onResult(result);
    }
}
