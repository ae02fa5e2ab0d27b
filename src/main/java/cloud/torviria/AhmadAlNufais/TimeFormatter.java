/*
 * Turns millisecond and second counts into clock strings, and byte counts into short sizes in a
 * caller-supplied format. The time formats are fixed to Locale.US, so the digits never change with
 * the device language.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/**
 * Formats play times ("m:ss", or "h:mm:ss" from one hour) and byte sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats a time given in milliseconds. */
    public static String formatTime(int ms) {
        // Truncates to whole seconds, so 125999 ms gives "2:05".
        return formatDuration(ms / 1000);
    }

    /** Formats a time given in seconds. */
    public static String formatDuration(int seconds) {
        // For example, 3725 seconds gives h=1, m=2 and s=5, which formats as "1:02:05". 125
        // seconds gives h=0 and formats as "2:05".
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Fills the format's two placeholders with the short sizes of progress and total. */
    public static String formatByteProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills the format's placeholder with the short size of the bytes. */
    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Byte counts in KiB, so that a progress bar's values fit in an int. */
    public static int toProgressUnits(long bytes) {
        // Truncating division: 1,000,000 bytes gives 976.
        return (int) (bytes / 1024);
    }
}
