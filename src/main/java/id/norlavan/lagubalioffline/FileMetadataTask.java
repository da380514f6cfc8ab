package id.norlavan.lagubalioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file:
 * {@code new FileMetadataTask(callback).execute(getAssets().openFd(path))}. The descriptor is
 * closed when the tags have been read.
 */
public class FileMetadataTask extends ProgressUpdater<AssetFileDescriptor, FileMetadata> {
    private final FileMetadataCallback callback;

    public FileMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Any others are neither read nor closed.
        final AssetFileDescriptor file = files != null && files.length > 0 ? files[0] : null;
        if (file == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes, since the descriptor may
            // cover a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success and failure alike, so the descriptor is always closed.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata metadata) {
        if (callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }

    /**
     * Failures of release are only logged, so a cleanup error never replaces the read result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
