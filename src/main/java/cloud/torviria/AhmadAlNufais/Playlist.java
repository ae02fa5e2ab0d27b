/*
 * Holds an ordered list of AudioItems and a current index, which previous() and next() move
 * according to the repeat mode. A playlist comes from one of three places. Builder fills one from
 * fields the caller sets. PlaylistBuilder assembles one on a worker thread from resource arrays
 * and fetches RSS feeds over HTTP. PlaylistFile saves a playlist as UTF-8 JSON in private app
 * storage and reads it back, and the public constructor then copies the loaded playlist.
 * PlaylistFile and PlaylistBuilder have a volatile status that another thread can set to
 * cancelled, and both check it between their steps.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An ordered list of tracks with a current position. The audio service and the screens share one
 * instance, so the current index and player state follow playback.
 */
public class Playlist {
    /**
     * Compared by isSamePlaylist; Builder sets it to the name, PlaylistBuilder to the id it was
     * given.
     */
    public String playlistId;
    public String title;
    public String name;
    // Asset folder of ASSET tracks
    public String folder;
    public String author;
    public String imageUrl;
    public String description;
    // The episode page that shows this playlist's tracks; empty when unknown
    public String activityClassName = "";
    public String activityName = "";
    public PlaylistType playlistType;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Creation time: PlaylistBuilder stamps the build time, and Builder copies its own timestamp
     * field. PlaylistFile.timestamp records the save time separately.
     */
    public long timestamp;
    public long updateTime;
    /**
     * Public and replaced whole by the copy constructor and Builder, so two playlists can hold the
     * same list object.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * toJson doesn't write it and the copy constructor doesn't copy it, so a loaded playlist
     * starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // -1 when no track is current
    private int currentIndex = -1;

    public enum PlaylistType { MANUAL, RSS }

    /**
     * next() and previous() read only repeatMode; shuffleMode is stored and saved but doesn't
     * change how the index moves.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why next() is called: the user asked for it, or the player finished a track.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Used by Builder, PlaylistBuilder and fromJson. A fresh playlist has null fields apart from
     * the empty item list, the empty activity names and currentIndex -1.
     */
    private Playlist() {
    }

    /**
     * Creates a playlist from a file that has finished loading.
     *
     * @param file    the loaded file
     * @param context the caller's context
     * @param flags   reserved; no flag is defined
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // file.playlist is null until a load finishes, unless the file was made with
        // PlaylistFile(Playlist). Reading it earlier makes the next line throw
        // NullPointerException.
        Playlist saved = file.playlist;
        playlistId = saved.playlistId;
        title = saved.title;
        name = saved.name;
        folder = saved.folder;
        author = saved.author;
        imageUrl = saved.imageUrl;
        description = saved.description;
        activityClassName = saved.activityClassName;
        activityName = saved.activityName;
        playlistType = saved.playlistType;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        timestamp = saved.timestamp;
        updateTime = saved.updateTime;
        // The item list is shared with the loaded playlist, not copied. currentIndex isn't copied
        // either and stays -1.
        items = saved.items;
    }

    /**
     * Called before playlists are compared field by field. Nothing needs setting up at present.
     */
    public static void initialize() {
        // No shared state to prepare
    }

    /**
     * Returns true when the track types resource names a type that has to be expanded (a feed).
     */
    public static boolean isExpandable(Context context) {
        // Scans the resource's type names and stops at the first RSS_FEED. For example, ["ASSET",
        // "RSS_FEED"] gives true and ["ASSET"] gives false.
        for (String type : context.getResources().getStringArray(R.array.Podcast26381_track_types)) {
            if (AudioItem.TrackType.RSS_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check. After setCurrentIndex(99) on a three-item list, getCurrentItem returns null
     * and next() finds 100 past the end.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the item at the index, or null when the index is outside the list.
     */
    public AudioItem getItem(int index) {
        // For example, with three items getItem(3) and getItem(-1) both give null rather than
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean hasItem(int index) {
        return getItem(index) != null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Returns the index of the first item with the uri, or -1 when there is none.
     */
    public int indexOf(String uri) {
        // Linear scan. When several items share the uri, the lowest index is returned.
        for (int i = 0; i < items.size(); i++) {
            if (EqualityUtil.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the previous track. Before the first track it wraps to the last under ALL_TRACKS
     * and otherwise stays.
     *
     * @return true when the current index changed
     */
    public boolean previous() {
        // With no current track (-1) the index is also below zero, so the same wrap-or-stay rule
        // applies. Example: with three items under ALL_TRACKS, currentIndex 0 becomes 2.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the next track by the repeat mode. A finished track under ONE_TRACK stays current
     * so it plays again; past the last track ALL_TRACKS wraps to the first and the other modes
     * stop. With no current track the first one becomes current.
     *
     * @return true when there is a track to play, false when the end stops playback
     */
    public boolean next(AdvanceReason reason) {
        // An empty list always stops playback, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // A repeat happens only on completion; a manual next under ONE_TRACK advances like OFF.
        // The -1 check lets a first call with no current track pick index 0.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED && currentIndex != -1) {
            return true;
        }
        // Example with three items: -1 becomes 0, and 1 becomes 2. From 2 the index would be 3;
        // ALL_TRACKS wraps it to 0, and the other modes return false and leave currentIndex at 2.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Returns true when the other playlist has the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so two playlists with different items but one id count as the
        // same.
        return other != null && EqualityUtil.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a playlist from fields the caller fills in.
     */
    public static class Builder {
        public enum Status { STARTED, CANCELLED, FINISHED }

        public String name;
        // Lets the caller mark its own filling of items as started, cancelled or finished
        public Status status;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public PlaylistType playlistType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        // Full class name of the activity that shows one track
        public String detailActivityClassName;

        public Builder(Context context) {
        }

        /**
         * Makes the playlist. The name doubles as its id, and the activity name is the simple
         * name of detailActivityClassName.
         */
        public Playlist build() {
            // When items is null the playlist keeps its own empty list. Otherwise the caller's
            // list is used directly, and later changes to it show in the playlist.
            Playlist playlist = new Playlist();
            playlist.playlistId = name;
            playlist.name = name;
            if (items != null) {
                playlist.items = items;
            }
            playlist.timestamp = timestamp;
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A null detailActivityClassName leaves activityClassName null, while activityName
            // keeps its default "".
            playlist.activityClassName = detailActivityClassName;
            if (detailActivityClassName != null) {
                // The text after the last dot: "app.ui.EpisodeActivity" gives "EpisodeActivity". A
                // name without a dot gives lastIndexOf -1, so substring(0) keeps the whole name.
                playlist.activityName = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder. Another
     * thread may set status to CANCELLED; a load checks it between its steps and then stops.
     */
    public static class PlaylistFile {
        public enum FileStatus { STARTED, IN_PROGRESS, CANCELLED, FAILED, FINISHED }

        /**
         * Null until load or save first runs; volatile so that a CANCELLED written by another
         * thread is seen by advance().
         */
        public volatile FileStatus status;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Set by the PlaylistFile(Playlist) constructor or by a load that finished; save() needs
         * it to be non-null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Returns true while an operation runs, and after a cancel stopped it before it
         * finished, since its data is then incomplete.
         */
        public boolean isBusy() {
            // FAILED, FINISHED and a never-run null status all give false.
            return status == FileStatus.STARTED || status == FileStatus.IN_PROGRESS || status == FileStatus.CANCELLED;
        }

        /**
         * Reads the named file. Ends FINISHED with the playlist and timestamp set, FAILED when
         * it can't, or left CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or isn't a saved playlist
         */
        public void load(Context context, String name) throws IOException {
            // The steps are: read the whole file, check for a cancel, parse, check again, then
            // publish the playlist and timestamp.
            status = FileStatus.STARTED;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException, which is an IOException, for a
                // missing file. The second catch sets FAILED and rethrows it.
                try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                    char[] buffer = new char[8192];
                    for (int count; (count = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, count);
                    }
                }
                // A cancel that arrived during the read makes this return with the status left
                // CANCELLED and with playlist and timestamp unchanged.
                if (!advance(FileStatus.IN_PROGRESS)) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                // Parsing can't be interrupted, so the flag is checked again before anything is
                // published. A cancel after this point still leaves the status CANCELLED while the
                // new playlist is already stored.
                if (status == FileStatus.CANCELLED) {
                    return;
                }
                playlist = loaded;
                // A file without savedAt fails here with JSONException, so the load ends FAILED.
                timestamp = json.getLong("savedAt");
                advance(FileStatus.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                status = FileStatus.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            } catch (IOException e) {
                status = FileStatus.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the named file, stamped with the current time.
         */
        public void save(Context context, String name) throws IOException {
            // The playlist must be set first; a null playlist makes toJson throw
            // NullPointerException, which neither catch here handles.
            status = FileStatus.STARTED;
            try {
                timestamp = System.currentTimeMillis();
                // Serialising fully before openFileOutput means a JSON error can't leave an
                // existing file truncated. MODE_PRIVATE replaces the earlier contents.
                byte[] data = toJson(playlist).put("savedAt", timestamp).toString().getBytes("UTF-8");
                // The result of advance is ignored, so a cancelled save still writes the file, and
                // its status stays CANCELLED.
                advance(FileStatus.IN_PROGRESS);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                advance(FileStatus.FINISHED);
            } catch (JSONException e) {
                status = FileStatus.FAILED;
                throw new IOException("Playlist can't be written to " + name, e);
            } catch (IOException e) {
                status = FileStatus.FAILED;
                throw e;
            }
        }

        // Sets the status unless another thread has cancelled the operation.
        private boolean advance(FileStatus next) {
            // Once CANCELLED, no later step can move the status back to IN_PROGRESS or FINISHED.
            if (status == FileStatus.CANCELLED) {
                return false;
            }
            status = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Enum fields are written by name, so renaming a constant makes older files fail
                // to load.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("pubDate", item.pubDate)
                        .put("duration", item.duration).put("type", nameOf(item.type)));
            }
            // A null value leaves its key out, and reading a missing key gives null again.
            return new JSONObject().put("playlistId", playlist.playlistId).put("title", playlist.title)
                    .put("name", playlist.name).put("folder", playlist.folder).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                    .put("activityClassName", playlist.activityClassName).put("activityName", playlist.activityName)
                    .put("playlistType", nameOf(playlist.playlistType)).put("shuffleMode", nameOf(playlist.shuffleMode))
                    .put("repeatMode", nameOf(playlist.repeatMode)).put("timestamp", playlist.timestamp)
                    .put("updateTime", playlist.updateTime).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = text(json, "playlistId");
            playlist.title = text(json, "title");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.description = text(json, "description");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.activityName = text(json, "activityName");
            playlist.playlistType = constant(PlaylistType.class, text(json, "playlistType"));
            playlist.shuffleMode = constant(ShuffleMode.class, text(json, "shuffleMode"));
            playlist.repeatMode = constant(RepeatMode.class, text(json, "repeatMode"));
            // timestamp, updateTime, items and each item's duration are required; if one is
            // missing, getLong, getJSONArray or getInt throws JSONException.
            playlist.timestamp = json.getLong("timestamp");
            playlist.updateTime = json.getLong("updateTime");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = text(entry, "uri");
                item.title = text(entry, "title");
                item.description = text(entry, "description");
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.pubDate = text(entry, "pubDate");
                item.duration = entry.getInt("duration");
                // A missing or null type gives a null TrackType rather than an error.
                item.type = constant(AudioItem.TrackType.class, text(entry, "type"));
                playlist.items.add(item.build());
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key and for a JSON null, so both read back as null,
            // matching how toJson drops null values.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name) {
            // An unknown name throws IllegalArgumentException, which load() reports as an
            // unreadable file.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }

    /**
     * Builds a playlist from the track resource arrays on a worker thread. A feed entry is
     * fetched and each of its items becomes a track. cancel() may be called from another thread;
     * build() then stops between entries or feed items and returns null.
     */
    public static class PlaylistBuilder {
        public enum BuildState { NOT_STARTED, STARTED, IN_PROGRESS, CANCELLED, FINISHED, FAILED }

        // Connect and read timeout of a feed request, in milliseconds
        private static final int TIMEOUT_MILLIS = 15000;

        public String folder;
        public String author;
        public String imageUrl;
        public String description;
        /**
         * Walks NOT_STARTED, STARTED, IN_PROGRESS, and then FINISHED, FAILED or CANCELLED.
         */
        public volatile BuildState state = BuildState.NOT_STARTED;

        private final String id;
        private final String name;
        /**
         * The loops check this flag rather than state, because build() overwrites state with its
         * own progress and could replace a CANCELLED set during those writes.
         */
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Sets the entries to build from: four arrays of the same length, one entry per index.
         * The types are TrackType names.
         */
        public PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are stored, not copied. addEntries must come before build(), which reads
            // files.length.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            cancelled = true;
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Builds the playlist.
         *
         * @return the playlist, or null when a feed can't be fetched or read (state FAILED) or
         * the build was cancelled
         */
        public Playlist build() {
            state = BuildState.STARTED;
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            // These are defaults; the type becomes RSS as soon as any feed entry is met.
            playlist.playlistType = PlaylistType.MANUAL;
            playlist.repeatMode = RepeatMode.OFF;
            playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
            state = BuildState.IN_PROGRESS;
            try {
                // The flag is checked before each entry. titles, descriptions and trackTypes are
                // read at index i, so each must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name throws IllegalArgumentException, which ends the whole
                    // build as FAILED.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.RSS_FEED) {
                        playlist.playlistType = PlaylistType.RSS;
                        // A feed's items are appended in document order at that entry's place in
                        // the list, between the neighbouring entries' tracks.
                        addFeedItems(files[i], playlist.items);
                    } else {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        playlist.items.add(item.build());
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                e.printStackTrace();
                state = BuildState.FAILED;
                return null;
            }
            // A cancel during the loop returns null even when some tracks were already built.
            if (cancelled) {
                state = BuildState.CANCELLED;
                return null;
            }
            // The timestamp is set only when the build succeeds.
            playlist.timestamp = System.currentTimeMillis();
            state = BuildState.FINISHED;
            return playlist;
        }

        // Fetches an RSS feed and adds one REMOTE_FILE track per <item> that has an enclosure.
        private void addFeedItems(String feedUrl, ArrayList<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " fetching " + feedUrl);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // Without namespace processing a tag keeps its prefix, as in "itunes:duration".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding leaves the parser to find the charset from the XML
                    // declaration.
                    parser.setInput(in, null);
                    // Non-null only between <item> and </item>. Tags outside an item, such as the
                    // channel's own title and description, are therefore ignored.
                    AudioItem.Builder item = null;
                    boolean rss = false;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        // Records that an <rss> element appeared anywhere, which the check after
                        // the loop requires.
                        if (event == XmlPullParser.START_TAG && "rss".equals(tag)) {
                            rss = true;
                        } else if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            item = new AudioItem.Builder();
                            item.type = AudioItem.TrackType.REMOTE_FILE;
                        } else if (event == XmlPullParser.START_TAG && item != null) {
                            if ("title".equals(tag)) {
                                item.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                item.description = parser.nextText();
                            } else if ("pubDate".equals(tag)) {
                                item.pubDate = parser.nextText();
                            } else if ("itunes:duration".equals(tag)) {
                                item.duration = parseDuration(parser.nextText());
                            } else if ("enclosure".equals(tag)) {
                                // A missing url attribute leaves uri null, and the item is then
                                // dropped at </item>.
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                            // An item without an enclosure has nothing to play and is skipped.
                            if (item.uri != null) {
                                items.add(item.build());
                            }
                            item = null;
                        }
                    }
                    // A document that isn't RSS, or one cut off with elements still open, is no feed.
                    if (!cancelled && (!rss || parser.getDepth() != 0)) {
                        throw new XmlPullParserException("Not a complete RSS feed: " + feedUrl);
                    }
                }
            } finally {
                // Runs on success and on every exception, including the non-200 one, so the
                // connection is always released.
                connection.disconnect();
            }
        }

        // Reads an itunes:duration, "h:mm:ss", "m:ss" or plain seconds, as seconds; 0 when unreadable.
        private static int parseDuration(String text) {
            // Each colon part multiplies the total by 60 and adds itself. "1:02:03" gives
            // (1*60+2)*60+3 = 3723, "45:10" gives 2710, and "90" gives 90. An empty text or "1:xx"
            // fails parseInt and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
