/*
 * Requests arrive as start intents and become Job records keyed by source URI in a concurrent map.
 * A single-thread executor runs them in arrival order; each job removes itself from the map when
 * done and posts stopIfIdle back to the main thread. Cancellation works through the job's volatile
 * flag, which the worker checks before it starts and after every buffer read. Every outcome goes
 * out as a local broadcast whose action ends in the result name and which carries the job's
 * source, target and cache file name, so receivers can match it to their entry.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader downloads online files over HTTP, one at a time on a worker thread, and
 * broadcasts their progress. A CANCEL request acts at once, even on the running download.
 * The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "cloud.torviria.AhmadAlNufais.extra.";
    /**
     * The result name (PROGRESS, DOWNLOADING, DOWNLOADED, CANCELLED or ERROR) is appended to form
     * the broadcast action.
     */
    private static final String BROADCAST = "cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.";

    /**
     * One download request.
     */
    private static final class Job {
        final Intent request;
        final String fromUri;
        final String toPath;
        /**
         * Written on the main thread (by CANCEL and onDestroy) and read by the worker, hence
         * volatile.
         */
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }
    }

    /** Queued and running downloads, by source URI. */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * A single worker thread means downloads run strictly one after another, in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Brings stopIfIdle back from the worker to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * stopSelf(int) with the newest start id stops the service only if no later start has arrived
     * since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // An intent without a source uri carries no work and only leads to a stop check.
        if (fromUri == null || fromUri.length() == 0) {
            stopIfIdle();
        } else if ("cloud.torviria.AhmadAlNufais.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Job job = jobs.get(fromUri);
            if (job != null) {
                // The worker sees the flag and broadcasts CANCELLED itself.
                job.cancelled = true;
            } else {
                // Nothing to stop; the result is still reported so the entry leaves its state.
                broadcast("CANCELLED", new Job(intent), null);
                stopIfIdle();
            }
        } else if (!jobs.containsKey(fromUri)) {
            final Job job = new Job(intent);
            // The job enters the map before it is queued, so a CANCEL that arrives at once finds
            // it.
            jobs.put(fromUri, job);
            executor.execute(() -> {
                download(job);
                // The entry is removed on the worker before the stop check is posted, so the check
                // sees it gone.
                jobs.remove(job.fromUri);
                mainHandler.post(this::stopIfIdle);
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the service when no download is queued or running. Runs on the main thread, as
     * onStartCommand does, so a request that has just arrived is never missed.
     */
    private void stopIfIdle() {
        if (jobs.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        for (Job job : jobs.values()) {
            job.cancelled = true;
        }
        // shutdownNow interrupts the worker and drops tasks that have not started.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Downloads one file into a ".part" file beside its target, which is renamed to the target
     * once complete. Runs on the worker thread.
     */
    private void download(Job job) {
        // A job cancelled while still queued ends here, before any connection is opened.
        if (job.cancelled) {
            broadcast("CANCELLED", job, null);
            return;
        }
        File target = new File(job.toPath);
        boolean overwrite = job.request.getBooleanExtra(EXTRA + "OVERWRITE", false);
        // Without OVERWRITE, an existing target counts as done: a second request for a file
        // already on disk reports DOWNLOADED without touching the network.
        if (!overwrite && target.exists()) {
            // An earlier download already completed this file.
            broadcast("DOWNLOADED", job, null);
            return;
        }
        broadcast("DOWNLOADING", job, null);
        // Writing to ".part" keeps a half-written file from ever appearing under the target name.
        File part = new File(job.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(job.fromUri).openConnection();
            // Connecting may take 15 s, and 30 s of silence during a read raises an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = job.request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails the download, with a message such as "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // Only the media type counts: "text/html; charset=utf-8" is "text/html".
            String type = connection.getContentType();
            ArrayList<String> refused = job.request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // The media type is compared case-insensitively with each refused type, trimmed on
                // both sides.
                String mediaType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : refused) {
                    if (mediaType.equalsIgnoreCase(unacceptable.trim())) {
                        // A refused type ends the job with ERROR before any byte is written, and
                        // the finally block still disconnects.
                        broadcast("ERROR", job, getString(R.string.error_unacceptable_content_type, mediaType));
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, so total becomes 0 rather
            // than a negative number.
            long total = Math.max(connection.getContentLength(), 0);
            File parent = target.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder is missing, opening the
                // output stream throws and the job ends in ERROR.
                parent.mkdirs();
            }
            long bytes = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after every read, so a cancel takes effect within one 16
                    // KB buffer or one read timeout.
                    if (job.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most five times a second.
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first read always reports. Example: with
                    // reads every 50 ms, every fourth read crosses 200 ms and sends PROGRESS.
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        broadcastProgress(job, bytes, total);
                    }
                }
            }
            if (job.cancelled) {
                // A cancelled download deletes only its partial file, so an earlier target stays
                // untouched.
                part.delete();
                broadcast("CANCELLED", job, null);
                return;
            }
            // A last PROGRESS with the full count goes out because the throttle may have skipped
            // the final reads.
            broadcastProgress(job, bytes, total);
            // The old target is deleted before the rename, so an OVERWRITE request replaces it; a
            // failed rename is reported as an ERROR.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target.getName());
            }
            broadcast("DOWNLOADED", job, null);
        } catch (IOException e) {
            // Any IO failure removes the partial file, and a job cancelled in the meantime reports
            // CANCELLED instead of ERROR.
            part.delete();
            if (job.cancelled) {
                broadcast("CANCELLED", job, null);
            } else {
                // An exception without a message falls back to its class name, such as
                // SocketTimeoutException.
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcast("ERROR", job, getString(R.string.error_download_failed, reason));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Job job, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", job);
        // Bytes and total travel as long extras, so receivers must read them with getLongExtra.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a result; DOWNLOADED carries the autoplay extras, ERROR the message.
     */
    private void broadcast(String result, Job job, String errorMessage) {
        Intent intent = newBroadcast(result, job);
        if ("DOWNLOADED".equals(result)) {
            // AUTOPLAY is always present on DOWNLOADED, and it is false when the request did not
            // set it.
            intent.putExtra(EXTRA + "AUTOPLAY", job.request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = job.request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Makes a broadcast naming the source, the target and the audiocache file of a job.
     */
    private Intent newBroadcast(String result, Job job) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", job.fromUri);
        intent.putExtra(EXTRA + "TO_PATH", job.toPath);
        // The cache file name is passed through unchanged, and it is null when the request carried
        // none.
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                job.request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
