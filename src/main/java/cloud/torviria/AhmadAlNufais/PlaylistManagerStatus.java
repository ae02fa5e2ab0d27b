/*
 * States of loading, expanding and saving playlists. Each name is stored and read back with
 * valueOf, so renaming one breaks saved values.
 */
package cloud.torviria.AhmadAlNufais;

/**
 * States of Podcast26381_PlaylistManager. The manager stores name() in SharedPreferences and in
 * broadcast extras, and readers turn it back with valueOf, so the names must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
