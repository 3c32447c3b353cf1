package com.zalsabex.kids;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onComplete(success);
    }
}
