/*
 * Deletes each given path with File.delete on the AsyncTask worker thread, then hands one combined
 * flag to the DeleteCallback from onPostExecute on the main thread. The flag is true only when at
 * least one path was given and no path was null, empty or still present after the delete attempt.
 */
package com.melmeza.noriel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * Called on the main thread; true when every given path is gone.
         */
        void onComplete(boolean isOk);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A null or zero-length array starts as failure, so an execute() with no paths reports
        // false.
        boolean ok = (paths != null) && (paths.length > 0);
        if (paths != null) {
            for (String path : paths) {
                // A bad entry fails the whole batch, but the loop goes on so the remaining paths
                // are still deleted.
                if ((path == null) || (path.length() == 0)) {
                    ok = false;
                    continue;
                }
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if (!file.delete() && file.exists()) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // A null result, which doInBackground never returns, would also count as failure.
            callback.onComplete((result != null) && result);
        }
    }
}
