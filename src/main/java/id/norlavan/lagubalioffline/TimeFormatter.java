package id.norlavan.lagubalioffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00". */
    static String format(int ms) {
        // For example 3725000 ms is 3725 s and gives "1:02:05", while 61500 ms gives "1:01".
        // Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
