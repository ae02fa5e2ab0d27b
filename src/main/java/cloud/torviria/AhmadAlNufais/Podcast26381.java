/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through a bound
 * audio service and a bound audio cache service. onCreate either builds the playlist at once from
 * four parallel resource arrays or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver then installs the result through syncServicePlaylist and setupAdapter.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves
 * state, unbinds and unregisters them. The two ServiceConnections reconcile this activity's
 * playlist with the service's and start CacheSyncTask, which aligns cache entries with files on
 * storage and with playback. Per-episode actions run from onCreateItemContextMenu, which stores
 * the action as the menu group id and the row as the item id, to onContextItemSelected, which
 * reads them back.
 */
package cloud.torviria.AhmadAlNufais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements three callbacks: View clicks for the playback controls, episode row clicks and row
 * context menus from PlaylistAdapter. All state below is touched on the main thread, except the
 * fields CacheSyncTask reads from its worker thread.
 */
public class Podcast26381 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download entries in the item context menu. Being static, it is shared by every
     * instance of this activity and starts out false.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared navigation helper that isParentReachable asks whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Last text passed to showStatus. It is saved under "StatusText" and shown again in onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
     * nearly every method checks it for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true only once cacheConnection has connected. cacheBindRequested turns true
     * as soon as onStart asks to bind, so a second onStart before the connection arrives does not
     * bind twice. onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync task. Each new start overwrites this reference, and onStop
     * cancels only the one it holds.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll of the track info text. onPrepareDialog restores it after layout, and
     * showTrackInfo resets it to 0 for a new item.
     */
    int infoScrollY;
    /**
     * infoTitle through infoDescription hold the text for the track info dialog. Each is saved to
     * and restored from the bundle so the dialog can be rebuilt after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog shows. It is saved under
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask infoTask;
    /**
     * The uri of the last live stream whose statistics came back as StreamStats.empty().
     * isNewBadHtml checks it so a repeated request for that stream skips the network. It is
     * volatile because it is read and written from posted runnables and metadata callbacks.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than straight from the
     * resource arrays. It controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it. startRefreshAnimation
     * and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState uses it to decide whether to record the scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistObserver playlistListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 means not read yet. onCreate fills it from AppInfo, and the share actions use it when
     * falling back to the app name.
     */
    int themeColor = -1;

    /**
     * One of RINGTONE_TYPE, NOTIFICATION_TYPE or ALARM_TYPE while a permission flow is in
     * progress, else -1. Each flow ends by resetting it to -1 along with pendingTrackIndex.
     */
    private int pendingType = -1;
    /**
     * These three values also serve as the permission request codes, which is how
     * onRequestPermissionsResult knows which RingtoneManager type to apply.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    /**
     * The playlist row the pending ringtone action applies to, or -1. It is kept in a field
     * because the permission callbacks carry only the request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /**
     * A single Toast reused for repeat mode messages. Its text is replaced before each show, so
     * quick taps update one toast instead of creating a new one each time.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection. serviceBindRequested stops onStart and playTrack from
     * issuing a second bind while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context actions. All start
     * false, and onContextItemSelected and onCreateItemContextMenu check them before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Toggled by the blink runnable. It decides whether the next run shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     * Metadata callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever
     * runs first, the audio connection or setupAdapter, consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The legacy per-activity cache file is merged into the shared CACHE_FILE each time the cache
     * service is opened. PLAYLIST_FILE is the file the playlist manager loads from, saves to and
     * expands into.
     */
    private static final String LEGACY_CACHE_FILE = "Podcast26381_cache.dat";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PLAYLIST_FILE = "Podcast26381_playlist.json";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Keys in this activity's private preferences, written by savePlaylistState and read by
     * restoreScrollPosition.
     */
    final static String STATE_LIST_INDEX = "listIndex";
    final static String STATE_PLAYER_STATE = "playerState";
    final static String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Reconciles this activity's playlist with the audio service once it binds, then starts a
     * cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference, so audioService can still be null
            // here. The playlist steps below only run when it is not.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist, this activity adopts the
                    // service's instance when both are the same playlist, so the list shows the
                    // service's current index and state. A different playlist in the service is
                    // left untouched. An empty or absent playlist in the service is replaced with
                    // this activity's own.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        boolean isPlayingPlaylist =
                                playlist.isSamePlaylist(servicePlaylist);
                        if (isPlayingPlaylist) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);

                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);
                    }
                    // Runs after the playlist hand-off so the cache statuses are worked out
                    // against the service's actual playlist and current track.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.execute(new Void[] {});
                    // An explicit auto-play track wins over autoPlayPending, which plays the first
                    // row. Both flags are cleared after one play so reconnecting does not restart
                    // playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show go-to-current-track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept as it was.
            serviceBound = false;
        }
    };

    /**
     * Opens the shared cache file when the cache service binds, hands the service to the adapter
     * so rows can show download state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened before LEGACY_CACHE_FILE is passed to
            // mergeAndDeleteFile. onStart repeats this same pair when the service is already bound.
            cacheService.openFile(Podcast26381.CACHE_FILE);
            cacheService.mergeAndDeleteFile(Podcast26381.LEGACY_CACHE_FILE);
            // Turns the service notification back on only if the service is playing this
            // activity's playlist.
            boolean isPlaylistPlaying = false;
            if (audioService != null) {
                if (playlist != null) {
                    isPlaylistPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        audioService.setNotificationEnabled(true);
                    }
                }
            }
            // Once the adapter has the cache host, rows can read cache status and progress for
            // their uris.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheHost(cacheService);
            }
            // Started here as well as from the audio connection, because either service may bind
            // first and the sync needs the cache service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute(new Void[] {});
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaching the cache host stops the adapter from querying a service that is gone.
            cacheBound = false;
            playlistListener = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheHost(null);
            }
        }

    };

    /**
     * Each run sets the time view from blinkVisible and then flips the flag, so consecutive runs
     * alternate visible and invisible. It does nothing until currentTimeView has been found.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then schedules
     * itself again one second later while the service is playing. It stops rescheduling once
     * playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The seek bar still receives -1, but
                // the label shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // The time view is looked up lazily and cached, so later runs skip
                        // findViewById.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26381_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wraps createPlayIntent in a PendingIntent for AudioService. The caller's requestCode keeps
     * separate pending intents from being merged into one. The download-and-play action passes it
     * to the cache service, which can fire it later.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                Playlist playlist, int trackIndex,
                String prependTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, prependTitle);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
     * when a playlist is given, the playlist manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context,
                Playlist playlist, int trackIndex, String prependTitle) {
        Intent intent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.PLAY",
                null, context, AudioService.class);

        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYLIST_ID", playlist.playlistId);
        }

        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26381_PlaylistManager.getActionPrefix());

        // The title extra is added only when it has text, so an empty string and null both leave
        // it out.
        if (prependTitle != null && !prependTitle.isEmpty()) {
            intent.putExtra("cloud.torviria.AhmadAlNufais.extra.TITLE", prependTitle);
        }

        // A nested PendingIntent asks the playlist manager to load PLAYLIST_FILE.
        // RequestCodes.next() gives it its own request code so it stays distinct from other
        // pending intents for the same component.
        Intent loadIntent =
                Podcast26381_PlaylistManager.createLoadIntent(context, Podcast26381.PLAYLIST_FILE);
        PendingIntent loadPI = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYLIST_LOAD_INTENT", loadPI);
        return intent;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.canReachParent(this, "material");
    }

    /**
     * Builds the share text for an item as "title (album, artist, date) uri" wrapped in the
     * listening_to string. Empty parts and their commas are dropped, and the parentheses appear
     * only when at least one part exists. For example, title "Intro", no album, artist "Host" and
     * a pubDate give "Intro (Host, <short date>) <uri>". An item without a title contributes only
     * its uri, and a null item yields listening_to with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String dateString = item.pubDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = dateString != null && dateString.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The pubDate string is parsed and shown as an abbreviated date
                            // through DateUtils in the device's format.
                            Date d = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasDate) {
                                Date d = DateParser.parse(dateString);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(dateString);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    status += title + " ";
                }
                status += item.uri;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    status = item.uri;
                }
            }
        }

        // Every result goes through listening_to, so callers never get an empty string back.
        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * From API 23 on, changing a system sound requires the special WRITE_SETTINGS grant. Older
     * versions always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ringtone writes need storage that is mounted read-write; read-only mounts are rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the set-sound flow, after WRITE_SETTINGS. It stores the type and row first
     * because the dialog callbacks and onRequestPermissionsResult need them later. If storage
     * permission is already granted, the sound is set at once and the pending state is cleared.
     * Otherwise a rationale dialog or the system prompt is shown.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Podcast26381.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A declined or dismissed rationale clears the pending
                                        // state, so a later permission result cannot act on a
                                        // stale row.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Maps the local type constant to the RingtoneManager type that setAsRingtone and
            // SetRingtoneService expect.
            switch (type) {
                case RINGTONE_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_TYPE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage permission request made by requestStoragePermission. The request code is
     * the local type, and the row comes from pendingTrackIndex. A denied or empty result does
     * nothing, and the pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE, passing maxAge in milliseconds as
     * an extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.action.LOAD",
                null, this, Podcast26381_PlaylistManager.class);
        loadIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILENAME", Podcast26381.PLAYLIST_FILE);
        loadIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from metadata callbacks. It clears the task references at once, then posts the dialog
     * work to the main thread: it removes the progress dialog, fills the info fields and shows the
     * info dialog. Album, artist and year are set empty, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    infoTitle = item.title;
                    infoAlbum = "";
                    infoArtist = "";
                    infoDescription = item.description;
                    infoYear = "";
                    String status = "";
                    // The identity check means only the shared empty instance counts as having no
                    // statistics; any other StreamStats object is formatted.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            infoTitle += newLine + newLine + stats.getSongTitle();
                        }

                        // A non-zero status counts as online. The lines that follow are the
                        // status, current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        boolean isOnline = stats.status != 0;
                        status = getString(isOnline ?
                                R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                        status += newLine;

                        status += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + newLine;
                        status += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;
                        status += getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;
                        status += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    infoShoutcast = status;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    // A live stream whose statistics could not be read is not queried again.
                    if (stats == StreamStats.empty() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets up the list, wires the controls, restores dialog and menu state from the bundle, reads
     * any auto-play request and then gets a playlist by one of three paths described below. It
     * ends by loading the banner and recording the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restoringTrackInfo = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26381_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
        // of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The list's playback controls all report to this activity's onClick.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat }) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // These keys mirror those written in onSaveInstanceState. The status text is shown again
        // at once, and the menu flags take effect when onCreateOptionsMenu runs.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a metadata fetch was running when the activity was
            // destroyed.
            restoringTrackInfo = pendingInfoItem != null;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create; no path in onCreate turns it on.
        autoPlayPending = false;

        // If the playlist manager is already working, from before a recreation for instance, no
        // new load is started; its broadcast will deliver the playlist. A fresh start still works
        // out expandability and the refresh action, and a running expansion restarts the spinner.
        if (Podcast26381_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Podcast26381_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded in the background and arrives via
            // PlaylistManagerReceiver. A max age of 0 is used when a track info dialog is being
            // restored or shown.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, the same limit onRestart uses.
                long maxAge = restoringTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from four parallel string arrays, and
                // the adapter is set up at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast26381/podcast_playlist_0";
                builder.status = Playlist.Builder.Status.STARTED;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Podcast26381_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast26381_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast26381_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast26381_track_types);
                builder.items = null;
                builder.status = Playlist.Builder.Status.STARTED;
                // The labeled block lets a cancelled build skip the timestamp and FINISHED status.
                // If any array is null or the lengths differ, for example three files but two
                // types, items stays null while the build still finishes.
                fillItems: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (builder.status == Playlist.Builder.Status.CANCELLED) {
                                break fillItems;
                            }
                            // valueOf throws IllegalArgumentException if an entry in the types
                            // array does not name a TrackType constant.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.FINISHED;
                }
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "cloud.torviria.AhmadAlNufais.Podcast26381_Episode";
                // The playlist name and detail class match those used in expandPlaylist.
                playlist = builder.build();
                setupAdapter();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds a managed dialog once per id. The platform reuses it until removeDialog is called.
     * Content is filled in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView);

                // OK and cancel both clear the flag, so a dismissed dialog is not recorded as
                // showing in the saved state.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                // builds a fresh progress dialog and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * For the info dialog it shows each of five sections with its text, or hides the heading,
     * divider and text when the value is empty. For the progress dialog it starts the metadata
     * fetch for pendingInfoItem. Preparing the progress dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to track_has_no_title, so the title
                        // line is never blank.
                        String s = infoTitle != null && infoTitle.length() > 0 ? infoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(s);
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText!= null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText!= null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    }
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old height.
                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }

                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    // Live streams query the stream's statistics unless this uri failed last time;
                    // in that case the info dialog opens at once with empty statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataReceiver receiver = new MetadataReceiver() {
                                @Override
                                public void onStreamStatsReceived(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }

                        return;
                    }

                    pendingInfoItem = item;
                    MetadataReceiver receiver = new MetadataReceiver() {
                        @Override
                        public void onStreamStatsReceived(StreamStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };

                    // Bundled assets are read through a file descriptor. The path is prefixed with
                    // the playlist's folder when the folder is non-empty, for example folder
                    // "audio" and file "ep1.mp3" give "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist.folder;
                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The handler clears the fetch state and posts a toast and
                            // dialog removal.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);

                                        Toast.makeText(Podcast26381.this,
                                                R.string.error_accessing_media_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        return;
                    }

                    // Every other item's metadata is loaded from its uri.
                    StreamMetadataLoader loader = new StreamMetadataLoader(receiver);
                    infoTask = loader;

                    loader.execute(new String[] { item.uri });
                } else {
                    // Nothing to fetch. Removal is posted so it runs after the current showDialog
                    // call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null uri other than the last one that gave empty statistics; null gives
     * false. For example, with lastBadHtml "a", "b" returns true and "a" returns false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status from the manager
        // triggers a new expansion, and SAVED reloads the file with a one-day max age. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistManagerStatus status = Podcast26381_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll position is recorded only
     * while it is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);

        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set before handing the retained instance over and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position and the playlist's player state whenever the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 is treated as no color and leaves the previous swatch in place.
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is shown as a toolbar icon only when showShareAction is set, and removed
     * otherwise. The refresh item is kept, and its field set, only when needRefresh is true; a
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload, which receives the inflater and
        // the menu already filled here.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the service is playing this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean availableAction = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlaylistPlaying && currentTrackIndex != -1) {
                    availableAction = true;
                }
            }
            item.setVisible(availableAction);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, jumping to the current episode, stop, share, preferences and repeat modes.
     * Anything not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean gotCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlaylistPlaying && currentTrackIndex != -1) {
                        // The episode screen gets the playlist through the manager's static setter
                        // and the index through the intent. CLEAR_TOP reuses an episode screen
                        // already on the stack.
                        Intent trackIntent = new Intent(this, Podcast26381_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast26381_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                        gotCurrentTrack = true;
                    }
                }
                if (!gotCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track placeholder, followed by the current uri. Without an active service it
            // describes the playlist's current item. If both give nothing, it falls back to
            // listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }

            // The repeat-mode items are marked handled only when a playlist exists; otherwise they
            // pass to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the playback controls. Play and stop go straight to the service. Previous and next
     * go to the service only when it is playing this playlist, and otherwise just move the local
     * current index and redraw the list. The repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this activity's playlist before playing, and the index
                    // is the playlist's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    serviceIntent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null before its action is read.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast. A
                // missing playlist counts as OFF, so the first tap then sets ONE_TRACK on the
                // service alone.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, and writes its enum name
     * under "REPEAT_MODE" in the named preferences file. commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("cloud.torviria.AhmadAlNufais.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use. Later calls swap in the current playlist, plus the cache
     * host once bound. The saved scroll position is then restored. Auto-play runs only once both
     * the playlist and the service exist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheHost(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist, so
            // it does not override a paused track of this playlist or anything already playing.
            // The requested index is cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: return early so the flag reset below is skipped.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist's shuffle mode wins, then the service's, and SEQUENTIAL is the fallback when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A negative position, such as a row no longer in the adapter, is ignored. The playlist goes
     * through the manager's static setter because the intent carries only the index. The launch
     * goes through AdLoader, which receives the intent in an ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent trackIntent = new Intent(this, Podcast26381_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast26381_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new ActivityLauncher(this, trackIntent));
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action and its item id is the row,
     * which onContextItemSelected decodes. Remote items not yet cached get download, cancel,
     * stream, pause, stop and rewind entries as their cache status allows. Local or cached items
     * get play, pause, stop, rewind and delete. For example, a remote episode with no cache entry
     * and downloads enabled offers download-and-play, download and stream.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Download-style entries apply only to remote items that are not local files and
                // have no cached file.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.hasFile(item.uri)) {
                    if (downloadsEnabled) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            // Downloading is offered unless the item is already queued,
                            // downloading, downloaded or playing. Download-and-play is held back
                            // while it is streaming.
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            boolean isStreaming =
                                    cacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING;
                            if (!isStreaming) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // The current track is this row only when the service holds this playlist and
                    // the row is the playlist's current index.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local files, bundled items and already cached downloads land here.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Uses the player state stored on the playlist. Play is offered unless this
                    // row is the current one and playing.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing
                                || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id set in
     * onCreateItemContextMenu. Recognised groups return true even if nothing happens, for example
     * with a null playlist. Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                case 4: { // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String mediaDescription = describeTrack(audioItem);

                                if (mediaDescription.length() == 0) {
                                    mediaDescription = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;

                // Live streams cannot be downloaded and are skipped. The play PendingIntent
                // travels with the download request, so playback can start once the cache service
                // has the file. Without a bound cache service the request goes as a DOWNLOAD
                // intent with AUTOPLAY extras.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFileWithOptions(audioItem.uri,
                                            false, true, playIntent);
                                } else {
                                    Intent serviceIntent =
                                            new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                } break;

                // Same as download-and-play, without a play intent and with AUTOPLAY false.
                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent serviceIntent =
                                        new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }

                } break;

                case 13: { // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                } break;

                // Stream and play share playTrack, which starts playback at any saved progress for
                // the row.
                case 14: // Stream
                case 15: { // Play
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();

                } break;

                // Pause and stop act only on the row the service is currently playing; other rows
                // are ignored.
                case 16: { // Pause
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            isPlaying = true;
                        }
                    }
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);
                        Intent pauseIntent =
                                new Intent(audioService.getActionPause(),
                                        null, this, audioService.getClass());

                        startService(pauseIntent);
                    }

                } break;

                case 17: { // Stop
                    boolean stopPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            stopPlaying = true;
                        }
                    }
                    if (stopPlaying) {
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);

                        Intent stopIntent =
                                new Intent(audioService.getActionStop(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                } break;

                // On the current track the service seeks to zero and the saved progress is reset.
                // On any other row only the saved progress is reset. The list redraws in both
                // cases.
                case 18: { // Rewind
                    boolean updateView = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                } break;

                case 19: { // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                } break;

                // Setting a sound needs WRITE_SETTINGS first; once granted,
                // requestStoragePermission handles the storage step. Without the grant, the
                // settings screen flow starts and onActivityResult resumes it.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_TYPE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE, position);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_TYPE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_TYPE, position);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_TYPE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_TYPE, position);
                        }
                    }
                    break;

                // Setting pendingInfoItem and showing the progress dialog makes onPrepareDialog
                // start the metadata fetch.
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                } break;

                default: return super.onContextItemSelected(menuItem);

            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Publishes a playlist carrying only name, type, modes and detail activity through the
     * manager's static setter, then starts EXPAND with the four resource array ids and the file to
     * save into. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast26381_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast26381/podcast_playlist_0";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "cloud.torviria.AhmadAlNufais.Podcast26381_Episode";
        Podcast26381_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26381_track_files);
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26381_track_titles);
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26381_track_descriptions);
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26381_track_types);
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILENAME",
                Podcast26381.PLAYLIST_FILE);
        expandIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * True when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the row current, reads its item through the adapter, hands the playlist to the service
     * and sends PLAY with the index. It does nothing if the adapter, item or service is missing.
     * Saved progress of 0 or more is sent as SEEK_TO so playback resumes there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotificationEnabled(true);

                Intent srvIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());

                srvIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int seekTo = cacheService.getProgress(audioItem.uri);
                    if (seekTo >= 0) {
                        srvIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_TO", seekTo);
                    }
                }

                startService(srvIntent);

                // Cleared so the next showStatus looks up the title view again.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind it, and
                // audioConnection then finishes the hand-off.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(srvIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False for an unbound service or a null or empty name. The cache item's fileName is the
        // downloaded file's full path. Called from CacheSyncTask's worker thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The activity's playlist counts as matching the service's when it is the same object or
        // all ten compared fields are equal. A match just copies the player state and hands the
        // playlist over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                Playlist currentPlaylist = playlist;
                boolean same = true;
                if (currentPlaylist != servicePlaylist) {
                    // The instanceof check fails only when the activity's playlist is null.
                    if (currentPlaylist instanceof Playlist) {
                        if (!EqualityUtil.equal(servicePlaylist.title, currentPlaylist.title)
                                || !EqualityUtil.equal(servicePlaylist.playlistId, currentPlaylist.playlistId)
                                || !EqualityUtil.equal(servicePlaylist.playlistType, currentPlaylist.playlistType)
                                || !EqualityUtil.equal(servicePlaylist.folder, currentPlaylist.folder)
                                || !EqualityUtil.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !EqualityUtil.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
                                || !EqualityUtil.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !EqualityUtil.equal(servicePlaylist.updateTime, currentPlaylist.updateTime)
                                || !EqualityUtil.equal(servicePlaylist.items, currentPlaylist.items)
                                || !EqualityUtil.equal(servicePlaylist.name, currentPlaylist.name)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // On a mismatch, a new playlist that is not the service's playlist is not handed
                // over at all. Otherwise the service's current track is found in the new playlist
                // so the selection survives a refresh.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if its item matches the service's
                    // current item. Otherwise the track is searched for by equality, then by uri.
                    // For example, if an episode is added at the top, a track at index 4 is found
                    // at index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            search: {
                                if (newPlaylist.items != null && serviceTrack != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (serviceTrack.equals(newPlaylist.items.get(i))) {
                                            trackIndex = i;
                                            break search;
                                        }
                                    }
                                }
                                trackIndex = -1;
                            }
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid row, not a live stream, and telephony
     * when setting a ringtone. Each failure shows its own toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent setRingtoneIntent =
                    new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("cloud.torviria.AhmadAlNufais.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("cloud.torviria.AhmadAlNufais.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            setRingtoneIntent.putExtra("cloud.torviria.AhmadAlNufais.SetRingtoneService.RINGTONE_TYPE", type);

            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only ringtone, notification or alarm.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the default play mode. It binds the audio service only, but starts the cache service
     * before binding it so it keeps running after unbinding. It then registers four local
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so an outstanding bind is not repeated before its connection
        // arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent srvIntent = new Intent("cloud.torviria.AhmadAlNufais.audio.action.START",
                    null, this, AudioService.class);

            srvIntent.putExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 2);
            bindService(srvIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent srvIntent = new Intent("cloud.torviria.AhmadAlNufais.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            startService(srvIntent);
            bindService(srvIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.openFile(Podcast26381.CACHE_FILE);
            cacheService.mergeAndDeleteFile(Podcast26381.LEGACY_CACHE_FILE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, keeping the two in step.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter =
                 new IntentFilter("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("cloud.torviria.AhmadAlNufais.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.torviria.AhmadAlNufais.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("cloud.torviria.AhmadAlNufais.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("cloud.torviria.AhmadAlNufais.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * The playlist reaches the manager through the static setter, and the intent names only the
     * file to save to.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.action.SAVE",
                null, this, Podcast26381_PlaylistManager.class);
        saveIntent.putExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILENAME", Podcast26381.PLAYLIST_FILE);
        Podcast26381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the menu item present its action view is expanded and no later replay is needed.
     * Without it, showProgress is set so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshAnimation() {
        MenuItem menuItem = refreshItem;
        boolean showProgress = true;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            showProgress = false;
        }
        this.showProgress = showProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showProgress = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync and unbinds both services. It then asks the cache to save, unregisters all receivers
     * and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && ! Podcast26381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheHost(null);
        }

        // Runs before cacheService is cleared below, so the save request still has the bound
        // instance.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch so its callback does not touch this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, so
     * restoreScrollPosition can return to it. The player state name and current index are added
     * only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * The title view is looked up once and cached; onStop and playTrack clear the cache.
     */
    private void showStatus(String newStatus) {
        statusText = newStatus;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newStatus);
        }
    }

    /**
     * Request code 50 comes back from the write settings screen opened in
     * requestWriteSettingsPermission. If the grant is now present and a sound action is pending,
     * the storage step runs; otherwise the pending state is cleared. The base class gets every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending sound type and row, then explains the need. A positive answer opens the
     * system screen for this package, and its result arrives in onActivityResult under request
     * code 50. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:cloud.torviria.AhmadAlNufais"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"cloud.torviria.AhmadAlNufais.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.torviria.AhmadAlNufais.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist becomes this activity's
     * playlist with repeat OFF and the previous shuffle mode, is reconciled with the service and
     * is redisplayed. A failed load triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service is left alone when it is null or holds
                // a different non-null playlist. A service with no playlist still gets the new
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the previous playlist's shuffle mode
                // carries over.
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast26381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A playlist loaded from file is saved again at once, and the refreshed
                    // playlist goes back to the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast26381_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores all audio broadcasts unless the service is playing this playlist, so another
     * player's events do not redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }

            // A state change only redraws the rows; the state and player type extras are read but
            // the rows take their state from the adapter.
            if ("cloud.torviria.AhmadAlNufais.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.STATE");
                int playerTypeOrdinal =
                        intent.getIntExtra("cloud.torviria.AhmadAlNufais.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.AhmadAlNufais.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label follow the broadcast position, with 0 when the
                    // extra is absent.
                    int newPosition =
                            intent.getIntExtra("cloud.torviria.AhmadAlNufais.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(newPosition));
                    }
                }
            } else if ("cloud.torviria.AhmadAlNufais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.torviria.AhmadAlNufais.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.AhmadAlNufais.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, a deletion of
     * a playlist uri shows a toast, and a load of either cache file starts a sync. Error messages
     * with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = null;

            if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast26381.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME");
                if (fileName != null) {
                    // Either the shared or the legacy cache file counts, since both feed the
                    // entries this playlist reads.
                    boolean isCacheFile = fileName.equals(Podcast26381.CACHE_FILE);
                    if (! isCacheFile) {
                        isCacheFile = fileName.equals(Podcast26381.LEGACY_CACHE_FILE);
                    }

                    if (isCacheFile) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute(new Void[] {});
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26381.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's items in line with the files
     * on external storage and with the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Each instance runs once; callers create a new task for every sync.
         */
        public CacheSyncTask() {
            super();
        }

        /**
         * Runs on a worker thread and reads the activity's playlist and services directly. It
         * returns false with no playlist or cache service, and otherwise true when any cache entry
         * was changed, which onPostExecute uses to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            AudioCacheService service = null;
            boolean result = false;
            if (playlist != null) {
                service = cacheService;
            } else {
                return false;
            }
            if (service == null || playlist == null) {
                return false;
            }
            // A read-only mount still counts, since only the presence of the cached file is
            // checked.
            String state = Environment.getExternalStorageState();
            boolean externalStorageMounted =
                    Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean onlineMode = ConnectivityChecker.isOnline();

            if (audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Without this playlist in the service, the empty item stands in as current track,
                // so no row matches it.
                AudioItem currentTrack = isPlayingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                for (int i=0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String from = item.uri;
                    boolean isCurrentTrack = item.matches(currentTrack);

                    // Reconciles the downloaded flag with the file: a flagged entry whose file is
                    // gone loses the flag. An unflagged DOWNLOADED entry gains the flag if the
                    // file exists, or drops to NONE if it does not.
                    if (service.isInCache(from)) {
                        CacheItem cacheItem = service.getItem(from);
                        if (cacheItem.downloaded) {
                            boolean isLocalFilePresent = externalStorageMounted
                                    && isCachedFilePresent(cacheItem.fileName);
                            if (!isLocalFilePresent) {
                                service.setFileFlag(from, false);
                                result = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isLocalFilePresent = externalStorageMounted
                                        && isCachedFilePresent(cacheItem.fileName);
                                if (isLocalFilePresent) {
                                    service.setFileFlag(from, true);
                                } else {
                                    service.setStatus(from, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                        CacheItem.CacheStatus status = cacheItem.status;
                        boolean isPlayingCurrentTrack =
                                status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING;
                        // While online, queued remote items that are not live streams start
                        // downloading. Offline they stay queued for a later sync.
                        if (onlineMode && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    service.downloadFile(item.uri, false);
                                }
                            }
                        } else if (isPlayingCurrentTrack
                                && (!isPlayingPlaylist || !isCurrentTrack)) {
                            service.setStatus(from, CacheItem.CacheStatus.STOPPED);
                            result = true;
                        }
                    }
                    // The current track's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged in any other state.
                    if (isPlayingPlaylist) {
                        if (isCurrentTrack) {
                            CacheItem.CacheStatus status = null;
                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            if (status != null) {
                                service.setStatus(from, status);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i=0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String from = item.uri;
                    if (service.isInCache(from)) {
                        CacheItem cacheItem = service.getItem(from);
                        if (cacheItem.downloaded) {
                            boolean isLocalFilePresent = externalStorageMounted
                                    && isCachedFilePresent(cacheItem.fileName);
                            if (isLocalFilePresent) {
                                continue;
                            }
                            service.setFileFlag(from, false);
                            result = true;
                        } else {
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isLocalFilePresent = externalStorageMounted
                                        && isCachedFilePresent(cacheItem.fileName);
                                if (isLocalFilePresent) {
                                    service.setFileFlag(from, true);
                                } else {
                                    service.setStatus(from, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean dataSetChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && dataSetChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
