package id.norlavan.lagubalioffline;

import android.content.Context;

/**
 * Playback settings. The app has no settings screen, so every value is the default.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
