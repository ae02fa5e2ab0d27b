/*
 * Picks streaming or download-first playback; the constant names are stored, so renaming one
 * breaks saved preferences.
 */
package cloud.torviria.AhmadAlNufais;

/**
 * How an episode is played: streamed from its URL, or downloaded first and played from the file.
 * The names are the values stored by the play-mode preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
