package id.norlavan.lagubalioffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio437830$19 implements Runnable {
	Audio437830$19(Audio437830 audio) {
		outer = audio;
	}

	final Audio437830 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
