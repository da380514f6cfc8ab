package id.norlavan.lagubalioffline;

import android.content.Context;

/**
 * The name the app goes by, as a string resource.
 */
final class BrandUtils {
    private BrandUtils() {
    }

    /** The string resource holding the brand name. */
    static int getBrandId(Context context) {
        // Always the app name resource, whatever the context.
        return R.string.app_name;
    }

    /** The brand name for an id from getBrandId; an id below 1 (such as -1) gives the app name. */
    static String getBrandName(Context context, int brandId) {
        // With getBrandId as it is, both branches give the same string.
        return context.getString(brandId > 0 ? brandId : R.string.app_name);
    }
}
