package com.cyrevik.saad_ghamidi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the UI thread, then tells its callback on the UI thread whether all are gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onDeleteResult(boolean successful);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if the delete worked or it no longer exists; no paths gives
            // true.
            allGone &= file.delete() || !file.exists();
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onDeleteResult(successful);
    }
}
