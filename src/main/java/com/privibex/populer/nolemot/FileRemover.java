package com.privibex.populer.nolemot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file is gone.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {

    public interface RemoveCallback {
        void onCheckResult(boolean success);
    }

    private final RemoveCallback callback;

    public FileRemover(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onCheckResult(success);
    }
}
