/*
 * Launches the list screen as the app starts and drives it together with the episode page and the
 * preferences screen through clicks, menu items and context items. It checks texts, toasts,
 * started intents, saved preferences and the audio service's playlist. Pages are reached as a user
 * reaches them: a row tap records an intent, and the page is built from that intent. The last
 * tests check the scrim layouts' drawing on a recording canvas and the time formatter at the hour
 * boundary.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The list screen, the episode page and the preferences screen, driven from the app's start:
 * opening an episode, going back, the current track, sharing, repeat modes, the play-mode
 * preference, recreation, and the scrim layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Row 1's episode URL, which is the end of the share text and the file the cache is checked
     * for.
     */
    private static final String EPISODE_2 = "http://127.0.0.1:8765/episode2.wav";

    /** Starts the list as the launcher does and waits for the feed's three rows. */
    static Podcast26381 launchList(AppHost host) {
        // Waits for both the adapter and three laid-out rows, because callers read rows by child
        // index.
        Podcast26381 list = Robolectric.buildActivity(Podcast26381.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 3, 15000));
        return list;
    }

    /** Taps the row and builds the episode page from the intent the tap started. */
    private static Podcast26381_Episode openRow(Podcast26381 list, int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        return startedPage(list);
    }

    private static Podcast26381_Episode startedPage(AppCompatActivity from) {
        // Fails unless the recorded start targets the episode page.
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(Podcast26381_Episode.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(Podcast26381_Episode.class, open).setup().get();
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsUp(AppCompatActivity activity) {
        // Tests the DISPLAY_HOME_AS_UP bit of the action bar's display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static MenuItem contextItem(int group, int position) {
        // A stand-alone menu item whose id is the row position and whose group selects the context
        // entry, passed straight to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void rowTapOpensEpisodePageAndUpOrBackReturns() {
        AppHost host = new AppHost();
        Podcast26381 list = launchList(host);

        Podcast26381_Episode page = openRow(list, 1);
        assertEquals("Episode 2: The Middle", text(page, R.id.title_text));
        // Row 1 opens as 2 of 3, with its own title, description and a non-empty date.
        assertEquals("2 of 3", text(page, R.id.track_text));
        assertNotEquals("", text(page, R.id.date_text));
        assertEquals("The second episode.", text(page, R.id.description_text));
        assertEquals("0:01", text(page, R.id.time_total));

        assertTrue(showsUp(page));
        // Up finishes the page, and back on a second opened page finishes it too.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
        Podcast26381_Episode again = openRow(list, 0);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisodeAndThePageKeepsItAcrossRecreation() {
        AppHost host = new AppHost();
        Podcast26381 list = launchList(host);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        ActivityController<Podcast26381_Episode> controller = Robolectric.buildActivity(
                Podcast26381_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        // Before any track is current, goto_current_track on either screen only shows the
        // no_current_track toast.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Cleared so the page's check cannot pass on the list's toast.
        ShadowToast.reset();
        shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // This context entry on row 2 makes episode 3 the current track, as the goto checks below
        // show.
        list.onContextItemSelected(contextItem(15, 2));
        host.settle();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // From the list, goto starts a new episode page for the current track.
        assertEquals("Episode 3: Endings", text(startedPage(list), R.id.title_text));
        shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
        // From an open page, goto shows the current track in that same page.
        assertEquals("Episode 3: Endings", text(controller.get(), R.id.title_text));
        // recreate destroys the page and creates it anew; the current track survives.
        controller.recreate();
        assertEquals("Episode 3: Endings", text(controller.get(), R.id.title_text));
    }

    @Test
    public void shareSendsTextBuiltFromTheEpisode() {
        AppHost host = new AppHost();
        Podcast26381 list = launchList(host);
        list.onContextItemSelected(contextItem(15, 1));
        host.settle();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Share from the list uses the current track that the context entry on row 1 set.
        assertShared(shadowOf(list).getNextStartedActivity(), "Listening to Episode 2: The Middle", EPISODE_2);

        Podcast26381_Episode page = openRow(list, 1);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertShared(shadowOf(page).getNextStartedActivity(), "Listening to Episode 2: The Middle", EPISODE_2);
    }

    private static void assertShared(Intent share, String start, String end) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the assertion message, so a failure shows the whole share text.
        assertTrue(text, text.startsWith(start) && text.endsWith(end));
    }

    @Test
    public void repeatItemIsSavedAndHandedToTheService() {
        AppHost host = new AppHost();
        Podcast26381 list = launchList(host);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // Stored as the enum's name under REPEAT_MODE in that preferences file.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("cloud.torviria.AhmadAlNufais.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS,
                host.service(AudioService.class).get().getPlaylist().repeatMode);

        // The repeat button moves on from the current mode: all, off, one track.
        list.findViewById(R.id.indicator_repeat).performClick();
        // Starting from all, the button gives off and then one track.
        assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).get().getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).get().getPlaylist().repeatMode);
    }

    @Test
    public void preferencesShowThePlayModeAndTheEpisodePagePlaysByIt() {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast26381 list = launchList(host);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        ActivityController<Podcast26381_Episode> page = Robolectric.buildActivity(
                Podcast26381_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        // The page's preferences intent is read through the list's shadow, because started
        // activities are recorded for the whole application.
        shadowOf(page.get()).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The page is paused and stopped while the preferences screen is in front.
        page.pause().stop();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Preferences", ((Toolbar) prefs.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(showsUp(prefs));
        ListPreference mode = (ListPreference) ((PodcastPreferencesFragment) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // The summary is the label of the selected entry: Stream by default, and Download after
        // DOWNLOAD is set.
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        host.settle();
        assertEquals("Download", mode.getSummary().toString());
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());

        // Back on the page, play now follows the download mode, so the cache service ends up
        // holding episode 2's file.
        page.restart().start().resume();
        host.settle();
        page.get().findViewById(R.id.play).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class).get();
        assertTrue(host.runUntil(() -> cache.hasFile(EPISODE_2), 10000));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void listComesBackAtItsScrollPosition() {
        // With the 300dp height qualifier the screen is short, so scrolling to row 2 moves the
        // first fully visible row past 0.
        AppHost host = new AppHost();
        ActivityController<Podcast26381> controller = Robolectric.buildActivity(Podcast26381.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3, 15000));
        LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
        rows.scrollToPosition(2);
        assertTrue(host.runUntil(() -> layout.findFirstCompletelyVisibleItemPosition() > 0, 5000));
        // Remembered to compare with the list launched anew.
        int first = layout.findFirstCompletelyVisibleItemPosition();

        // Left and launched anew: the position comes from the list's saved state, not the views'.
        controller.pause().stop().destroy();
        RecyclerView restored = Robolectric.buildActivity(Podcast26381.class).setup().get()
                .findViewById(R.id.recycler);
        // The new list must come back with the same first fully visible row.
        assertTrue(host.runUntil(() -> restored.getAdapter() != null && ((LinearLayoutManager) restored
                .getLayoutManager()).findFirstCompletelyVisibleItemPosition() == first, 15000));
    }

    @Test
    public void scrimLayoutsPaintTheScrimOverTheInsetStrips() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80FF0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        // Insets of 10 at the top and 20 at the bottom; on a 100×100 layout that gives strips from
        // 0 to 10 and from 80 to 100.
        frame.fitSystemWindows(new Rect(0, 10, 0, 20));
        linear.fitSystemWindows(new Rect(0, 10, 0, 20));
        for (View layout : new View[] { frame, linear }) {
            layout.layout(0, 0, 100, 100);
            // The canvas records what is drawn, the same on every machine.
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            layout.draw(canvas);
            // The canvas records rectangles in draw order: the top strip first, then the bottom.
            assertScrim(shadowOf(canvas).getDrawnRect(0), 0, 10);
            assertScrim(shadowOf(canvas).getDrawnRect(1), 80, 100);
        }
    }

    private static void assertScrim(ShadowCanvas.RectPaintHistoryEvent drawn, int top, int bottom) {
        assertEquals(new RectF(0, top, 100, bottom), drawn.rect);
        // The paint must carry exactly the attribute's color.
        assertEquals(0x80FF0000, drawn.paint.getColor());
    }

    @Test
    public void timeFormatsTurnToHoursAtTheHourBoundary() {
        // formatDuration takes seconds, so 3599 reads 59:59 and 3600 adds an hour field;
        // formatTime takes milliseconds, so 3600000 gives the same 1:00:00.
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:00", TimeFormatter.formatDuration(3600));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    }
}
