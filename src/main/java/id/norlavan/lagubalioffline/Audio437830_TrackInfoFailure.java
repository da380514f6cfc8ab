/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package id.norlavan.lagubalioffline;

import android.widget.Toast;

final class Audio437830_TrackInfoFailure implements Runnable {
	Audio437830_TrackInfoFailure(Audio437830 audio) {
		outer = audio;
	}

	final Audio437830 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
