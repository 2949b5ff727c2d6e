/*
 * Wraps one File.delete in an AsyncTask: the path goes in through execute, and the boolean comes
 * back to the optional callback on the main thread.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background, and reports on the main thread
 * whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is also false when no file exists there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
