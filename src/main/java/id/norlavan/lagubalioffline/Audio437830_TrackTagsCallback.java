/*
 * Metadata callback that closes dialog 3 and fills the outer screen's track-info fields, with
 * title and description from the item and artist, album and year from the loaded metadata, then
 * refreshes the track list and opens dialog 2.
 */
package id.norlavan.lagubalioffline;

final class Audio437830_TrackTagsCallback implements FileMetadataCallback {
	Audio437830_TrackTagsCallback(Audio437830 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	final Audio437830 outer;

	final AudioItem item;

	@Override
	public final void onMetadataLoaded(FileMetadata lastFMTrackInfo) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if(lastFMTrackInfo != null) {
			outer.trackInfoArtist = lastFMTrackInfo.artist;
			outer.trackInfoAlbum = lastFMTrackInfo.album;
			outer.trackInfoYear = lastFMTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackList();
		outer.showingTrackInfo = true;
		outer.startRefreshAnimation();
		outer.showDialog(2);
	}
}
