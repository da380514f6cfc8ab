package id.norlavan.lagubalioffline;

final class Audio437708$16 implements MetadataLoadCallback {
    final Audio437708 outer;
    final AudioItem audioItem;

    Audio437708$16(Audio437708 outer, AudioItem audioItem) {

        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        // Successful results are handed back to the outer activity through access$3300.
        Audio437708.access$3300(outer, audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only the codes -3 and -1 record the URL as the last failure. All other codes are
        // ignored.
        switch(errorCode) {
            case -3:
            case -1:
                outer.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
