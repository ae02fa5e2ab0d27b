/*
 * Drives AudioService from the list screen and the episode page, then checks the service's state,
 * the screens' views and the service's notification. Before each test, startApp registers a
 * one-minute media entry with ShadowMediaPlayer for every episode URL. It then waits for the
 * list's three rows and for the service's playlist. The helpers click rows, pick context-menu
 * entries or press the control buttons. They then wait through the host's runUntil and settle, or
 * move the main looper's clock with advance, so a track's end or a scheduled error comes due
 * without real waiting.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the feed's episodes from the app's screens through AudioService, with ShadowMediaPlayer
 * standing in for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The %d is the episode's 1-based number, so row 0 plays episode1.wav and trackIndex 1 plays
     * episode2.wav.
     */
    private static final String EPISODE = "http://127.0.0.1:8765/episode%d.wav";
    /**
     * Each episode's length in milliseconds as ShadowMediaPlayer reports it; tests advance the
     * clock 500 ms past it to reach a track's end.
     */
    private static final int DURATION = 60000;

    private AppHost host;
    private Podcast26381 list;
    private RecyclerView rows;

    @Before
    public void startApp() {
        host = new AppHost();
        for (int i = 1; i <= 3; i++) {
            // ShadowMediaPlayer looks up media info by data source; the second argument is the
            // preparation delay, here zero.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format(EPISODE, i)),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        list = Robolectric.buildActivity(Podcast26381.class).setup().get();
        rows = list.findViewById(R.id.recycler);
        // Both conditions are needed, because the helpers read rows by child index and the tests
        // read the service's playlist state.
        assertTrue(host.runUntil(() -> rows.getChildCount() == 3 && service().getPlaylist() != null, 15000));
    }

    /**
     * Fetched again on every call, so each check reads the instance the host currently holds.
     */
    private AudioService service() {
        return host.service(AudioService.class).get();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs what falls due on the way,
     * such as playback completion and scheduled player errors.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a row: the list opens the episode page through AdLoader.launch. */
    private Podcast26381_Episode openEpisode(int position) {
        rows.getChildAt(position).performClick();
        // The tap only records the start intent, so the page is built from that intent and the
        // host is settled afterwards.
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast26381_Episode page =
                Robolectric.buildActivity(Podcast26381_Episode.class, open).setup().get();
        host.settle();
        return page;
    }

    /** Long-presses a row and picks the entry of the given context-menu group. */
    private void pickFromRow(int position, int group) {
        // The row's context-menu callback fills the builder; the first entry in the requested
        // group is passed to the list as if chosen, and the loop stops there.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                list.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no entry carries the group, so a missing menu entry fails at this
        // point.
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    /** Context menu Stream on a row, until the service plays it. */
    private void stream(int position) {
        pickFromRow(position, 14);
        // The trackIndex check matters when another episode is already playing, because isPlaying
        // alone would hold before the switch.
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == position, 5000));
    }

    private String rowStatus(int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.item_status)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void episodePagePlaysSeeksRewindsPausesAndStops() {
        Podcast26381_Episode page = openEpisode(0);
        View play = page.findViewById(R.id.play);
        View pause = page.findViewById(R.id.pause);
        TextView status = page.findViewById(R.id.status_text);
        TextView time = page.findViewById(R.id.time_current);
        SeekBar seekBar = page.findViewById(R.id.seekbar);

        play.performClick();
        // The page shows Streaming right after the click, before the service reports playing, and
        // still shows it afterwards.
        assertEquals("Streaming", status.getText().toString());
        assertTrue(host.runUntil(() -> service().isPlaying(), 5000));
        assertTrue(service().isStreaming());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Streaming", status.getText().toString());

        advance(3000);
        // The seek bar counts milliseconds, like getPosition: after 3000 ms of clock, progress
        // must be at least 2000.
        assertTrue(seekBar.getProgress() >= 2000);
        // Calling the listener with fromUser true stands for a drag; idling the looper delivers
        // the seek, so the position lands between 30000 and 31000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().getPosition() >= 30000 && service().getPosition() < 31000);

        shadowOf(page).clickMenuItem(R.id.rewind);
        host.settle();
        // Rewind returns to the start: the position is under one second and the current-time label
        // reads 0:00.
        assertTrue(service().getPosition() < 1000);
        assertEquals("0:00", time.getText().toString());

        pause.performClick();
        assertTrue(host.runUntil(() -> service().isPaused(), 5000));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("Paused", status.getText().toString());

        shadowOf(page).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        // After stop, the status text is empty rather than Paused.
        assertEquals("", status.getText().toString());
    }

    @Test
    public void listContextMenuAndControlButtonsDriveTheService() {
        stream(1);
        host.settle();
        // Only the playing row shows a status, and row 0 stays blank.
        assertEquals("Streaming", rowStatus(1));
        assertEquals("", rowStatus(0));
        Notification playing = shadowOf(service()).getLastForegroundNotification();
        // The foreground notification's text is the playing episode's title.
        assertEquals("Episode 2: The Middle", shadowOf(playing).getContentText().toString());

        list.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(() -> service().isPaused(), 5000));
        list.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == 1, 5000));
        list.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == 2, 5000));
        list.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == 1, 5000));
        list.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        host.settle();
        assertEquals("Stopped", rowStatus(1));
        // After stop, row 1 keeps Stopped and remains the activated row.
        assertTrue(rows.getChildAt(1).isActivated());

        // Next while nothing plays: the next row becomes the list's selection.
        list.findViewById(R.id.next).performClick();
        host.settle();
        assertTrue(rows.getChildAt(2).isActivated());
        assertFalse(rows.getChildAt(1).isActivated());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // With repeat off, the end of the last episode stops the service and leaves trackIndex at
        // 2.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        stream(2);
        advance(DURATION + 500);
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        assertEquals(2, service().trackIndex);

        // With repeat single, the end restarts the same episode: it plays again at index 1, with
        // the position back under one second.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        stream(1);
        advance(DURATION + 500);
        assertTrue(host.runUntil(() -> service().isPlaying(), 5000));
        assertEquals(1, service().trackIndex);
        assertTrue(service().getPosition() < 1000);

        // With repeat "all" the last episode's end wraps to the first, and the open page follows.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // The service is stopped before the page's play starts episode 3 at index 2.
        list.findViewById(R.id.stop).performClick();
        host.settle();
        Podcast26381_Episode page = openEpisode(2);
        page.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == 2, 5000));
        advance(DURATION + 500);
        assertTrue(host.runUntil(() -> service().isPlaying() && service().trackIndex == 0, 5000));
        host.settle();
        // The open page follows the wrap from index 2 to 0, showing the first episode, 1 of 3, and
        // its pause button.
        assertEquals("Episode 1: Beginnings", text(page, R.id.title_text));
        assertEquals("1 of 3", text(page, R.id.track_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousStopAtTheListsEnds() {
        // Next at the last row stops instead of wrapping, and trackIndex stays at 2.
        stream(2);
        list.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        assertEquals(2, service().trackIndex);

        // Prev at the first row also stops, and index 0 is kept.
        stream(0);
        list.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        assertEquals(0, service().trackIndex);
    }

    @Test
    public void playerErrorIsBroadcastAndStopsAndShowsOnTheListAndTheEpisodePage() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Adding info for episode 1's source again replaces the entry made in startApp, so only
        // row 0 fails, 1000 ms into playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format(EPISODE, 1)), broken);
        Podcast26381_Episode page = openEpisode(0);
        page.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying(), 5000));
        // 1500 ms passes the error's 1000 ms offset.
        advance(1500);
        assertTrue(host.runUntil(() -> service().isStopped(), 5000));
        host.settle();
        // The failure shows both in the list's title line and in the page's status.
        assertEquals("Unable to play Episode 1: Beginnings", text(list, R.id.track_title));
        assertEquals("Error", text(page, R.id.status_text));
    }

    @Test
    public void downloadAndPlayIntentLoadsThePlaylistIntoAFreshService() throws Exception {
        // The playlist file must exist first; the fresh service later holds a playlist with the
        // saved playlist's id.
        assertTrue(host.runUntil(() -> new File(list.getFilesDir(), "Podcast26381_playlist.json").exists(), 5000));
        PendingIntent play = Podcast26381.createPlayPendingIntent(list, service().getPlaylist(), 1,
                "Episode 2: The Middle", RequestCodes.next());
        // A new AudioService is started directly with the pending intent's saved intent, apart
        // from the instance the host holds.
        AudioService fresh = Robolectric.buildService(AudioService.class,
                shadowOf(play).getSavedIntent()).create().startCommand(0, 1).get();
        // The playlist is still absent when the start command returns and arrives later, so the
        // next check waits for index 1 to play.
        assertNull(fresh.getPlaylist());
        assertTrue(host.runUntil(() -> fresh.isPlaying() && fresh.trackIndex == 1, 5000));
        assertEquals("Podcast26381/podcast_playlist_0", fresh.getPlaylist().playlistId);
        // Index 1 maps to episode2.wav, as in the EPISODE format.
        assertEquals("http://127.0.0.1:8765/episode2.wav", fresh.getCurrentItem().uri);
    }
}
