/*
 * Carries the numbers and title that both metadata tasks return. A title is always present and is
 * never null, and a single shared instance stands for a failed read.
 */
package cloud.torviria.AhmadAlNufais;

/**
 * Statistics and metadata read for a track: a live stream's server statistics, or the title and
 * bitrate of a file.
 */
public class StreamStats {

    /** The one shared placeholder for "nothing could be read"; callers compare it by identity. */
    private static final StreamStats EMPTY = new StreamStats("");

    /** 0 when the stream is offline, anything else when it is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Bitrate in kbps. */
    public int bitrate;

    private final String songTitle;

    public StreamStats(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Returns the current song title, or "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns the shared empty instance.
     */
    public static StreamStats empty() {
        return EMPTY;
    }
}
