/*
 * Looks up a screen's title by position in a string-array resource, and turns an index outside the
 * array into an empty string rather than an exception.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;

/**
 * The titles of the app's screens, by index.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The entry of R.array.activity_000_titles, or an empty string when the index is outside. */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Example: with three titles, index 2 gives the last title, while index 3 or -1 gives "".
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
