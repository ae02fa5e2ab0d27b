/*
 * Takes one asset descriptor and points a MediaMetadataRetriever at that asset's byte range.
 * StreamMetadataLoader reads the stats, and the receiver is handed on to MetadataTask.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title and bitrate with MediaMetadataRetriever, then closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamStats doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and this method closes it, so the caller must not use
        // it again.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamMetadataLoader.read(retriever);
        } catch (Exception e) {
            return StreamStats.empty();
        } finally {
            // Runs on success and on failure alike, so both the retriever and the descriptor are
            // released every time.
            StreamMetadataLoader.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
