package id.norlavan.lagubalioffline;

/**
 * Bound to one item: a loaded result is always shown for the item given here.
 */
final class Audio437708_StreamStatusCallback implements MetadataLoadCallback {
    final Audio437708 outer;
    final AudioItem audioItem;

    Audio437708_StreamStatusCallback(Audio437708 outer, AudioItem audioItem) {

        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a malformed or unreachable status page records the URL as the last failure. All
        // other codes are ignored.
        switch(errorCode) {
            case MetadataLoadTask.ERROR_MALFORMED:
            case MetadataLoadTask.ERROR_UNREACHABLE:
                // This overwrites the field, so it holds only the latest failure; a success does
                // not clear it here.
                outer.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
