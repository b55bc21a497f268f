/*
 * Built on AsyncTask: doInBackground deletes each path on a worker thread, and onPostExecute hands
 * the combined result to the listener.
 */
package com.mivorio.dev130378.app146353;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure, so one failed path makes
            // the result false while every other path is still tried. With no paths the result
            // stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleted(result);
    }
}
