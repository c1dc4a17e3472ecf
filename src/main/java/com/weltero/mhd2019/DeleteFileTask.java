/*
 * Deletes one file on AsyncTask's background executor, then passes the boolean result to its
 * DeleteCallback in onPostExecute.
 */
package com.weltero.mhd2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then hands the outcome to its callback on the main thread
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; File.delete returns false for a missing file, so the
        // callback then reports an error.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
