package cloud.torviria.AhmadAlNufais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import cloud.torviria.AhmadAlNufais.Playlist.PlaylistBuilder;
import cloud.torviria.AhmadAlNufais.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * handled in onStartCommand on the main thread, so it can interrupt a request that is already
 * running. The status is mirrored into SharedPreferences so the static queries below can read it
 * without a service instance.
 */
public class Podcast26381_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors. It is replaced after
     * each successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread. volatile makes each write visible across those threads.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    /* Class-specific constants */
      /* Intent Actions */
    // Loads a playlist from disk
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Loads data from a resource to create a playlist
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Saves a playlist to disk
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Interrupts an in-progress operation (loading, expanding, saving)
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.example.podcastapp.Podcast26381.PlaylistManager";
    // Key of the status in the SharedPreferences file
    private static final String SAVED_PREF_STATUS = "STATUS";

    // Parameter defining the name of the file to store the playlist to or load it from.
    // This parameter expects an instance of String
    private static final String EXTRA_FILENAME = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILENAME";
    // Parameter defining the id of the track files resource to expand
    // This parameter expects an instance of int
    private static final String EXTRA_FILES_RES_ID = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.FILES_RES_ID";
    // Parameter defining the id of the titles resource to expand
    // This parameter expects an instance of int
    private static final String EXTRA_TITLES_RES_ID = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.TITLES_RES_ID";
    // Parameter defining the id of the descriptions resource to expand
    // This parameter expects an instance of int
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Parameter defining the id of the track types resource to expand
    // This parameter expects an instance of int
    private static final String EXTRA_TRACK_TYPES_RES_ID = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Optional parameter defining whether an expanded playlist should be saved back to disk
    // after it's expanded from a playlist resource.  This parameter expects an instance of boolean
    // This parameter defaults to false
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Optional parameter defining how old a playlist on disk can be (in milliseconds)
    // A value of 0 or less turns off the age check; defaults to one day
    private static final String EXTRA_MAX_AGE_MILLISECS = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can tell the cause
     * apart.
     */
    private static final String EXTRA_STATUS = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.AhmadAlNufais.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

  /* Outbound broadcasts */
    // A playlist has been loaded
    private static final String BROADCAST_PLAYLIST_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // A playlist has been expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // A playlist could not be loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // A playlist has been saved to disk
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // An error occurred while attempted an activity
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    public Podcast26381_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Podcast26381_PlaylistManager");
    }


    /**
     * Returns an Intent with the correct action string for a PlaylistManager load.
     *
     * @param con  Context to use to set target class for the new Intent
     * @param playlistName  name of playlist file to load
     *
     * @return Properly-constructed Intent for initiating a playlist load operation
     */
    static Intent createLoadIntent(Context con, String playlistName) {
        Intent load = new Intent(ACTION_LOAD, null, con, Podcast26381_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, playlistName);
        // A max age of 0 turns the age check off, so loads started from this intent never end as
        // STALE. Without the extra, onHandleIntent uses a default of one day.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return load;
    }


    /**
     * Loads a playlist from a data file
     *
     * @param playlistName name of the file containing the playlist details
     * @param maxAgeMillis highest allowed age (in milliseconds) that the saved playlist file can have
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        // Returns null when the file is stale, not found, unreadable, or still busy or failed
        // after load. Status is set on every path except busy/failed, where it stays LOADING.
        Playlist
                        tempPlaylist = null;

        // Kept in a field so onStartCommand and onDestroy can mark this load as cancelled while it
        // runs.
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                long
                        ageMillisecs,
                        currentTimeMillisecs = System.currentTimeMillis();

                // If the file can't be found, it's handled by the exception handler below
                playlistFile.load(this, playlistName);

                if (!playlistFile.isBusy() && playlistFile.status != PlaylistFile.FileStatus.FAILED)
                {
                    // Check the age of the file
                    ageMillisecs = currentTimeMillisecs - playlistFile.timestamp;

                    // A file is stale if it is older than the limit or if its timestamp lies in
                    // the future. Example: with a limit of 86,400,000 ms, a file saved 90,000,000
                    // ms ago is stale, and so is one with a negative age.
                    if (maxAgeMillis > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillis))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        // A new playlist is created from the saved data
                        tempPlaylist = new Playlist(playlistFile, this, (byte) 0);

                        setStatus(PlaylistManagerStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(tempPlaylist);
                    }
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // first. Otherwise NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return tempPlaylist;
    }


    /**
     * Static method to read the PlaylistManager status from {@link SharedPreferences}.
     *
     * @param contextWrapper The context the {@link SharedPreferences} were stored with
     *
     * @return The status of the PlaylistManager
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        String
                        value;
        SharedPreferences
                        pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistManagerStatus
                        status = PlaylistManagerStatus.UNKNOWN;

        if (pref != null)
        {
            // The contains() check makes a missing key give null, which leaves the status at
            // UNKNOWN.
            value = pref.contains(SAVED_PREF_STATUS) ? pref.getString(SAVED_PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()) : null;

            if (value != null)
            {
                // The stored text must name an existing constant. valueOf throws
                // IllegalArgumentException otherwise, so renaming a constant breaks reading values
                // saved earlier.
                status = PlaylistManagerStatus.valueOf(value);
            }
        }

        return status;
    }


    /**
     * Static method to get an identifier prefix for intent actions sent to and from
     * this service.
     *
     * @return A constant string prefix to prepend to intent identifiers
     */
    public static String getActionPrefix() {
        // The static action and broadcast constants call this during class initialisation, so it
        // must keep returning a constant and touch no other state.
        return "cloud.torviria.AhmadAlNufais.Podcast26381.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    /**
     * Writes a playlist to disk
     *
     * @param playlist the playlist to save to disk
     * @param playlistFilename the name of the file on disk to store the playlist into
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null or empty name, or no playlist, fails at once with ERROR_SAVING. A null name is
        // simply left out of the error broadcast.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else
        {
            // SAVING must be set before writing, because onDestroy leaves the file operation alone
            // only while this status is SAVING.
            setStatus(PlaylistManagerStatus.SAVING);

            // Convert the playlist to data that can be saved on disk
            playlistFile = new PlaylistFile(playlist);

            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, playlistFilename);

                    // Status is persisted before the broadcast so receivers calling readStatus see
                    // SAVED.
                    setStatus(PlaylistManagerStatus.SAVED);

                    broadcastPlaylistSaved(playlistFilename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();

                    setStatus(PlaylistManagerStatus.ERROR_SAVING);

                    broadcastError(playlistFilename, null);
                }
            }
        }
    }


    /**
     * Updates the {@link PlaylistManagerStatus} of PlaylistManager in both its private memory and
     * {@link SharedPreferences}.
     *
     * @param status  The new PlaylistManagerStatus
     */
    private void setStatus(PlaylistManagerStatus status) {
        // The in-memory copy feeds broadcast extras; the persisted copy feeds the static queries.
        this.status = status;

        persistStatus(SAVED_PREF_STATUS, status);
    }


    private void broadcastPlaylistSaved(String pathname) {
        Intent
                        broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, pathname);

        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Persists a {@link PlaylistManagerStatus} setting to {@link SharedPreferences}.
     *
     * @param preferenceName Name of the preference to be persisted.
     * @param status         The PlaylistManagerStatus to persist
     */
    private void persistStatus(String preferenceName, PlaylistManagerStatus status) {
        SharedPreferences
                        pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor
                            editor;

            editor = pref.edit();

            if (editor != null)
            {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously on the calling thread, so the new status is stored
                // before any following broadcast goes out.
                editor.commit();
            }
        }
    }


    /**
     * The status extra is taken from the current field, so callers must set the status before
     * calling this.
     */
    private void broadcastError(String file, String playlistId) {
        Intent
                        broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (file != null) { broadcast.putExtra(EXTRA_FILENAME, file); }
        if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Static method to check whether the PlaylistManager is expanding a playlist resource.
     *
     * @param contextWrapper The context to read the status with
     *
     * @return True if the PlaylistManager is expanding, False otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reports the last persisted status, not whether the service is running at the
        // moment.
        return Podcast26381_PlaylistManager.readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }


    /**
     * Static method to check whether the PlaylistManager is loading or expanding a playlist.
     *
     * @param contextWrapper The context to read the status with
     *
     * @return True if the PlaylistManager is loading or expanding, False otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerStatus
                        status = Podcast26381_PlaylistManager.readStatus(contextWrapper);

        // Also true while EXPANDING.
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }


    /**
     * Static method to check whether the PlaylistManager is saving or expanding a playlist.
     *
     * @param contextWrapper The context to read the status with
     *
     * @return True if the PlaylistManager is saving or expanding, False otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus
                        status = Podcast26381_PlaylistManager.readStatus(contextWrapper);

        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        // broadcastManager must exist before any intent is handled; onCreate runs before
        // onHandleIntent.
        super.onCreate();

        // Get a LocalBroadcastManager instance
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cleans up at shutdown
     */
    @Override
    public void onDestroy() {
        // Unless a save is running
        if (!status.equals(PlaylistManagerStatus.SAVING))
        {
            // If a file operation hasn't finished
            if (playlistFile != null && (playlistFile.status == PlaylistFile.FileStatus.STARTED || playlistFile.status == PlaylistFile.FileStatus.IN_PROGRESS))
            {
                // This is skipped while SAVING, so stopping the service does not cut off a write
                // in progress.
                playlistFile.status = PlaylistFile.FileStatus.CANCELLED;   // Mark the file operation as cancelled
            }
        }

        // If a playlist is expanding
        if (expander != null && (expander.state == PlaylistBuilder.BuildState.STARTED || expander.state == PlaylistBuilder.BuildState.IN_PROGRESS))
        {
            // Cancel it
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Decides what should be done when an {@link Intent} arrives.
     *
     * @param intent the incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. The intent can be null after the
        // service is restarted, in which case nothing is done.
        if (intent != null)
        {
            final String
                    action = intent.getAction();
            final long
                    maxAge;
            String
                    filename,
                    playlistId;

            // Loads a saved playlist
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so even a rejected request
                // briefly shows as loading.
                setStatus(PlaylistManagerStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day are treated as stale.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist
                            playlist = loadPlaylist(filename, maxAge);

                    // A file still busy after load, or a cancelled expander, also counts as a
                    // cancelled load.
                    if (cancelled || (playlistFile != null && playlistFile.isBusy()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        /* Broadcast a "PLAYLIST_LOADED" message */
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers
                            // calling getCurrentPlaylist get the new one.
                            Podcast26381_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        /* Broadcast a "PLAYLIST_NOT_LOADED" message */
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // file ended busy or failed.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // Expands saved data to create a playlist that can be played on-demand
            else if (ACTION_EXPAND.equals(action))
            {
                // Set first so isExpanding, isLoading and isSavingOrExpanding all report true
                // during the build.
                setStatus(PlaylistManagerStatus.EXPANDING);

                Resources
                        resources;
                Playlist
                        tempPlaylist = null;
                String[]
                          files,
                          titles,
                          descriptions,
                          trackTypes;
                // This assignment also sets filename for the later save. A null name passes this
                // test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean
                        saveAfterExpanding = !"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // All four ids are required. Id 0 is not a resource, and getStringArray throws
                // Resources.NotFoundException for it.
                int
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Expanding needs a current playlist from an earlier load or expand. Without one
                // the result is ERROR_EXPANDING with neither file nor id.
                Playlist sourcePlaylist;

                /* If a current playlist is set */
                if ((sourcePlaylist = getCurrentPlaylist()) != null)
                {
                    /* Used when broadcasting a completion message */
                    playlistId = sourcePlaylist.playlistId;

                    // A cancel received before the build starts skips the build entirely.
                    if (cancelled)
                    {
                        /* Broadcast a "CANCELLED_EXPANDING" message */
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // If the playlist-creation resources have been retrieved
                    else if ((sourcePlaylist != null) && ((resources = this.getResources()) != null))
                    {
                        // A playlist can be built
                        this.expander = new PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.name);

                        if (this.expander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist details into the builder
                            expander.folder = sourcePlaylist.folder;
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;

                            tempPlaylist = expander.addEntries(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after build(), so a cancel that arrives mid-build is reported even
                    // if build() returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        /* Broadcast a "CANCELLED_EXPANDING" message */
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (tempPlaylist != null)
                    {

                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService receives the newly built playlist.
                        AudioService.onPlaylistExpanded(tempPlaylist);

                        if (tempPlaylist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast.
                            // A later ACTION_SAVE therefore saves the expanded playlist.
                            Podcast26381_PlaylistManager.setCurrentPlaylist(tempPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.playlistId);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(tempPlaylist, filename);
                        }
                    }
                    else
                    {
                        /* Broadcast a "ERROR_EXPANDING" message */
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    /* Broadcast a "ERROR_EXPANDING" message */
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);

                // This saves whatever playlist the last load or expand made current.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Handles {@link #ACTION_CANCEL} right away, which interrupts a load, expand, or save operation
     *
     * @param intent the incoming intent
     * @param flags incoming flags
     * @param startId the identifier of the current start request
     *
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets cancel reach a
        // request already running in onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (playlistFile != null)
            {
                playlistFile.status = PlaylistFile.FileStatus.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // After stopSelf, onDestroy marks any unfinished file operation and build as
            // cancelled.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
