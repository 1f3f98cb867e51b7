/*
 * AsyncTask that deletes each given path on a background thread and then reports one combined
 * result through DeleteCallback on the main thread.
 */
package com.garvalix.anak12345;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells its callback whether all of them are
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already absent counts as deleted. One failure makes the result false,
            // but the remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; a null callback would throw here.
        callback.onComplete(deleted);
    }
}
