/*
 * Checks how Playlist moves at the list's ends under each repeat mode, and a save-and-load round
 * trip of its file. The playlist helper builds numbered episodes with RSS type, shuffle on and
 * repeat all, and the file test expects each of those back after loading. A truncated file must
 * fail as unreadable, not as missing, and leave the status FAILED.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules the player and the playlist manager rest on: moving at the ends of the list
 * under each repeat mode, and the saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // The fresh playlist has three items and repeat all; each block below sets a mode and
        // checks the ends.
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, a fresh playlist's first next lands on 0; previous at 0 and next at 2
        // both fail, for either reason, and leave the index as it was.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat one track, a completed track stays at 2 to play again, but a manual next at
        // the end still fails and previous at 0 still fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all tracks, previous at 0 wraps to 2, and a completed track at 2 wraps to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playlistFileSavesAndLoadsThePlaylist() throws IOException {
        Playlist playlist = playlist(2);
        playlist.title = "Podcast";
        playlist.updateTime = 1234L;
        // Taken before the save, so the file's timestamp must fall between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "round_trip.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round_trip.json");
        assertEquals(Playlist.PlaylistFile.FileStatus.FINISHED, file.status);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(file, app, (byte) 0);
        assertEquals(playlist.items, loaded.items);
        assertEquals("Podcast26381/podcast_playlist_0", loaded.playlistId);
        assertEquals("Podcast", loaded.title);
        assertEquals(Playlist.PlaylistType.RSS, loaded.playlistType);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // The loaded playlist keeps the builder's timestamp of 1000, which is separate from the
        // file's save time checked above.
        assertEquals(playlist.timestamp, loaded.timestamp);
        assertEquals(1234L, loaded.updateTime);
        // activityName is the simple name, taken from the builder's full detail activity class
        // name.
        assertEquals("Podcast26381_Episode", loaded.activityName);

        // A file that isn't a saved playlist is unreadable, not missing.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // JSON cut off right after the items array opens.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        try {
            broken.load(app, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("reported as missing");
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistFile.FileStatus.FAILED, broken.status);
        }
    }

    private Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Podcast26381/podcast_playlist_0";
        builder.items = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://127.0.0.1:8765/episode" + i + ".wav";
            item.title = "Episode " + i;
            item.description = "Episode number " + i;
            item.album = "Sample Podcast";
            item.artist = "The host";
            item.pubDate = "Mon, 02 Nov 2026 08:00:00 +0000";
            item.duration = 61 * i;
            // Durations are 61 × i, giving 61, 122 and 183 for a three-item playlist.
            item.type = AudioItem.TrackType.REMOTE_FILE;
            builder.items.add(item.build());
        }
        builder.timestamp = 1000L;
        builder.playlistType = Playlist.PlaylistType.RSS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.detailActivityClassName = "cloud.torviria.AhmadAlNufais.Podcast26381_Episode";
        return builder.build();
    }
}
