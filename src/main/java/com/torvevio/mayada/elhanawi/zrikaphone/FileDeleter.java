package com.torvevio.mayada.elhanawi.zrikaphone;

import android.os.AsyncTask;

import java.io.File;

/**
 * deletes one file off the main thread: execute(path). The callback hears on the main thread
 * whether the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /**
         * @param deleted true if the file was deleted or was already gone
         */
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        if ((paths == null) || (paths.length <= 0) || (paths[0] == null) || (paths[0].length() <= 0))
            return Boolean.FALSE;
        final File file = new File(paths[0]);
        // a file that someone else removed in the meantime counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
            callback.onResult((deleted != null) && deleted.booleanValue());
    }
}
