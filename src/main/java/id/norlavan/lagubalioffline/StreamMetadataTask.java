/*
 * Reads the tags of a remote audio file: doInBackground opens the first URL in a
 * MediaMetadataRetriever and builds a FileMetadata from it. onPostExecute then hands the callback
 * that result, or null when no URL was given or the read threw.
 */
package id.norlavan.lagubalioffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL: {@code new StreamMetadataTask(callback).execute(url)}.
 */
public class StreamMetadataTask extends ProgressUpdater<String, FileMetadata> {
    private final FileMetadataCallback callback;

    public StreamMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... urls) {
        final String url = urls != null && urls.length > 0 ? urls[0] : null;
        if (url == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This is in finally so the retriever is passed to release whether reading returned
            // normally or threw.
            FileMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(FileMetadata metadata) {
        if (callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }
}
