package cloud.torviria.AhmadAlNufais;

/**
 * Receives the result of a MetadataTask on the main thread.
 */
public interface MetadataReceiver {

    /**
     * Called with the statistics read for a track, or StreamStats.empty() when nothing could be
     * read.
     */
    void onStreamStatsReceived(StreamStats stats);
}
