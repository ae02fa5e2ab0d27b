/*
 * Records every broadcast the playlist manager sends, in arrival order, through a receiver
 * registered with the local broadcast manager in setUp. It checks that sequence on first and later
 * launches, on a refresh, for a stale saved file, for a feed that fails to parse and for a cancel.
 * Each event is the action's name, plus its status when one is present. At PLAYLIST_EXPANDED the
 * recorder also notes whether Refresh's progress view is showing and whether the audio service
 * already holds the manager's current playlist. Two tests put in a manager whose track-files array
 * names another feed URL.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The list screen's playlist through the playlist manager: a saved playlist is loaded on the next
 * launch, Refresh expands the feed again, and the manager's stale, error and cancel paths. The
 * manager's broadcasts are recorded as the list screen receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every recorded action is this prefix, then "broadcast.", then the action's name.
     */
    private static final String PREFIX = Podcast26381_PlaylistManager.getActionPrefix();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "PLAYLIST_NOT_LOADED NOT_FOUND", or a bare "PLAYLIST_EXPANDED" when the
     * intent has no status.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per PLAYLIST_EXPANDED broadcast, for each of the two checks made there.
     */
    private final List<Boolean> progressAtExpanded = new ArrayList<>();
    private final List<Boolean> serviceHoldsExpanded = new ArrayList<>();
    private AppHost host;
    /**
     * Set only by the refresh test; it stays null elsewhere, and the recorder then records false.
     */
    private MenuItem refresh;

    // Registered before the list screen's receiver, so it sees each broadcast first.
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts off the prefix and "broadcast.", leaving for example PLAYLIST_SAVED.
            String action = intent.getAction().substring((PREFIX + "broadcast.").length());
            String status = intent.getStringExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.STATUS");
            if (action.equals("PLAYLIST_LOADED")) {
                // For a load, the status is read back from the manager's stored status instead of
                // an extra, which gives FRESH on a second launch.
                status = Podcast26381_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()).name();
            } else if (action.equals("PLAYLIST_EXPANDED")) {
                progressAtExpanded.add(refresh != null && refresh.isActionViewExpanded());
                // An identity comparison: true only when the service holds the very object the
                // manager holds.
                serviceHoldsExpanded.add(host.service(AudioService.class).get().getPlaylist()
                        == Podcast26381_PlaylistManager.getCurrentPlaylist());
            }
            events.add(status != null ? action + " " + status : action);
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent that carries categories matches only a filter that lists each of them, so
        // without DEFAULT, intents sent with that category would miss the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @Test
    public void nextLaunchLoadsTheSavedPlaylistWithoutExpanding() {
        ActivityController<Podcast26381> first = launchAndList();
        // On a first launch nothing is saved yet, so the feed is expanded and the result saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        List<String> firstTitles = titles(first.get());
        close(first);

        events.clear();
        ActivityController<Podcast26381> next = launchAndList();
        // The second launch loads the file the first one saved, as FRESH, and saves without
        // expanding; its rows match the first launch's rows.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(firstTitles, titles(next.get()));
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressShows() {
        ActivityController<Podcast26381> screen = launchAndList();
        // Kept in the field so the recorder can check the item's action view when the expand
        // broadcast arrives.
        refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Clears what the launch recorded, so the lists hold only the refresh's events.
        events.clear();
        progressAtExpanded.clear();
        serviceHoldsExpanded.clear();

        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        // Right after the click the item is expanded with a ProgressBar; once the save is done it
        // is collapsed again.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(host.runUntil(() -> events.contains("PLAYLIST_SAVED"), 15000));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // When the expand broadcast arrived, the progress view was still showing.
        assertEquals(Arrays.asList(true), progressAtExpanded);
        // The audio service took the new playlist before the list screen heard of it.
        assertEquals(Arrays.asList(true), serviceHoldsExpanded);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, titles(screen.get()).size());
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        close(launchAndList());
        File saved = new File(app.getFilesDir(), "Podcast26381_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Sets savedAt to 25 hours ago: 25 × 60 × 60 × 1000 = 90,000,000 ms, which is more than a
        // day.
        json.put("savedAt", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        events.clear();
        launchAndList();
        // The stale file is not used: the manager reports STALE and expands the feed again.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The new save rewrites savedAt to within the last 60,000 ms.
        assertTrue(new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
                .getLong("savedAt") > System.currentTimeMillis() - 60 * 1000L);
    }

    @Test
    public void feedThatDoesNotParseEndsInErrorExpanding() {
        // The stubs' host answers 7.html with an HTML page, not an RSS feed.
        host.use(Podcast26381_PlaylistManager.class, managerFetching("http://127.0.0.1:8765/7.html"));
        // The manager handed to the host above is the one this screen's start reaches.
        Podcast26381 screen = Robolectric.buildActivity(Podcast26381.class).setup().get();

        // Exactly two events are expected, the failed load and the error, and no save follows.
        assertTrue(host.runUntil(() -> events.size() == 2, 15000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), events);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Podcast26381_PlaylistManager.readStatus(screen));
        // Refresh's progress view is not left expanded after the error.
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void cancelDuringAnExpandEndsInCancelledExpanding() throws Exception {
        // The feed's host holds the request until the cancel has been delivered.
        CountDownLatch requested = new CountDownLatch(1);
        // requested opens when the request reaches the server; cancelled holds the answer back
        // until the test releases it.
        CountDownLatch cancelled = new CountDownLatch(1);
        byte[] feed = Files.readAllBytes(new File("stubs/feed.xml").toPath());
        // Port 0 takes a free loopback port, which is read back below to build the feed URL.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowHost.createContext("/", exchange -> {
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to answer.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        slowHost.start();
        try {
            host.use(Podcast26381_PlaylistManager.class, managerFetching(
                    "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/feed.xml"));
            Robolectric.buildActivity(Podcast26381.class).setup();
            // Waits until the manager's request reaches the server, so the cancel arrives during
            // the fetch.
            assertTrue(host.runUntil(() -> requested.getCount() == 0, 15000));

            // The cancel is an explicit start command to the manager with the prefix's CANCEL
            // action.
            app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Podcast26381_PlaylistManager.class));
            // Delivers the cancel while the feed request still waits, then lets the host answer.
            host.runUntil(() -> false, 0);
            // Only now does the server answer; the manager still ends in CANCELLED_EXPANDING, with
            // no save.
            cancelled.countDown();
            assertTrue(host.runUntil(() -> events.size() == 2, 15000));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), events);
        } finally {
            // A latch already at zero stays there, so this only matters when an assertion failed
            // earlier and the handler is still waiting.
            cancelled.countDown();
            // stop(0) does not wait for open exchanges to finish.
            slowHost.stop(0);
        }
    }

    /** The manager with the feed named by the track files resource replaced by feedUrl. */
    private static Podcast26381_PlaylistManager managerFetching(final String feedUrl) {
        // Resources over the app's own assets, metrics and configuration, differing only in the
        // track-files array, which becomes the single feedUrl.
        Resources appResources = RuntimeEnvironment.getApplication().getResources();
        final Resources resources = new Resources(appResources.getAssets(),
                appResources.getDisplayMetrics(), appResources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Podcast26381_track_files ? new String[] {feedUrl} : super.getStringArray(id);
            }
        };
        // The manager's getResources returns those resources, so wherever it reads the track-files
        // array it gets feedUrl.
        return new Podcast26381_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Starts the list screen and waits until it lists the episodes and the playlist is saved. */
    private ActivityController<Podcast26381> launchAndList() {
        // setup takes the screen through create, start and resume.
        ActivityController<Podcast26381> screen = Robolectric.buildActivity(Podcast26381.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Both the three laid-out rows and a PLAYLIST_SAVED event are required, since the rows
        // alone can appear before the save.
        assertTrue(host.runUntil(() -> list.getChildCount() == 3 && events.contains("PLAYLIST_SAVED"), 15000));
        return screen;
    }

    /** Leaves the list screen; its stop saves the playlist once more. */
    private void close(ActivityController<Podcast26381> screen) {
        // Clears first, so the wait below can only see the save made by this close.
        events.clear();
        screen.pause().stop().destroy();
        assertTrue(host.runUntil(() -> events.contains("PLAYLIST_SAVED"), 5000));
    }

    /**
     * Titles come from laid-out child views, so only rows on screen are counted.
     */
    private static List<String> titles(Podcast26381 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
