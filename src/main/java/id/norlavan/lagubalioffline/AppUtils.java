package id.norlavan.lagubalioffline;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
    private AppUtils() {
    }

    /** The app's version name from the manifest, or "" if it cannot be read. */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none. Returning "" spares callers a null
            // check.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
