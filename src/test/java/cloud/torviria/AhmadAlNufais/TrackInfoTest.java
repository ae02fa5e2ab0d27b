/*
 * Robolectric tests that open the podcast list activity, pick track info for a row through the
 * context menu, and check the dialog or toast that follows; they also run the stream-stats task
 * and the ringtone service on their own. Before launching, the helpers can write a saved playlist,
 * then poll AppHost.runUntil until the list's adapter reaches the expected row count and the info
 * dialog appears. Two tests start a throwaway HttpServer whose 7.html handler waits on a latch, so
 * a test can act while the app's request is still open.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info from the list's context menu (group 6) for a live stream, a remote episode and an
 * asset the app lacks, and SetRingtoneService started with an episode.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog texts are joined with the JVM's line separator, so the app must build
     * its text with that same separator for the assertions to hold.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Only these four builder fields are set. The description may be null, as for the asset row
     * below.
     */
    private static AudioItem item(String uri, String title, String description, AudioItem.TrackType type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = title;
        item.description = description;
        item.type = type;
        return item.build();
    }

    /**
     * Launches the list on a saved playlist that holds a live stream on the stubs' host and an
     * asset the app does not ship, as the list loads any fresh saved playlist.
     */
    private static Podcast26381 launchOnSavedPlaylist(AppHost host, String stream) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        // The playlist file must be saved before the activity is built, because the list reads the
        // saved playlist while it launches.
        builder.name = "Podcast26381/podcast_playlist_0";
        builder.items = new ArrayList<>(Arrays.asList(
                item(stream, "Radio", "The station.", AudioItem.TrackType.LIVE_STREAM),
                item("missing.mp3", "Jingle", null, AudioItem.TrackType.ASSET)));
        builder.detailActivityClassName = Podcast26381_Episode.class.getName();
        new Playlist.PlaylistFile(builder.build()).save(app, "Podcast26381_playlist.json");
        // Two rows, one per item in the saved playlist.
        return launch(host, 2);
    }

    private static Podcast26381 launch(AppHost host, int rows) {
        // setup() takes the activity through create, start and resume, but the adapter may be set
        // later, so the row count is polled rather than read once.
        Podcast26381 list = Robolectric.buildActivity(Podcast26381.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == rows, 15000));
        return list;
    }

    private static MenuItem trackInfo(int position) {
        // The row index travels as the menu item's id and group 6 selects the track-info action,
        // so trackInfo(1) asks for the second row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        return item;
    }

    /** Waits for the info dialog and returns it. */
    private static Dialog infoDialog(AppHost host) {
        // A progress dialog can be the latest dialog first (see the cancel test), so the wait ends
        // only once the latest dialog has the info layout's title view.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** A station on a free local port whose 7.html answers with the page once the gate opens. */
    private static HttpServer station(String page, CountDownLatch gate) throws IOException {
        // Port 0 lets the system choose a free port, so tests never clash with the host on 8765;
        // binding to loopback keeps the server local.
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/7.html", exchange -> {
            try {
                // The response is held until the gate opens, or for at most 10 seconds so the
                // handler thread cannot hang for good. A latch of count 0 answers at once.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the page is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        return station;
    }

    private static String address(HttpServer station) {
        // The server root with a trailing slash is used as the stream URL; only /7.html is served
        // under it.
        return "http://127.0.0.1:" + station.getAddress().getPort() + "/";
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is missing from the dialog, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamInfoShowsTitleStatusListenersAndBitrate() throws Exception {
        AppHost host = new AppHost();
        // Port 8765 is the fixed host the app's tracks name, so the stats checked below come from
        // that host's page.
        Podcast26381 list = launchOnSavedPlaylist(host, "http://127.0.0.1:8765/");
        list.onContextItemSelected(trackInfo(0));
        Dialog info = infoDialog(host);
        // Expected: the item title, a blank line, then the title carried in the stream's stats.
        assertEquals("Radio" + NL + NL + "Live Show", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The station.", text(info, R.id.description_text));
    }

    @Test
    public void remoteEpisodeInfoShowsItsTitleAndDescription() {
        AppHost host = new AppHost();
        // No playlist is saved here, and the list is expected to show three rows.
        Podcast26381 list = launch(host, 3);
        list.onContextItemSelected(trackInfo(0));
        Dialog info = infoDialog(host);
        assertEquals("Episode 1: Beginnings", text(info, R.id.title_text));
        assertEquals("The first episode.", text(info, R.id.description_text));
        // For a non-stream item the stats view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingAssetInfoShowsTheErrorToast() throws Exception {
        AppHost host = new AppHost();
        Podcast26381 list = launchOnSavedPlaylist(host, "http://127.0.0.1:8765/");
        // Row 1 is the asset "missing.mp3", which the app lacks, so a toast is expected instead of
        // a dialog.
        list.onContextItemSelected(trackInfo(1));
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(list.getString(R.string.error_accessing_media_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        AppHost host = new AppHost();
        // The latch holds the server's answer back, so the fetch is still running when the dialog
        // is cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer station = station("12,1,30,100,9,128,Live Show", cancelled);
        try {
            Podcast26381 list = launchOnSavedPlaylist(host, address(station));
            list.onContextItemSelected(trackInfo(0));
            // The task is taken before cancelling so its status can still be checked afterwards.
            MetadataTask task = list.infoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            // Lets the cancel callbacks run before the server is allowed to answer.
            host.settle();
            // Releasing the server lets the task's request complete so that the task can finish.
            cancelled.countDown();
            assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
            // The late response must not open a new dialog: the cancelled progress dialog stays
            // the latest one.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(list.showingTrackInfo);
        } finally {
            // Counting down again has no effect on an open latch. If an earlier assertion failed,
            // it frees a handler that is still waiting before the server stops.
            cancelled.countDown();
            station.stop(0);
        }
    }

    @Test
    public void statisticsPageThatDoesNotParseGivesTheEmptyStats() throws Exception {
        AppHost host = new AppHost();
        // A latch of count 0 makes the page come back at once. The body is not in the stats
        // format.
        HttpServer station = station("<html><body>Server is down</body></html>", new CountDownLatch(0));
        try {
            AtomicReference<StreamStats> received = new AtomicReference<>();
            new StreamMetadataTask(received::set).execute(address(station));
            assertTrue(host.runUntil(() -> received.get() != null, 10000));
            // assertSame requires StreamStats.empty() to return one shared instance, not an equal
            // copy.
            assertSame(StreamStats.empty(), received.get());
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void setRingtoneServiceMakesTheCopyTheDefaultRingtone() throws Exception {
        AppHost host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item("http://127.0.0.1:8765/episode1.wav",
                        "Episode 1: Beginnings", null, AudioItem.TrackType.REMOTE_FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        // The service does its work off the test thread, so the default ringtone URI is polled
        // until the service has set it.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(
                app, RingtoneManager.TYPE_RINGTONE) != null, 10000));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The relative path is resolved against the working directory, so the test must run
            // from the folder that holds stubs/.
            assertArrayEquals(Files.readAllBytes(new File("stubs/episode1.wav").toPath()), ByteStreams.toByteArray(copy));
        }
    }
}
