/*
 * Reads values used across the app from resources and the current theme.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's name and theme colour.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to a colour resource is followed. The type-range
        // check then rejects any value that is not a plain colour int.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The app's name. The colour is not used. */
    public static String getAppName(Context context, int color) {
        // Only R.string.app_name is read.
        return context.getString(R.string.app_name);
    }
}
