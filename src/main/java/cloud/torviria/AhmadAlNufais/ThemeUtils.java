/*
 * Static helpers that resolve attributes against a context's current theme, and wrap a context in
 * another theme.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute refers to, or 0 if none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to the final value.
        // resourceId stays 0 when that value is not a resource, for example an inline colour.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Gives -1 when the theme does not set the attribute. The TypedArray is recycled right
        // after the read, so it must not be used afterwards.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
