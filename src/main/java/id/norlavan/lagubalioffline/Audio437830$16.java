package id.norlavan.lagubalioffline;

/**
 * Metadata callback bound to one track item; a result is shown for that item.
 */
final class Audio437830$16 implements MetadataLoadCallback {
	Audio437830$16(Audio437830 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	final Audio437830 outer;

	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// For codes -3 and -1 the URL is kept in lastFailedUrl; all other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			outer.lastFailedUrl = html;
			return;
		}
	}
}
