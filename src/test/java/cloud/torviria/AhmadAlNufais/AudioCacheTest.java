package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio cache: downloads from the stubs' host into the cache folder, plays the
 * local copy, deletes, cancels, and keeps the cache in audio_cache.dat.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Must match the address and port the stubs' podcast host serves on, since the episode URIs
     * are checked against the cache keys.
     */
    private static final String HOST = "http://127.0.0.1:8765/";
    private static final String EPISODE1 = HOST + "episode1.wav";
    private static final String EPISODE2 = HOST + "episode2.wav";
    private static final String EPISODE3 = HOST + "episode3.wav";

    private AppHost host;
    private Context app;

    @Before
    public void startHost() {
        // A new AppHost clears the static broadcast manager and cache maps, so no state from an
        // earlier test leaks in.
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is needed so the cache service can write its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration and no preparation delay, so the stub WAV
        // files play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // commit writes synchronously, so the mode is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    private ActivityController<Podcast26381> launchList() {
        ActivityController<Podcast26381> list = Robolectric.buildActivity(Podcast26381.class).setup();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The feed has three episodes; waiting for three rows means it has been loaded and bound.
        assertTrue(host.runUntil(() -> rows.getChildCount() == 3, 15000));
        return list;
    }

    /** Opens the episode page of a row of the list, its file moved to uri when one is given. */
    private Podcast26381_Episode openEpisode(int row, String uri) {
        // The click sets the current playlist and starts the episode screen. That activity is
        // built from the recorded intent only after the item's uri has been rewritten, so the page
        // reads the new uri.
        Podcast26381 list = launchList().get();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        if (uri != null) {
            Podcast26381_PlaylistManager.getCurrentPlaylist().getItem(row).uri = uri;
        }
        Podcast26381_Episode episode = Robolectric.buildActivity(Podcast26381_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Lets the page bind to the services and show its first status before the test acts on it.
        host.settle();
        return episode;
    }

    private AudioCacheService cache() {
        // The same instance every time, so it reflects whatever the delivered intents have done.
        return host.service(AudioCacheService.class).get();
    }

    private static String status(Podcast26381_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private Notification downloadNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Returns null when no notification with the download id is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysTheLocalCopyAndDeleteRemovesIt() {
        Podcast26381_Episode episode = openEpisode(0, null);

        episode.findViewById(R.id.play).performClick();
        // With the play mode set to DOWNLOAD, the first press downloads the file instead of
        // playing it.
        assertTrue(host.runUntil(() -> "Downloaded".equals(status(episode)), 10000));
        File copy = new File(cache().getFilePath(EPISODE1));
        assertEquals(new File(cache().getCachePath()), copy.getParentFile());
        // An equal length shows that the whole stub file was copied into the cache folder.
        assertEquals(new File("stubs/episode1.wav").length(), copy.length());

        // The second press finds the copy in the cache and plays it locally.
        episode.findViewById(R.id.play).performClick();
        AudioService audio = host.service(AudioService.class).get();
        assertTrue(host.runUntil(audio::isPlayingLocal, 5000));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // The file and the cache entry both have to be gone.
        assertTrue(host.runUntil(() -> !copy.exists() && !cache().hasFile(EPISODE1), 5000));
        assertEquals("Deleted", status(episode));
    }

    @Test
    public void listDownloadAndPlayPlaysTheFileOnceItIsIn() {
        Podcast26381 list = launchList().get();
        // A context-menu item with id 1 in group 11. The asserts below expect it to download the
        // second episode and then play the local copy.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
        downloadAndPlay.setGroupId(11);

        list.onContextItemSelected(downloadAndPlay);
        AudioService audio = host.service(AudioService.class).get();
        assertTrue(host.runUntil(audio::isPlayingLocal, 10000));
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertTrue(cache().hasFile(EPISODE2));
    }

    /** Serves a long file slowly, a kilobyte at a time, until the downloader hangs up. */
    private static String slowHost() throws IOException {
        // Port 0 gets a free port; the backlog of 1 and the single accept serve exactly one
        // download.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                OutputStream out = client.getOutputStream();
                // The declared length of 1,000,000 bytes is the figure the cancel test expects as
                // the notification's progress maximum.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
                        + "Content-Length: 1000000\r\n\r\n").getBytes("US-ASCII"));
                // 1000 chunks of 1000 bytes, 50 ms apart, take about 50 seconds. That keeps the
                // download running while the test cancels it within its 5 s limits.
                for (int sent = 0; sent < 1000000; sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException hungUp) {
                // The downloader stopped reading.
            }
        });
        // A daemon thread does not keep the JVM alive if the download is never cancelled.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/long.wav";
    }

    @Test
    public void cancelStopsARunningDownloadShownWithProgressAndNotification() throws IOException {
        String uri = slowHost();
        Podcast26381_Episode episode = openEpisode(0, uri);

        episode.findViewById(R.id.play).performClick();
        // The status shows "Downloading <done> of <total>" while bytes arrive.
        assertTrue(host.runUntil(() -> status(episode).matches("Downloading .+ of .+"), 5000));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        // The notification's progress maximum is the full byte count from Content-Length, not a
        // value in KiB.
        assertEquals(1000000, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        assertTrue(host.runUntil(() -> "Cancelled".equals(status(episode)), 5000));
        File target = new File(cache().getFilePath(uri));
        // Neither the finished name nor the ".part" name may remain after cancelling.
        assertFalse(target.exists() || new File(target.getPath() + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void anHtmlAnswerIsRefusedWithItsMessageOnTheListAndTheEpisodePage() {
        // The stubs' host serves this path as an HTML page, so the download is expected to be
        // refused because of its content type.
        Podcast26381_Episode episode = openEpisode(0, HOST + "7.html");

        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(
                () -> cache().getStatus(HOST + "7.html") == CacheItem.CacheStatus.ERROR, 5000));
        // Lets the error's toast and the page's status text arrive after the status change.
        host.settle();
        assertEquals("Unacceptable content type: text/html", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: Unacceptable content type: text/html", status(episode));
        assertFalse(cache().hasFile(HOST + "7.html"));
        assertFalse(new File(cache().getFilePath(HOST + "7.html")).exists());
    }

    @Test
    public void offlineADownloadIsRefused() {
        Podcast26381_Episode episode = openEpisode(1, null);
        // A disconnected Wi-Fi network is installed as the active one after the page opens, so the
        // refusal happens when play is pressed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        // The refused request must not leave the item QUEUED or in any other state.
        assertEquals(CacheItem.CacheStatus.NONE, cache().getStatus(EPISODE2));
        assertNull(downloadNotification());
    }

    @Test
    public void pastMaxSizeTheEldestEntryGoesWithItsFile() throws IOException {
        List<String> removed = new ArrayList<>();
        // A maximum size of 1 means the second key evicts the first. The listener records each
        // evicted key together with the deleted flag it receives.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> removed.add(key + " " + deleted));
        File file = new File(map.makeFilePath(EPISODE1));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Gives the entry a path and marks its file as present, so eviction has a real file to
        // delete.
        map.setFilePath(EPISODE1, file.getPath());
        map.setFileFlag(EPISODE1, true);

        // Adding any second entry, even a mere QUEUED status, pushes the map past its size.
        // EPISODE1, the eldest entry, is evicted and its file is deleted, as the listener's single
        // record "<EPISODE1> true" shows.
        map.setStatus(EPISODE2, CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isInCache(EPISODE1));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList(EPISODE1 + " true"), removed);
    }

    @Test
    public void aDownloadMadeBeforeTheCacheFileIsOpenedIsKept() {
        // Starts a download directly, before any list screen has opened the cache file. The second
        // episode must survive the cache file being opened later.
        app.startService(new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD", null,
                app, AudioCacheService.class)
                .putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", EPISODE2));
        assertTrue(host.runUntil(() -> cache().hasFile(EPISODE2), 5000));

        RecyclerView rows = launchList().get().findViewById(R.id.recycler);
        // Lets the load finish, so an entry that loading dropped would show up as missing below.
        host.settle();
        assertTrue(cache().hasFile(EPISODE2));
        // Row 1 holds the second episode and must show it as downloaded.
        assertEquals("Downloaded",
                ((TextView) rows.getChildAt(1).findViewById(R.id.item_status)).getText().toString());
    }

    private boolean savedWithFiles(String... uris) {
        try {
            // Loads the file from storage each time, so only what the service actually wrote
            // counts.
            AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
            for (String uri : uris) {
                if (!saved.hasFile(uri)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            // A file not yet written, or one that cannot be read, counts as not saved, so runUntil
            // keeps polling.
            return false;
        }
    }

    @Test
    public void cacheIsSavedAndReadBackAndALeftoverFileIsMergedAndDeleted() throws IOException {
        // Builds a separate cache file under the old name Podcast26381_cache.dat, holding a
        // downloaded third episode with a real copy of its file.
        AudioCacheMap leftover = new AudioCacheMap(16, null);
        File old = new File(leftover.makeFilePath(EPISODE3));
        old.getParentFile().mkdirs();
        Files.copy(new File("stubs/episode3.wav").toPath(), old.toPath());
        leftover.setFilePath(EPISODE3, old.getPath());
        leftover.setFileFlag(EPISODE3, true);
        leftover.setStatus(EPISODE3, CacheItem.CacheStatus.DOWNLOADED);
        leftover.save(app, "Podcast26381_cache.dat");

        ActivityController<Podcast26381> list = launchList();
        // Opening the list must bring the leftover entry into the service's cache and delete the
        // old file.
        assertTrue(host.runUntil(() -> cache().hasFile(EPISODE3)
                && !app.getFileStreamPath("Podcast26381_cache.dat").exists(), 5000));
        app.startService(new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD", null,
                app, AudioCacheService.class)
                .putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", EPISODE2));
        assertTrue(host.runUntil(() -> cache().hasFile(EPISODE2), 5000));
        // Destroying the screen and then the cache service should write audio_cache.dat with both
        // episodes.
        list.pause().stop().destroy();
        host.service(AudioCacheService.class).destroy();
        assertTrue(host.runUntil(() -> savedWithFiles(EPISODE2, EPISODE3), 5000));

        // A new process: the services are created again and read audio_cache.dat back.
        host = new AppHost();
        // The new AppHost's services load audio_cache.dat again, and both entries must come back.
        RecyclerView rows = launchList().get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> cache().hasFile(EPISODE2) && cache().hasFile(EPISODE3), 5000));
        host.settle();
        // Row 1, the second episode, shows as downloaded once the reloaded cache is bound.
        assertEquals("Downloaded",
                ((TextView) rows.getChildAt(1).findViewById(R.id.item_status)).getText().toString());
    }
}
