/*
 * Receives file tag metadata for an audio item and fills Audio437708's track-info fields: title
 * and description come from the item, artist, album and year from the tags, and the shoutcast
 * field is cleared, after which the playlist is refreshed, track info is marked as showing and
 * dialog 2 opens.
 */
package id.norlavan.lagubalioffline;

final class Audio437708_TrackTagsCallback implements FileMetadataCallback {
    final Audio437708 outer;
    final AudioItem audioItem;

    Audio437708_TrackTagsCallback(Audio437708 outer, AudioItem audioItem) {

        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(FileMetadata info) {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog; the tag fields become empty strings so values from
        // an earlier track are not shown.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
