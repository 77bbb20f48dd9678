/*
 * Runs the deletes in doInBackground on an AsyncTask worker thread, then hands the combined result
 * to the callback on the main thread in onPostExecute.
 */
package com.lanvotix.alfiyahmp3full;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths it is executed with, off the main thread. The callback gets true
 * only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean successful);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // The loop goes on after a failure so every path is tried; a missing file also counts
            // as failed, and with no paths the result is true.
            if (!new File(path).delete()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleted(successful);
    }
}
