package id.norlavan.lagubalioffline;

/**
 * Receives the tags read by {@link FileMetadataTask} or {@link StreamMetadataTask}, on the main
 * thread. The metadata is null when the tags could not be read.
 */
public interface FileMetadataCallback {
    /**
     * Null means the tags could not be read, so check it before using the fields.
     */
    void onMetadataLoaded(FileMetadata metadata);
}
