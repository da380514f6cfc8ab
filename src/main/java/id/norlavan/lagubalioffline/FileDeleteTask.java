package id.norlavan.lagubalioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        // No paths at all counts as success.
        if (paths != null) {
            for (String path : paths) {
                // A null or empty path marks the run as failed, but the remaining paths are still
                // deleted.
                if (path == null || path.length() == 0) {
                    ok = false;
                    continue;
                }
                File file = new File(path);
                // A file that is already missing counts as deleted.
                if (!file.delete() && file.exists())
                    ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // With no callback the result is dropped; a null result is reported as false.
        if (callback != null)
            callback.onComplete(ok != null && ok);
    }
}
