/*
 * Subclasses read a track's statistics in the background and return a StreamStats. On success it
 * goes to the receiver given at construction, on the main thread; a cancelled task delivers
 * nothing to it.
 */
package cloud.torviria.AhmadAlNufais;

import android.os.AsyncTask;

/**
 * Base of the background tasks that read a track's metadata. The result goes to the receiver
 * on the main thread, unless the task was cancelled.
 *
 * @param <P> the kind of input the task reads from
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamStats> {

    private final MetadataReceiver receiver;

    protected MetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // AsyncTask calls onCancelled instead of this method once the task is cancelled.
        receiver.onStreamStatsReceived(stats);
    }
}
