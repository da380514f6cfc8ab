package id.norlavan.lagubalioffline;

/**
 * Receives the status of a live stream read by {@link MetadataLoadTask}, on the main thread.
 * When the status page cannot be read, {@link #onError} is called first and then
 * {@link #onMetadataLoaded} with null.
 */
public interface MetadataLoadCallback {
    void onMetadataLoaded(TrackMetadata metadata);

    /**
     * @param url  the stream URL that was given to the task
     * @param code {@link MetadataLoadTask#ERROR_UNREACHABLE} or
     *             {@link MetadataLoadTask#ERROR_MALFORMED}
     */
    default void onError(String url, int code) {
    }
}
