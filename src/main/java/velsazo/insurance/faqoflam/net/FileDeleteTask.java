/*
 * Deletes one file on a background thread and hands the result to a callback on the main thread.
 */
package velsazo.insurance.faqoflam.net;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean successful);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file did not exist or could
        // not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleted(successful);
    }
}
