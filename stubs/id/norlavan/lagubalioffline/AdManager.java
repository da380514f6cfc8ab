// Stand-in for the ad service (banner ads in the screens' ad layout). It is a stand-in: it loads
// and shows nothing.
package id.norlavan.lagubalioffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the layout (which may be null). */
    static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume ads when a screen comes back. */
    static void resume() {
    }
}
