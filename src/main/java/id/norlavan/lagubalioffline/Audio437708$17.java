package id.norlavan.lagubalioffline;

final class Audio437708$17 implements FileMetadataCallback {
    final Audio437708 outer;
    final AudioItem audioItem;

    Audio437708$17(Audio437708 outer, AudioItem audioItem) {

        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(FileMetadata info) {
        // Removes dialog 3 before showing dialog 2.
        outer.removeDialog(3);
        Audio437708.access$5300(outer);
        outer.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year are set to empty strings rather than null, so
        // later readers never see null.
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
        Audio437708.access$5100(outer);
        // The flag is set before showDialog(2), so the dialog's setup sees the track info as
        // showing.
        outer.showingTrackInfo = true;
        Audio437708.access$5500(outer);
        outer.showDialog(2);
    }
}
