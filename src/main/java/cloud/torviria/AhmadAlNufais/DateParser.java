/*
 * Tries a short list of SimpleDateFormat patterns in order and returns the first one that parses
 * the text.
 */
package cloud.torviria.AhmadAlNufais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS pubDates, such as "Tue, 02 Jan 2024 10:00:00 GMT".
 */
public class DateParser {
    // Tried in this order; a pattern with more detail comes before one that would match a prefix.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z"
    };

    /**
     * Returns the date the text names, or null when no known format fits it.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Leading and trailing whitespace around the feed text is removed first.
        String value = text.trim();
        for (String pattern : PATTERNS) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe; Locale.US keeps English day and month names parseable whatever the
                // device locale.
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // Try the next pattern
            }
        }
        return null;
    }
}
