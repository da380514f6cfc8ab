package id.norlavan.lagubalioffline;

/**
 * Metadata callback bound to one track item; a result is shown for that item.
 */
final class Audio437830_StreamStatusCallback implements MetadataLoadCallback {
	Audio437830_StreamStatusCallback(Audio437830 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	final Audio437830 outer;

	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// The result is shown for the item bound at construction.
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// For a malformed or unreachable status page the URL is kept in lastFailedUrl; all other
		// errors are ignored.
		if(errorCode == MetadataLoadTask.ERROR_MALFORMED || errorCode == MetadataLoadTask.ERROR_UNREACHABLE) {
			// Only the latest such URL is kept; a success does not clear it here.
			outer.lastFailedUrl = url;
			return;
		}
	}
}
