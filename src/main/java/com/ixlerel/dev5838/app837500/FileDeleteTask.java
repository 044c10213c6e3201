/*
 * Runs as an AsyncTask: doInBackground deletes each path on a worker thread, and onPostExecute
 * hands the combined result to the callback on the main thread.
 */
package com.ixlerel.dev5838.app837500;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is still tried, but one false makes
            // the result false; no paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
