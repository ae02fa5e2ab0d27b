/*
 * doInBackground points a MediaMetadataRetriever at the URL in params[0] and lets read() turn its
 * title and bitrate into StreamStats. It releases the retriever on every path. Any failure, such
 * as an unreadable source or a non-numeric bitrate, yields the shared empty stats instead of an
 * exception.
 */
package cloud.torviria.AhmadAlNufais;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title and bitrate with MediaMetadataRetriever.
 */
public class StreamMetadataLoader extends MetadataTask<String> {

    public StreamMetadataLoader(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing an empty header map makes the retriever treat the string as a network URL.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return read(retriever);
        } catch (Exception e) {
            return StreamStats.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * Builds the stats from the retriever's title and bitrate, or returns StreamStats.empty()
     * when it has neither.
     */
    static StreamStats read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamStats.empty();
        }
        StreamStats stats = new StreamStats(title);
        // Status 1 marks the file as online, because the retriever could read something from it.
        stats.status = 1;
        // For example, "128000 " is trimmed and divided by 1000, giving 128 kbps. The integer
        // division drops any remainder, so 127999 gives 127.
        if (bitrate != null) {
            // The retriever reports bits per second.
            stats.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return stats;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures while releasing are swallowed, so the finally block in doInBackground can
            // never replace the result with an exception.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
