/*
 * Runnable that fills the outer screen's track-info fields from the item's own title and
 * description alone, blanking the other fields, then refreshes the track list and replaces dialog
 * 3 with dialog 2.
 */
package id.norlavan.lagubalioffline;

final class Audio437830_PlainTrackInfo implements Runnable {
	Audio437830_PlainTrackInfo(Audio437830 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	final Audio437830 outer;

	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.startRefreshAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
