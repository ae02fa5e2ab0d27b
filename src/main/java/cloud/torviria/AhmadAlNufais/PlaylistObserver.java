/*
 * Lets callers look up an item's cache status and download progress by its key, and hear about
 * status changes through StatusListener.
 */
package cloud.torviria.AhmadAlNufais;

/**
 * Gives the cache state of the items of a playlist, keyed by their URIs.
 */
public interface PlaylistObserver {

    /**
     * Told whenever the cache status of an item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
