package id.norlavan.lagubalioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names (directly or through a colour resource), or 0 if none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so value holds the final value or resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour is used directly. A colour resource, such as a state list, gives its
        // default colour through ContextCompat.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource (such as a style) a theme attribute refers to, or 0 if none. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The context with the given style laid over its theme. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: in a toolbar theme, the colour of the toolbar's text. */
    static int getStyleColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The primary colour dimmed by the theme's disabled alpha, for controls that are off. */
    static int getAccentColor(Context context, int primary) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The colour's alpha is scaled by disabledAlpha, which defaults to 0.5 when the theme
        // lacks it. For example 0xFF2196F3 with 0.5 gives round(127.5) = 0x80, so the result is
        // 0x802196F3. The unsigned shift keeps the alpha in 0 to 255.
        return (primary & 0x00FFFFFF) | (Math.round((primary >>> 24) * alpha) << 24);
    }
}
