/*
 * Keeps a plain mutable record for each cached file, along with a status enum that maps each state
 * to a string resource for display.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;

/**
 * One entry of the audio cache: the state of an online file and of its downloaded copy.
 */
public class CacheItem {

    /**
     * The states an entry of the audio cache can be in.
     */
    public enum CacheStatus {
        /**
         * 0 marks NONE as having no text resource; getDisplayText checks for it before calling
         * getString, which throws on an id of 0.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        STOPPED(R.string.status_stopped),
        PAUSED(R.string.status_paused),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * Returns the text shown for this status; empty for NONE.
         */
        public String getDisplayText(Context context) {
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    /** True when the file has been downloaded to fileName. */
    public boolean downloaded;
    /** The full path of the downloaded file, or null when none was assigned. */
    public String fileName;
    /**
     * New entries start at NONE until a download or playback sets a status.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** The playback position saved for the entry. */
    public int progress;

    /**
     * Returns a new entry with no file, status NONE and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a copy of this entry.
     */
    CacheItem copy() {
        // The fields are copied one by one; String is immutable and status is an enum, so the copy
        // shares nothing that can change.
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
