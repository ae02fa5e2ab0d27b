/*
 * Drives one MediaPlayer at a time through a playlist. Intents reach onStartCommand and go to
 * handlePlay, pause, stop or move, which end in startTrack. startTrack picks a source (an asset, a
 * local file, a downloaded copy or the network) and prepares it asynchronously. The player's
 * callbacks onPrepared, onCompletion and onError continue the chain on the main thread, and every
 * state change passes through setState, which updates the shared Playlist, the cache status and
 * the foreground notification together. The static instance field and the Handler-posted hooks let
 * the playlist manager hand over loaded or expanded playlists from its worker thread, and nothing
 * plays until a playlist has been handed over.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The service is both started (commands arrive
 * as intents: PLAY, PAUSE, STOP, NEXT, PREVIOUS, each of which may set the player type) and bound
 * (the screens read its state through a ServiceBinder; the START intent reaches it only through
 * bindService). It shares the playlist instance the screens hand over and keeps that playlist's
 * current index and player state in step with playback. Every change is announced on
 * LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lies between startTrack and onPrepared: setState leaves the cache status alone in
     * that state, and updateForeground keeps whatever foreground mode is already in effect.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Intent actions answered by onStartCommand; the getAction getters at the end of the class
     * expose the same strings to callers.
     */
    private static final String ACTION_PREFIX = "cloud.torviria.AhmadAlNufais.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    /**
     * Prefix of every extra key, used both on incoming commands and on outgoing broadcasts;
     * BROADCAST is the prefix newBroadcast puts before each broadcast action.
     */
    private static final String EXTRA = "cloud.torviria.AhmadAlNufais.extra.";
    private static final String BROADCAST = "cloud.torviria.AhmadAlNufais.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1001;

    /** The downloaded copies of episodes are listed in this cache file's map. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static hooks. Set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra of any command intent, and kept when the extra is absent;
     * the service only echoes it back in STATE_CHANGED and getPlayerType.
     */
    public int playerType;
    /** Mirrors the index of the track being played (or last played); -1 before any. */
    public int trackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
     * test it because MediaPlayer does not allow those calls before preparation completes.
     */
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    /** The item loaded into the player; null before the first track. */
    private AudioItem currentItem;
    /** True when the current track comes from the network rather than a local copy. */
    private boolean streaming;
    /** Position in ms to seek to once the player is prepared. */
    private int pendingSeek;
    /** A PLAY request waiting for the playlist it names to be loaded. */
    private Intent pendingPlay;
    /**
     * Only stored and read through setActive and isActive; the service itself never acts on it.
     */
    private boolean active;
    /**
     * Off until setNotificationEnabled(true); while it is off the service never enters the
     * foreground.
     */
    private boolean notificationEnabled;
    /**
     * Records whether startForeground is in effect, so stopForeground is called only after a
     * matching start.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Publishing the instance lets the static playlist hooks find the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The instance check below keeps a destroy from clearing a newer instance that has already
        // replaced this one.
        releasePlayer();
        setInForeground(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new wrapper around this service, and callers reach the public methods
        // below through it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Every action, even PAUSE or STOP, may change the player type.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                move(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                move(false);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager (on its worker thread) once a playlist file is loaded. A
     * PLAY request waiting for a playlist of this id takes the playlist and plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The callback comes from a worker thread, so the work is posted to the main thread, where
        // all other playback state changes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a waiting PLAY whose PLAYLIST_ID equals the loaded playlist's id consumes
                // it. A second PLAY for another playlist overwrites pendingPlay, so only the
                // newest request is honoured.
                if (service == null || service.pendingPlay == null || loaded == null
                        || loaded.playlistId == null || !loaded.playlistId.equals(
                                service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    return;
                }
                // pendingPlay is cleared before handlePlay runs so the request cannot park itself
                // again; because the ids now match, handlePlay goes straight to play.
                Intent request = service.pendingPlay;
                service.pendingPlay = null;
                service.setPlaylist(loaded);
                service.handlePlay(request);
            }
        });
    }

    /**
     * Called by the playlist manager once a playlist has been expanded. A running service that
     * holds a playlist of the same id takes the new instance and keeps its current index.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Nothing happens when no playlist is held, when the held one is already this
                // instance, or when isSamePlaylist rejects it.
                if (service == null || service.playlist == null || expanded == null
                        || service.playlist == expanded || !service.playlist.isSamePlaylist(expanded)) {
                    return;
                }
                // The old current index carries over only when the expanded playlist accepts it;
                // otherwise expanded keeps its own index.
                int index = service.playlist.getCurrentIndex();
                if (expanded.isValidIndex(index)) {
                    expanded.setCurrentIndex(index);
                }
                // The player state is copied as well, so callers reading the playlist see the same
                // state as before the swap.
                expanded.playerState = service.playerState;
                service.playlist = expanded;
            }
        });
    }

    /**
     * A PLAY request that names a playlist the service does not hold waits: the load intent it
     * carries is sent and the request runs when onPlaylistLoaded hands that playlist over.
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: the service holds playlist "a" and a PLAY names "b", so the intent is parked
        // and the load intent fired. A PLAY with no id, or one naming "a", plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlay = intent;
            // Without a load intent the request still waits, and runs only if a playlist with that
            // id is loaded some other way. A cancelled load intent drops the request.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        // TRACK_INDEX defaults to -1 (the current track) and SEEK_TO to 0 (the start).
        play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", 0));
    }

    /**
     * Plays the given index (-1: the playlist's current index, or 0). A paused player on the same
     * track resumes; a player already busy with that track is left alone.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: a playlist whose current index is -1 plays from 0, and one at index 3 plays
            // 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A Preparing or Playing player on the same item is left untouched, so repeated PLAY
        // requests do not restart the track, and their seekTo is ignored.
        if (player != null && item.matches(currentItem) && playerState != PlayerState.Stopped) {
            if (playerState == PlayerState.Paused) {
                player.start();
                // setTrack runs again so the playlist's current index points at the resumed item.
                setTrack(index, item);
                setState(PlayerState.Playing);
                // The position is broadcast so the screens can resync their progress display on
                // resume.
                broadcastPosition(player.getCurrentPosition());
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /** Loads the track at index into a new player and prepares it asynchronously. */
    private void startTrack(int index, int seekTo) {
        // The previous player is always released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // An index outside the playlist leaves no player at all and reports Stopped.
            setState(PlayerState.Stopped);
            return;
        }
        // setTrack runs before any source is opened, so a failure while opening still names this
        // track in onError's message.
        setTrack(index, item);
        // Kept until onPrepared seeks there; a seekTo call during preparation overwrites it.
        pendingSeek = seekTo;
        player = new MediaPlayer();
        // STREAM_MUSIC routes playback through the media volume.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset first; only the last branch, the one with no local copy, sets it.
            streaming = false;
            String cachedPath;
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one: folder "x" with uri
                // "a.mp3" opens "x/a.mp3".
                boolean hasFolder = playlist.folder != null && playlist.folder.length() > 0;
                AssetFileDescriptor fd = getAssets().openFd(hasFolder ? playlist.folder + "/" + item.uri : item.uri);
                // The offset and length are passed because an asset descriptor can point into the
                // package file rather than at a whole file.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
            } else if ((cachedPath = getCachedPath(item.uri)) != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; playback begins in onPrepared, or onError runs if
            // preparation fails.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (Exception e) {
            // An unreadable source (missing asset or file, bad uri) fails like a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The path of the downloaded copy of uri, or null when the cache holds none. */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map != null && map.hasFile(uri)) {
            String path = map.getFilePath(uri);
            // A map entry is used only while its file still exists, so a deleted copy makes the
            // track stream again.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The screens show a track's playback state from its cache entry (the list's rows, the
     * episode page's status line), so the entry follows the player.
     */
    private static void setCacheStatus(AudioItem item, CacheItem.CacheStatus status) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // Without a cache map, or without an item, the status update is skipped.
        if (map != null && item != null) {
            map.setStatus(item.uri, status);
        }
    }

    /** Makes index the current track, announcing a new index and a new now-playing text. */
    private void setTrack(int index, AudioItem item) {
        // The old text and index are read before the fields change, so each broadcast below fires
        // only on a real change.
        String oldText = getNowPlayingText();
        int oldIndex = trackIndex;
        // Switching to a different item marks the one left behind as STOPPED, so its row stops
        // showing playing or paused.
        if (currentItem != null && !currentItem.matches(item)) {
            setCacheStatus(currentItem, CacheItem.CacheStatus.STOPPED);
        }
        trackIndex = index;
        currentItem = item;
        // The shared playlist's index follows, so every holder of that instance sees the move.
        playlist.setCurrentIndex(index);
        if (oldIndex != index) {
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(intent);
        }
        if (!oldText.equals(getNowPlayingText())) {
            broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void pause() {
        // PAUSE is ignored unless the player is playing; a preparing track still starts once it is
        // prepared.
        if (player != null && playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The player is dropped entirely, so a later play prepares the track again.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** NEXT and PREVIOUS: move in the playlist and play there, or stop when it can't move. */
    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }
        // NEXT passes MANUAL, while onCompletion passes TRACK_COMPLETED to the same method.
        boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (moved) {
            // Playback restarts from 0 even when the same index comes back, because startTrack
            // always builds a new player.
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even without a player, so getPosition and getDuration fall back to
        // -1 and 0.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek of 0 or less is skipped, since the player starts at the beginning anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlayerState.Playing);
        // Example: a pendingSeek of 45000 seeks to 45 s and broadcasts 45000 as the starting
        // position.
        broadcastPosition(Math.max(pendingSeek, 0));
    }

    /** At a track's end the playlist's repeat mode decides: the same track, the next, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, the playlist's modes leave no track to go to, and the service
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        // stop also marks the cache entry STOPPED and leaves the foreground.
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
        // Returning true tells MediaPlayer the error has been handled, so onCompletion is not
        // called after it.
        return true;
    }

    private void setState(PlayerState state) {
        playerState = state;
        // After this call the service and the shared playlist always hold the same state.
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Playing maps to STREAMING or PLAYING depending on the source, Paused to PAUSED and
        // Stopped to STOPPED, while Preparing leaves the entry as it was.
        if (state == PlayerState.Playing) {
            setCacheStatus(currentItem, streaming
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else if (state != PlayerState.Preparing) {
            setCacheStatus(currentItem, state == PlayerState.Paused
                    ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // getCurrentItem substitutes AudioItem.empty() before any track, so this extra is never
        // null.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        updateForeground();
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        // getCurrentItem never returns null, so this reads an item's uri even before the first
        // track.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must accept that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Runs in the foreground, with a notification, while playing with notifications enabled. */
    private void updateForeground() {
        if (playerState == PlayerState.Playing && notificationEnabled) {
            setInForeground(true);
        } else if (playerState != PlayerState.Preparing) {
            setInForeground(false);
        }
    }

    private void setInForeground(boolean on) {
        if (on) {
            // Notification channels exist only from Android O on; creating an existing channel
            // again is allowed, so it happens on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_service_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
            // Each call builds a notification with the current title, so calling it again while in
            // the foreground refreshes the text.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .build());
            foreground = true;
        } else if (foreground) {
            // true removes the notification as well.
            stopForeground(true);
            foreground = false;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the given instance: its current index and player state follow playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        // Applies at once: enabling while playing enters the foreground, and disabling leaves it.
        updateForeground();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track text when nothing is loaded or the item has no title.
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The playback position in ms, or -1 without a prepared player. */
    public int getPosition() {
        // Example: while a track prepares, this returns -1 and getDuration returns 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's duration in ms, or 0 without a prepared player. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Before preparation completes, the position is stored and applied in onPrepared; it is
        // broadcast either way.
        if (prepared) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
        broadcastPosition(position);
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track plays (or is loaded) from the network. */
    public boolean isStreaming() {
        // This and isPlayingLocal are both false when stopped; otherwise exactly one is true.
        return playerState != PlayerState.Stopped && streaming;
    }

    /** True while the current track plays (or is loaded) from a downloaded copy, a file or an asset. */
    public boolean isPlayingLocal() {
        return playerState != PlayerState.Stopped && !streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for a later playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }
}
