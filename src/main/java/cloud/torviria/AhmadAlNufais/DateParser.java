package cloud.torviria.AhmadAlNufais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 (an RSS pubDate such as "Tue, 02 Jan 2024 10:00:00 GMT")
 * and ISO 8601 (such as "2024-01-02T10:00:00Z", "2024-01-02T10:00:00.000+01:00" or "2024-01-02").
 */
public class DateParser {
    // Tried in this order; a pattern with more detail comes before one that would match a prefix.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd"
    };

    /**
     * Returns the date the text names, or null when no known format fits it.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // An ISO "Z" or "+01:00" zone is rewritten as "+0000" or "+0100", which pattern letter Z
        // reads on every Android version.
        String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // Try the next pattern
            }
        }
        return null;
    }
}
