/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart loads the playlist from
 * Podcast26381_PlaylistManager, binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop asks the cache to save, then unbinds and unregisters them. The
 * two ServiceConnection callbacks reconcile this activity's playlist with the one the audio
 * service holds and restore saved positions. Broadcasts from the audio, downloader and cache
 * services then drive the play/pause buttons, seek bar, status text and menu visibility. The
 * fields playlist, trackIndex, audioService and cacheService are read almost everywhere, and most
 * methods check either service for null before using it.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26381_Episode
        extends AndromoActivity
{
    /**
     * Static switch checked before download entries appear: when false, onPrepareOptionsMenu hides
     * download, cancel and delete, and the context menu skips the two download entries for
     * uncached media.
     */
    private static boolean cacheEnabled;
    /**
     * Position of the podcast class in the parent activity class array, looked up once in
     * onCreate; it stays -1 when no entry matches, and showTrack passes it to ActivityTitles.get.
     */
    int activityIndex = -1;
    /**
     * True once bindService has been called for the audio service, even before onServiceConnected
     * runs; together with serviceBound it keeps onStart from binding twice and lets onStop unbind
     * a bind that is still pending.
     */
    private boolean audioBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Bound cache service, or null before the connection arrives and after onStop; every cache
     * call in this class tests it first and, for download and delete, falls back to sending an
     * intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Set in the cache onServiceConnected even when the binder's reference is empty, so onStop
     * still unbinds in that case.
     */
    private boolean cacheBound;

    /**
     * Cache counterpart of audioBindRequested: set when the bind is requested in onStart and
     * cleared in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so onCreate must run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Blinks the current time text.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        // Each tick toggles the current-time view between visible and invisible and flips
        // blinkVisible so the next tick does the opposite; until getCurrentTimeView has looked the
        // view up, ticks do nothing.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;   // Whether current time is shown on the next blink step.
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * created, which is why every visibility update checks them for null.
     */
    private MenuItem cancelDownloadItem;
    /**
     * Filled lazily by getCurrentTimeView; stopBlink and the blink runnable act on it only after
     * that lookup.
     */
    private TextView currentTimeView;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Filled lazily by hideDownloadProgress or updateDownloadProgress, whichever runs first.
     */
    private ProgressBar downloadProgress;
    private MenuItem gotoCurrentItem;
    private TextView statusView;
    private TextView totalTimeView;
    /**
     * Color given to the play/pause icons and the text views by applyColor; this initial value
     * holds until the toolbar theme or the swatch supplies one.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background color of the controls and header, taken from onToolbarSwatchReady when the swatch
     * color is not -1.
     */
    private int toolbarColor;
    /**
     * Single listener instances, so updatePlayControls can swap the buttons container's click
     * handler between play and pause by reference.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Container around the play and pause buttons; it is registered for the context menu and its
     * click handler follows the playing state.
     */
    private View buttonsView;
    /**
     * Cached seek bar view; onStop clears it and getSeekBar or setupSeekBar find it again.
     */
    private SeekBar seekBar;
    // Receives progress and status updates from the audio service.
    private AudioServiceReceiver audioReceiver;
    /**
     * Playlist the activity is showing; it is taken from Podcast26381_PlaylistManager in onStart
     * and onNewIntent, or swapped for the service's instance in onServiceConnected when both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * True only between a successful audio onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Index of the shown episode in playlist, or -1 before any has been shown; showTrack sets it
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Mode passed to playTrack by the play button and the Play context entry; onStart replaces
     * this STREAM default with the user's preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    // Used for delayed execution.
    private final Handler handler = new Handler();
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Receives the audio service, makes its playlist agree with this activity's, refreshes the
        // seek bar and menu, and restarts the paused blink when needed.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // If serviceRef yields nothing, the method returns early, leaving serviceBound false
            // and the UI untouched.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if(audioService == null)
                return;

            serviceBound = true;

            // Update the UI if necessary.
            setupSeekBar();

            // When this activity already has a playlist, the service adopts it if it holds none,
            // the service's copy replaces ours if both are the same list, and a different list in
            // the service is replaced only when it is not Preparing, Playing or Paused.
            if(playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // No playlist in the service yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // Taking the service's instance means current index and player state updated
                    // by the service are seen here directly.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's instance of the same playlist.
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // Activate this playlist if the other one hasn't started yet.
                        if(servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
                                servicePlaylist.playerState == AudioService.PlayerState.Playing ||
                                servicePlaylist.playerState == AudioService.PlayerState.Paused)
                        {
                            // The other playlist has started.
                        }
                        else
                        {
                            // The other playlist hasn't started yet.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto-current-track item depends on the service, so the menu is rebuilt now
                // that it is bound.
                supportInvalidateOptionsMenu();

                // If the shown track is the playlist's current one, the service is Paused, and its
                // current item matches, the current time starts blinking to mark the pause.
                if(audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {

                    // Is it paused?
                    AudioItem item = playlist.getCurrentItem();
                    if(item != null)
                    {
                        if(item.matches(audioService.getCurrentItem()))
                            // Blink while paused.
                            startBlink();
                    }
                }

                return;
            }

            // With no playlist of its own, the activity adopts the service's playlist only when it
            // is non-empty, its player type is 2, and it names this activity: exact class-name
            // match, or the class name containing activityName.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() <= 0 || audioService.getPlayerType() != 2)
                return;

            String currentActivity = Podcast26381_Episode.this.getClass().getName();
            // Example: with class name "cloud.torviria.AhmadAlNufais.Podcast26381_Episode" and
            // activityName "Podcast26381", contains() succeeds, so the service's current track is
            // shown.
            if(currentActivity.equals(servicePlaylist.activityClassName) || currentActivity.contains(servicePlaylist.activityName))
            {
                // There is an active playlist and it belongs to this activity.
                playlist = servicePlaylist;
                showTrack(playlist.getCurrentIndex());
            }
        }

        // Called when the service process goes away; clearing audioService makes the UI code treat
        // it as unbound until the next bind.
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Receives the cache service, loads its data, then shows status, saved position and menu
        // items for the displayed episode.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if(cacheService == null)
                return;

            // Load the cache data once the service is bound.
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast26381_cache.dat");

            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if(item != null)
                {
                    updateStatus(item.uri);

                    // If the service is playing the track displayed by this activity, skip
                    // overwriting the restored progress.
                    if(audioService == null ||
                            !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                            audioService.trackIndex != trackIndex)
                    {
                        restoreProgress(item.uri);
                    }
                }

                updateMenuItems();

                return;
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the bar and current time for the shown episode, then reposts itself after 1000
        // ms only while the service is playing, so pausing or stopping ends the loop.
        @Override
        public final void run()
        {
            if((seekBar != null) &&
                    (audioService != null) &&
                    (audioService.isPlaying() ||
                            audioService.isPaused()))
            {

                // Only the shown episode's position is shown; if the service is on another track
                // or playlist the bar is left as is, but the loop still continues while playing.
                boolean currentIsPlaying = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;

                if(currentIsPlaying)
                {
                    int pos = audioService.getPosition();
                    // A position of 0 or less is shown as "0:00" with the bar at its start.
                    if(pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the view up on first use; returns null if the layout has no such view, and callers
     * check for that.
     */
    private TextView getCurrentTimeView()
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        return currentTimeView;
    }

    private SeekBar getSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    private TextView getStatusView()
    {
        if(statusView == null)
            statusView = findViewById(R.id.status_text);
        return statusView;
    }

    private TextView getTotalTimeView()
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        return totalTimeView;
    }

    /**
     * -1 means "use the toolbar theme's text color"; if the theme attribute resolves to 0,
     * tintColor keeps its previous value and that is applied instead.
     */
    private void applyColor(int color)
    {
        if(color == -1)
        {
            // Use the toolbar theme's text color.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // The same tint goes to both icons through SRC_IN, which keeps each icon's shape and
        // replaces its color, and to all five text views in the controls and header.
        ImageView imageView = findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(tintColor);

        textView = findViewById(R.id.status_text);
        if(textView != null)
            textView.setTextColor(tintColor);

        textView = findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(tintColor);

        textView = findViewById(R.id.track_text);
        if(textView != null)
            textView.setTextColor(tintColor);

        textView = findViewById(R.id.date_text);
        if(textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Adds an entry only if the id is not already in the menu, so the same action cannot appear
     * twice whichever branch adds it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if(menu.findItem(id) == null)
            menu.add(0, id, 0, titleId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the same resource array that onCreate searches for
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports NONE while the cache service is unbound, which callers treat like "no cache record".
     */
    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        if(cacheService != null)
            return cacheService.getStatus(uri);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Prefers the cache's own status and uses the fallback only when that is NONE; for example, a
     * Playing player with a cache status of DOWNLOADED shows DOWNLOADED, while a cache status of
     * NONE shows PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String uri,
                                                CacheItem.CacheStatus fallbackStatus)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if(cacheService != null)
            status = cacheService.getStatus(uri);

        return (status != CacheItem.CacheStatus.NONE) ? status : fallbackStatus;
    }

    /**
     * Returns the uri of the shown episode, or an empty string when there is no playlist or no
     * item at trackIndex; the broadcast handlers compare incoming uris against this value.
     */
    private String getCurrentFile()
    {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Current seek bar value in milliseconds, or 0 when the bar is not in the layout; playTrack
     * sends it as the start position.
     */
    private int getSeekPosition()
    {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.canReachParent(this, "material");
    }

    /**
     * False while unbound; otherwise true for every status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, so statuses such as NONE, STOPPED, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri)
    {
        if(cacheService == null)
            return false;
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return (status != CacheItem.CacheStatus.QUEUED) &&
                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                    (status != CacheItem.CacheStatus.PLAYING);
        }
    }

    /**
     * Null or empty uris never match, so an empty extra cannot match the empty string returned
     * when nothing is shown.
     */
    private boolean isCurrentFile(String uri)
    {
        if((uri == null) || (uri.length() <= 0))
            return false;

        String currentFile = getCurrentFile();
        return uri.equals(currentFile);
    }

    /**
     * Compares only the playlist's own current index with the shown track; it does not ask the
     * service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isDownloading(String uri)
    {
        if(cacheService == null)
            return false;
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever track or state it
     * is in.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Used for the Cancel download entries: true for QUEUED as well as DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if(cacheService == null)
            return false;
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return (status == CacheItem.CacheStatus.QUEUED) ||
                    (status == CacheItem.CacheStatus.DOWNLOADING);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the service holds this playlist and is on the shown track, whether it is playing,
     * paused or stopped; callers test isPlaying or isPaused separately.
     */
    private boolean isTrackPlaying()
    {
        return ((audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * finish() is called before the superclass handles Back.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass,
     * and cases that end with break reach the analytics call and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch(item.getItemId())
        {
            // When the cache is bound the download starts directly; otherwise an intent with
            // FROM_URI and AUTOPLAY false starts the cache service to do it.
            case 12: // Download
                if(cacheService != null)
                    cacheService.downloadFile(getCurrentFile(),
                            false);
                else
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Builds a PendingIntent that will play this track, using a fresh code from
            // RequestCodes.next() so it is not merged with earlier ones, and hands it to the cache
            // service directly or through an intent.
            case 11: // Download and play
            {
                if(playlist == null)
                    return true;

                AudioItem trackItem = playlist.getItem(trackIndex);
                if(trackItem == null)
                    return true;

                int requestCode = RequestCodes.next();

                PendingIntent playIntent =
                        Podcast26381.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                if(cacheService != null)
                    cacheService.downloadFileWithOptions(getCurrentFile(), false, true, playIntent);
                else
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", true);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
            }
            break;

            // Stream ignores the preferred mode; Play uses playMode, which onStart reads from the
            // preferences.
            case 14: // Stream
                playTrack(PlayMode.STREAM);
                break;

            case 15: // Play
                playTrack(playMode);
                break;

            case 16: // Pause
                if(isTrackPlaying())
                    pausePlayback();
                return true;

            // Stop is sent as a STOP intent to the audio service, and only when that service holds
            // this activity's playlist.
            case 17: // Stop
                if(isPlayingPlaylist())
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and zeroes the saved progress of the playlist's current item,
            // which may differ from the shown one; the bar here is reset only when the shown track
            // is the one in the service.
            case 18: // Rewind
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    if((getSeekBar() != null) && isTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Cancelling needs the bound service; there is no intent fallback.
            case 13: // Cancel download
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case 19: // Delete
                if(cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFile());
                else
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the view: inflates the controls stub, wires the buttons and context menu, finds
     * activityIndex, restores the saved track index, loads the banner, routes volume keys and
     * applies the default tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26381_activity_title);

        // The stub is replaced by episode_controls; with NO_ID the inflated layout keeps its own
        // id, and if inflation yields no view the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if(v == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are wired to the shared click listeners and registered for the context
        // menu, so a long press offers download, stream and the other entries.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);

        // The class arrays are searched from last to first. In each array, the entry whose
        // package-qualified name equals the podcast class wins. Example: package
        // "cloud.torviria.AhmadAlNufais" plus "." plus "Podcast26381" matches currentClass.
        if(activityIndex == -1)
        {
            // Find the position of the podcast activity among the parent activity classes.
            int[] classArrays = new int[]{R.array.activity_000_classes
            };

            // index stays -1 if no array entry matches.
            int index = -1;
            String packageName = getPackageName();
            String currentClass = "cloud.torviria.AhmadAlNufais.Podcast26381";
            for(int i = classArrays.length; i-- > 0; )
            {
                int classesId = classArrays[i];
                String[] classNames = getResources().getStringArray(classesId);
                String classNamePrefix = packageName + '.';
                int count = classNames.length;
                for(int j = 0; j < count; j++)
                {
                    String className = classNamePrefix + classNames[j];
                    if(currentClass.equals(className))
                    {
                        index = j;
                        break;
                    }
                }

                if(index != -1)
                    break;
            }

            activityIndex = index;
        }

        // The restored index stays in trackIndex, so onStart shows that track again once the
        // playlist is loaded.
        if((savedInstanceState != null))
        {
            // Restore the track shown before the configuration change.
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && (trackIndex != -1))
            {
                // Update the UI.
                showTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                // A local index from the TRACK_INDEX extra is shown after the playlist is reloaded
                // from the manager.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26381_PlaylistManager.getCurrentPlaylist();

                // Update the UI.
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the toolbar theme's text color; onToolbarSwatchReady may replace it later.
        applyColor(-1);
    }

    /**
     * Fills the context menu from the current cache and player state; beyond the header, entries
     * appear only when both the cache service and a playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(cacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // The first branch covers the case where there is no item, the item is not media, or the
        // file is already cached, so download entries are not offered.
        if(item == null || !item.isMedia() || cacheService.hasFile(getCurrentFile()))
        {
            // Is not media, or already cached.
            if(audioService == null)
            {
                // With no service, isTrackPlaying() is false, so the left side short-circuits and
                // Play is added without touching audioService.
                if(!isTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if(!isTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if(isTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if(isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only when the bar is past its start.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if(cacheService.hasFile(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
        else
        {
            // Item is media and not cached.
            if(cacheEnabled && canDownload(getCurrentFile()))
            {
                // Download and play and Download are offered together only when downloads are
                // enabled and the file's status allows a new download.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel covers both a queued and a running download.
            if(isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused; for example QUEUED or NONE still allows it.
            boolean isStreamable = false;
            if(cacheService != null)
            {
                CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
                isStreamable = (status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED);
            }

            if(isStreamable)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            // isTrackPlaying() being true guarantees audioService is set here.
            if(isTrackPlaying())
            {
                if(audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if(audioService.isPlaying() || audioService.isPaused())
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete appears here for a file that hasFile reports once the download has finished.
            if(cacheService.hasFile(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility updateMenuItems and
     * onPrepareOptionsMenu change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shown, the share action is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The superclass overload takes the inflater so it can add its own items to the same menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the content banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
        if(intent != null)
        {
            setIntent(intent);

            // Replace the playlist object for the current page, before you call
            // showTrack(trackIndex).
            Playlist managerPlaylist = Podcast26381_PlaylistManager.getCurrentPlaylist();
            if(managerPlaylist != null)
            {
                playlist = managerPlaylist;
            }

            // If there is a track index in the extras, show that track.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown track stays as it was.
            if(newTrackIndex != -1)
            {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Handles the toolbar actions; ids not listed fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch(item.getItemId())
        {
            // Same rewind steps as the context-menu entry.
            case R.id.rewind:
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    if((getSeekBar() != null) && isTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.stop:
                if(isPlayingPlaylist())
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track, or shows a toast when there is no current
            // index or no playlist.
            case R.id.goto_current_track:
                int messageId;
                if(playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if(index != -1)
                    {
                        showTrack(index);
                        return true;
                    }
                    else
                        messageId = R.string.no_current_track;
                }
                else
                    messageId = R.string.error_no_playlist;

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.download:
                if(cacheService != null)
                    cacheService.downloadFile(getCurrentFile(), false);
                else
                {
                    intent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service; there is no intent fallback.
            case R.id.cancel_download:
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.delete:
                if(cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFile());
                else
                {
                    intent =
                            new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Builds "title (artist, album, date) uri" from the fields that are present, and falls
            // back to the activity title when there is no playlist.
            case R.id.share:
            {
                String shareDesc = "";
                String eName = getTitle().toString();
                if(playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null)
                    {
                        String title = trackItem.title;

                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String pubDate = trackItem.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                        // Example: title "Ep 5", artist "A", no album, and a date that DateParser
                        // cannot read produce "Ep 5 (A)", because the date part is skipped when
                        // parsing returns null.
                        if(hasArtist || hasAlbum || hasDate)
                        {
                            String details = title + " (";

                            if(hasArtist)
                            {
                                details += artist;
                                if(hasAlbum)
                                    details += ", " + album;
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                        details += ", " +
                                                DateUtils.formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL |
                                                                DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if(hasAlbum)
                            {
                                details += album;
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                        details += ", " +
                                                DateUtils.formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL |
                                                                DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if(hasDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                    details +=
                                            DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                            DateUtils.FORMAT_SHOW_DATE);
                            }

                            title = details + ")";
                        }

                        shareDesc = title + " " + trackItem.uri;
                    }
                    // When a playlist exists the text becomes shareDesc, which stays empty if
                    // trackIndex has no item.
                    eName = shareDesc;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent through ACTION_SEND with
                // type text/plain.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, eName));
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Rebuilds item visibility whenever the menu is invalidated, so updateMenuItems and
     * updateGotoCurrentItem only need to call supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoCurrentItem != null)
        {

            // Goto-current is visible when the service holds this playlist and its current index
            // is set and differs from the shown one.
            if((playlist != null) && (audioService != null))
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(isCurrentPlaylist &&
                        ((currentTrackIndex != -1) &&
                                (currentTrackIndex != trackIndex)));
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download, cancel and delete depend on cacheEnabled as well as a bound cache and a
        // playlist; if any is missing all three are hidden.
        if(cacheEnabled && (cacheService != null) && (playlist != null))
        {
            String uri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isMedia = ((item != null) && item.isMedia());
            boolean uncachedMedia = (isMedia &&
                    !cacheService.hasFile(uri));

            if(downloadItem != null)
                downloadItem.setVisible(uncachedMedia &&
                        canDownload(uri));

            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(uncachedMedia &&
                        isQueuedOrDownloading(uri));

            if(deleteItem != null)
                deleteItem.setVisible(isMedia &&
                        cacheService.hasFile(getCurrentFile()));
        }
        else
        {
            if(downloadItem != null)
                downloadItem.setVisible(false);

            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if(deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Save the current track so it can be restored in onCreate()
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the playlist if needed, shows the remembered or requested track, reads the play
     * mode, binds both services, registers the receivers and refreshes the seek bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if(playlist == null)
            playlist = Podcast26381_PlaylistManager.getCurrentPlaylist();

        if(playlist != null)
        {
            int trackIndex = -1;

            // A track already shown, from an earlier start or from the saved state, takes priority
            // over the intent's TRACK_INDEX extra.
            if(this.trackIndex != -1)
            {
                // Restore the track that was shown before.
                trackIndex = this.trackIndex;
                // Update the UI.
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1)
                    {
                        // Update the UI.
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is only bound here, not started, and carries player type 2 for the
        // service.
        if(!serviceBound && !audioBindRequested)
        {
            // Bind to the audio service.
            audioBindRequested = true;
            Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it; BIND_IMPORTANT asks for its priority to follow this activity.
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // Start and bind to the cache service.
            Intent intent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Service may already be bound.
            if(cacheBound && (cacheService != null))
            {
                cacheService.openFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast26381_cache.dat");
            }
        }

        // Register broadcast receivers to listen for messages sent from the services.
        if(audioReceiver == null)
        {
            // Register to receive notifications from the audio service.
            IntentFilter audioFilter = new IntentFilter("cloud.torviria.AhmadAlNufais.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if(cacheReceiver == null)
        {
            // Register to receive caching task notifications from the cache service.
            IntentFilter cacheFilter = new IntentFilter("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Has effect only if the audio service is already set; otherwise onServiceConnected calls
        // it after binding.
        setupSeekBar();
    }

    /**
     * Releases what onStart acquired: it saves the cache, unbinds both services even if their
     * binds are still pending, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Ask the cache service to save its data.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the audio service, also when the bind has not completed yet.
        if(serviceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from the cache service, also when the bind has not completed yet.
        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister the broadcast receivers.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusView = null;
        seekBar = null;
    }

    /**
     * A color of -1 leaves the controls and header backgrounds unchanged; the text color is passed
     * on, and -1 there makes applyColor use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color,
                                        int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = findViewById(R.id.episode_header);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyColor(textColor);
    }

    /**
     * Maps a player state to buttons, seek bar, blink and status text: Playing and Stopped prefer
     * the cache's status, Paused always shows PAUSED, and Preparing shows "buffering" only for
     * uncached media.
     */
    private void onPlayerStateChanged(AudioService.PlayerState state)
    {
        // Update the UI.
        updatePlayControls(state == AudioService.PlayerState.Playing);

        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if(state == AudioService.PlayerState.Playing)
        {
            status = CacheItem.CacheStatus.PLAYING;
            setupSeekBar();
            stopBlink();
            String uri = getCurrentFile();
            status = resolveStatus(uri, status);
            setStatusText(status);
        }
        else if(state == AudioService.PlayerState.Paused)
        {
            status = CacheItem.CacheStatus.PAUSED;
            startBlink();
            setStatusText(status);
        }
        else if(state == AudioService.PlayerState.Stopped)
        {
            // Example: Stopped with the file DOWNLOADED shows DOWNLOADED; with cache status NONE
            // the result is STOPPED, which setStatusText shows as empty.
            status = CacheItem.CacheStatus.STOPPED;
            resetProgress();
            stopBlink();
            String uri = getCurrentFile();
            status = resolveStatus(uri, status);
            setStatusText(status);
        }
        else if(state == AudioService.PlayerState.Preparing)
        {
            stopBlink();

            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null && item.isMedia())
                {
                    if(cacheService == null || !cacheService.hasFile(item.uri))
                    {
                        // Notify the user that this item is playing from the web because it is not cached.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        else
        {
            // Unknown media player state.
        }
    }

    /**
     * The cache record is marked PAUSED before the PAUSE intent goes out, and nothing is sent
     * unless the service is on this playlist and track.
     */
    private void pausePlayback()
    {
        boolean isPlaying = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex)));

        if(isPlaying)
        {
            if(cacheService != null)
                cacheService.setStatus(getCurrentFile(),
                        CacheItem.CacheStatus.PAUSED);

            Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Plays the shown track: local files and assets play directly, cached media plays from the
     * cache, uncached media streams in STREAM mode or is downloaded with autoplay otherwise; live
     * streams and non-media items only get the service's playlist set.
     */
    private void playTrack(PlayMode mode)
    {
        if((playlist != null) && playlist.hasItem(trackIndex))
        {
            // Make this playlist the active one in the service.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if((item != null) && (item.isLocalFile() || item.isAsset()))
            {
                // Play directly, without the cache.
                Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
                // The bar position, in milliseconds, becomes the SEEK_TO start point and is also
                // saved as the file's progress.
                int progress = getSeekPosition();
                intent.putExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_TO", progress);
                if(cacheService != null)
                    cacheService.setProgress(item.uri, progress);
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if((item != null) && !item.isLiveStream() && item.isMedia())
            {
                if(cacheService != null)
                {
                    String uri = item.uri;
                    if(cacheService.hasFile(uri))
                    {
                        // Is a cached media item.
                        Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress);
                        CacheItem.CacheStatus status;
                        // If the service is already streaming this same file, the status reads
                        // STREAMING instead of PLAYING.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            status = CacheItem.CacheStatus.STREAMING;
                        else
                            status = CacheItem.CacheStatus.PLAYING;

                        setStatusText(status);
                        startAudioService(intent);
                    }
                    else if(mode == PlayMode.STREAM)
                    {
                        // Stream item because playmode is to stream.
                        Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress);
                        CacheItem.CacheStatus status;
                        // In the reverse case, a service already playing this file locally shows
                        // PLAYING instead of STREAMING.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal())
                            status = CacheItem.CacheStatus.PLAYING;
                        else
                            status = CacheItem.CacheStatus.STREAMING;
                        setStatusText(status);
                        startAudioService(intent);
                    }
                    else if(canDownload(uri))
                    {
                        if((uri != null) && (uri.length() > 0))
                        {
                            if(StorageUtils.isExternalStorageAvailable())
                            {
                                cacheService.setProgress(item.uri, getSeekPosition());
                                // The position is saved first so playback after the download can
                                // resume there; true is passed where the plain Download action
                                // passes false.
                                if(!cacheService.downloadFile(uri, true))
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                // Downloading to the cache needs external storage.
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The current time is reset even when the bar is missing from the layout.
     */
    private void resetProgress()
    {
        if(getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved position moves the bar; 0 or an unbound cache leave it untouched.
     */
    private void restoreProgress(String uri)
    {
        if(cacheService != null)
        {
            int progress = cacheService.getProgress(uri);
            if(progress > 0)
            {
                if(getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    private void setStatusMessage(String status)
    {
        TextView sView = getStatusView();
        if(sView != null)
            sView.setText(status);
    }

    /**
     * STOPPED and READY clear the text; every other status shows its display text.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        TextView sView = getStatusView();

        if(sView != null)
        {
            if((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY))
                sView.setText("");
            else
                sView.setText(status.getDisplayText(this));
        }
    }

    /**
     * If not bound, the intent both starts the service and binds, so onServiceConnected sets up
     * the seek bar; if bound, the seek bar is set up right away.
     */
    private void startAudioService(Intent intent)
    {
        if((serviceBound == false))
        {
            startService(intent);
            // Bind to the service so that this Activity receives position updates.
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            startService(intent);
            setupSeekBar();
        }
    }

    private void setTotalTime(String time)
    {
        TextView totalTimeView = getTotalTimeView();
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        TextView currentView = getCurrentTimeView();
        if(currentView != null)
            currentView.setText(time);
    }

    // Shows the episode at the given index of the playlist.
    private void showTrack(int index)
    {
        // When there is no playlist or getItem returns no item, nothing changes, trackIndex
        // included.
        if(playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if(item == null)
            return;

        this.trackIndex = index;

        String title = item.title;
        String body = item.description;
        String date = "";
        // A parseable date is shown relative to now with minute resolution and abbreviated units;
        // an unparseable one is shown as the raw string.
        if((item.pubDate != null) && (item.pubDate.length() > 0))
        {
            Date dateValue = DateParser.parse(item.pubDate);

            Date now = new Date();
            if(dateValue != null)
                date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.pubDate;
        }

        TextView textView = findViewById(R.id.title_text);
        if(textView != null)
            textView.setText(title);

        textView = findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null)
        {
            // The position is shown 1-based: index 0 in a list of 10 passes 1 and 10 to x_of_y.
            String trackString = getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());
            if(textView != null)
            {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.date_text);
        if((date != null) && (date.length() > 0))
        {
            if(textView != null)
            {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.description_text);
        // A null description shows the no_description string; an empty one is shown as is.
        if(textView != null)
            textView.setText((body == null) ? getString(R.string.no_description) : body);

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        // Heading, divider and text for the artist are all hidden when the artist is null or
        // empty.
        String artist = (item.artist != null) ? item.artist : "";
        if(artist.length() > 0)
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if(artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if(artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if(artistLine != null)
                artistLine.setVisibility(View.GONE);
            if(artistText != null)
                artistText.setVisibility(View.GONE);
        }

        updateStatus(item.uri);

        // The download bar stays visible only while the file is DOWNLOADING.
        CacheItem.CacheStatus status = getCacheStatus(item.uri);
        if(status != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        restoreProgress(item.uri);

        // The item's duration is in seconds and the bar in milliseconds: 300 gives a max of
        // 300000; a duration of 0 leaves the previous max and total time.
        if(item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if(getSeekBar() != null)
                // Seekbar is measured in MS.
                seekBar.setMax(item.duration * 1000);
        }

        // Menu and playback state are refreshed after the text so they reflect the newly set
        // trackIndex.
        updateGotoCurrentItem();

        updateMenuItems();

        updatePlaybackUi();

        getActivityTitleForAnalytics();
        String activityTitle = "Podcast (" +
                ActivityTitles.get(this, activityIndex) + ")";
    }

    // Stores the current position and the given status for the file in the cache.
    private void updateCacheStatus(String uri,
                                   CacheItem.CacheStatus status)
    {
        // Writes the status, plus the service's position when it is bound; with no service,
        // progress stays -1 and only the status is stored.
        if((uri != null) && (cacheService != null) && (playlist != null))
        {
            int progress = -1;
            if(audioService != null)
                progress = audioService.getPosition();
            if(progress != -1)
                cacheService.setProgressWithStatus(uri, progress, status);
            else
                cacheService.setStatus(uri, status);
        }
    }

    /**
     * Bar is visible while progress is below total: 40 of 100 shows it, 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress,
                                        int total)
    {
        if(downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if(downloadProgress != null)
        {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Menu is invalidated only when the visibility actually changes, which avoids rebuilding it on
     * every track change.
     */
    private void updateGotoCurrentItem()
    {
        if(gotoCurrentItem != null)
        {
            boolean isVisible = gotoCurrentItem.isVisible();

            // The item is offered only when the service holds this playlist and its current track
            // is not the one shown.
            boolean canGoto = ((audioService != null) &&
                    (trackIndex != -1) &&
                    isPlayingPlaylist() &&
                    !isCurrentTrack());

            if(isVisible != canGoto)
            {
                gotoCurrentItem.setVisible(canGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Syncs download, cancel and delete visibility with the cache, collecting changes and
     * invalidating the menu once; the invalidation runs onPrepareOptionsMenu, which also applies
     * cacheEnabled.
     */
    private void updateMenuItems()
    {
        boolean optionsMenuNeedsUpdate = false;

        if((cacheService != null) && (playlist != null))
        {
            String uri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isMedia = ((item != null) && item.isMedia());
            boolean uncachedMedia = (isMedia &&
                    !cacheService.hasFile(uri));

            if(downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean canDownload = uncachedMedia &&
                        canDownload(uri);

                if(visible != canDownload)
                {
                    downloadItem.setVisible(canDownload);
                    optionsMenuNeedsUpdate = true;
                }
            }

            if(cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Here the cancel item follows DOWNLOADING only.
                boolean canCancel = uncachedMedia &&
                        isDownloading(uri);
                if(visible != canCancel)
                {
                    cancelDownloadItem.setVisible(canCancel);
                    optionsMenuNeedsUpdate = true;
                }
            }

            if(deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean canDelete = isMedia &&
                        cacheService.hasFile(getCurrentFile());
                if(visible != canDelete)
                {
                    deleteItem.setVisible(canDelete);
                    optionsMenuNeedsUpdate = true;
                }
            }
        }
        else
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                optionsMenuNeedsUpdate = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                optionsMenuNeedsUpdate = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                optionsMenuNeedsUpdate = true;
            }
        }

        if(optionsMenuNeedsUpdate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Applies the same state mapping as onPlayerStateChanged using the service's current state;
     * nothing happens while unbound.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null)
        {
            updatePlayControls(audioService.isPlaying());

            CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
            AudioService.PlayerState state = audioService.getPlayerState();

            if(state == AudioService.PlayerState.Playing)
            {
                status = CacheItem.CacheStatus.PLAYING;
                setupSeekBar();
                stopBlink();
                String uri = getCurrentFile();
                status = resolveStatus(uri, status);
                setStatusText(status);
            }
            else if(state == AudioService.PlayerState.Paused)
            {
                status = CacheItem.CacheStatus.PAUSED;
                startBlink();
                setStatusText(status);
            }
            else if(state == AudioService.PlayerState.Stopped)
            {
                status = CacheItem.CacheStatus.STOPPED;
                resetProgress();
                stopBlink();
                String uri = getCurrentFile();
                status = resolveStatus(uri, status);
                setStatusText(status);
            }
            else if(state == AudioService.PlayerState.Preparing)
            {
                stopBlink();

                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.isMedia())
                    {
                        if(cacheService == null || !cacheService.hasFile(item.uri))
                        {
                            // Notify the user that this item is playing from the web because it is not cached.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            else
            {
                // Unknown media player state.
            }
        }
    }

    // Shows either the play or the pause button.
    private void updatePlayControls(boolean isPlaying)
    {
        if(this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // Clicking the container pauses while playing and plays otherwise, matching whichever
        // button is visible.
        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if(this.playButton != null)
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the seek bar again, fills it from the service when this episode is active or from the
     * saved progress otherwise, attaches the drag listener and sets the buttons; with no service
     * it stops before attaching the listener.
     */
    private void setupSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService == null)
                return;

            boolean episodeIsActive = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;

            if(audioService.isPrepared() && episodeIsActive)
            {
                // For the active episode the service's duration, in milliseconds, replaces the max
                // set from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                String time;
                if(pos > 0)
                {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.formatTime(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                if(duration > 0)
                    time = TimeFormatter.formatTime(duration);
                else
                    time = "0:00";
                setTotalTime(time);

                // Restarts the once-a-second updater while playing.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = null;
                if(playlist != null)
                    item = playlist.getItem(trackIndex);
                if((cacheService != null) && (item != null))
                {
                    int progress = cacheService.getProgress(item.uri);
                    String time;
                    if(progress > 0)
                    {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }
                else
                    seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser)
                {
                    // A user drag seeks the service only when it is on this track; the time text
                    // and saved progress always follow, so playback later starts from the dragged
                    // point.
                    if(fromUser && (audioService != null))
                    {
                        boolean isCurrentTarget = (playlist != null) &&
                                playlist.isSamePlaylist(
                                        audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);

                        if(isCurrentTarget)
                        {
                            // Commit the seek position to the current service.
                            audioService.seekTo(progress);
                        }

                        // Always update the "Saved" seek position values.
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if(cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The pause button shows only when the service is playing this very episode.
            updatePlayControls(audioService.isPlaying() && episodeIsActive);
        }
    }

    private void startBlink()
    {
        if(blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * Visibility is forced back on because the blink may have stopped on its invisible step.
     */
    private void stopBlink()
    {
        if(blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the cache is unbound.
     */
    private void updateStatus(String uri)
    {
        if(cacheService != null)
            setStatusText(cacheService.getStatus(uri));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache broadcasts about the shown file by updating status text, download bar and
     * menu items; broadcasts for other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // Indicates that a requested cache was successfully opened.
            if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent
                        .getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME");

                // Only the two cache files this activity opens trigger a menu refresh.
                if((filename != null) && (filename
                        .equals(
                                "audio_cache.dat") ||
                        filename.equals(
                                "Podcast26381_cache.dat")))
                    updateMenuItems();
            }
            else if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))

                    updateMenuItems();
            }
            else if(("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                    ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                // A finished download and a file already cached are handled alike: the bar is
                // hidden, menus refreshed, and DOWNLOADED stored with the current position.
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(
                                getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    updateCacheStatus(uri,
                            CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    // The deleted message stays for 4500 ms; then the task shows PLAYING or PAUSED
                    // from the service, or the cache's status for the file, and refreshes the
                    // menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    Runnable statusTask = new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            if(audioService != null)
                            {
                                if(audioService.isPlaying())
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                else if(audioService.isPaused())
                                    setStatusText(CacheItem.CacheStatus.PAUSED);
                                else if(cacheService != null)
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                            }
                            else if(cacheService != null)
                                setStatusText(cacheService.getStatus(getCurrentFile()));

                            updateMenuItems();
                        }
                    };

                    if(handler != null)
                        handler.postDelayed(statusTask, 4500);

                    Toast.makeText(Podcast26381_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");

                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR".equals(action))
            {
                // Errors, like status changes, carry the file under FILE.
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILE");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    String errorMessage = intent
                            .getStringExtra("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE");

                    // A non-empty service message is shown in the error_message format; otherwise
                    // the generic ERROR text.
                    if((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context
                                .getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    updateMenuItems();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILE");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    // The STATUS extra must be the name of a CacheStatus constant, since
                    // Enum.valueOf throws for any other string.
                    String statusString = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.STATUS");
                    if(statusString != null)
                    {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus
                                .valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service: state changes for this track, position updates for the shown
     * file, and track changes in the playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if("cloud.torviria.AhmadAlNufais.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.STATE");
                int audioServicePlayerType = intent.getIntExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.torviria.AhmadAlNufais.extra.CURRENT_ITEM");

                // A state change counts only for player type 2 when the shown track is the
                // playlist's current one and the broadcast item matches it; any other change
                // resets this screen to a stopped look.
                boolean isCorrectPlaylist = (audioServicePlayerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.matches(playlist.getCurrentItem()));

                if(isCorrectPlaylist)
                {
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    onPlayerStateChanged(state);

                    // Once playback starts, the goto-current item is checked again, because the
                    // service's track may differ from the shown one.
                    if(AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
                    {
                        updateGotoCurrentItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayControls(false);
                    stopBlink();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.broadcast.POSITION_CHANGED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILE");
                // Position updates for the shown file move the bar and are stored as the file's
                // saved progress.
                if(isCurrentFile(uri))
                {
                    int position = intent.getIntExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if(cacheService != null)
                        cacheService.setProgress(uri, position);
                }
            }
            else if("cloud.torviria.AhmadAlNufais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("cloud.torviria.AhmadAlNufais.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track; showTrack ignores an index with no item.
                int newIndex = intent.getIntExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", -1);
                if(newIndex != trackIndex)
                    showTrack(newIndex);
            }
            else if("cloud.torviria.AhmadAlNufais.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while bound to the service.
                if(audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors from the file downloader for the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        (uri.equals(getCurrentFile())))
                {

                    long progress = intent.getLongExtra(
                            "cloud.torviria.AhmadAlNufais.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("cloud.torviria.AhmadAlNufais.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows bytes done of total and the bar scales
                    // both through toProgressUnits; with an unknown total only the bytes done are
                    // shown.
                    if(total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progress),
                                TimeFormatter.toProgressUnits(total));
                    }
                    else
                        setStatusMessage(TimeFormatter.formatByteSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));

                    updateMenuItems();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if((uri != null) &&
                        (uri.length() > 0) &&
                        uri.equals(getCurrentFile()))
                {
                    String errorMessage = intent
                            .getStringExtra("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE");

                    if((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context
                                .getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Plays the shown track in the preferred mode, the same path as the Play context entry.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }
}
