/*
 * Runnable that closes dialog 3 on the Audio437708 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package id.norlavan.lagubalioffline;

import android.widget.Toast;

final class Audio437708_TrackInfoFailure implements Runnable {
    final Audio437708 outer;

    Audio437708_TrackInfoFailure(Audio437708 outer) {

        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
