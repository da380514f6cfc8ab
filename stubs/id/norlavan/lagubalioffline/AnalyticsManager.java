// Stand-in for the analytics service. It is a stand-in: it sends nothing and only keeps whether
// analytics was set up, which the About screen shows.
package id.norlavan.lagubalioffline;

import android.content.Context;

final class AnalyticsManager {
    private static volatile boolean active;

    private AnalyticsManager() {
    }

    static void setup(Context context) {
        active = true;
    }

    static void reset() {
        active = false;
    }

    static boolean isActive() {
        return active;
    }
}
