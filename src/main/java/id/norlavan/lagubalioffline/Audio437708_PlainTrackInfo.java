/*
 * Runnable that shows track info for an item from its own title and description alone: it closes
 * dialog 3, stops the blinking, starts the refresh animation, clears every other track-info field
 * to an empty string, refreshes the playlist, marks track info as showing and opens dialog 2.
 */
package id.norlavan.lagubalioffline;

final class Audio437708_PlainTrackInfo implements Runnable {
    final Audio437708 outer;
    final AudioItem audioItem;

    Audio437708_PlainTrackInfo(Audio437708 outer, AudioItem audioItem) {

        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
