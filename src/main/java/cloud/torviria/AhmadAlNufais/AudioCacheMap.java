/*
 * Holds per-URI cache state (download flag, file path, status and playback position) in an
 * access-ordered LinkedHashMap. Each lookup refreshes an entry's recency, so overflow drops the
 * stalest entry. The setters work by key and create an entry on demand, while readers get copies
 * or single fields, so no live CacheItem leaves the lock. save and load keep the map in a fixed
 * binary layout, and mergeFrom combines a loaded map with an in-memory one.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.os.Environment;

import cloud.torviria.AhmadAlNufais.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheMap maps online file URIs to their cache entries. It keeps at most maxSize
 * entries: past that the least recently used entry is dropped and its downloaded file deleted.
 * All methods are synchronized, so the map can be used from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when an entry with a downloaded file is dropped to make room.
     */
    public interface EntryRemovalListener {
        /**
         * @param key The URI of the dropped entry.
         * @param filePath The path of its downloaded file.
         * @param deleted True when the file is gone.
         */
        void onEntryRemoved(String key, String filePath, boolean deleted);
    }

    /** A map that holds nothing: each entry put in it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, and copied into a local before use, so a concurrent change to null between the
     * check and the call cannot break it.
     */
    public volatile EntryRemovalListener removalListener;
    /**
     * Told of changes from setStatus while this map's lock is held.
     */
    public volatile PlaylistObserver.StatusListener statusListener;

    /**
     * Compared with size() after each insertion, so the map briefly holds maxSize + 1 entries
     * before the eldest is dropped.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(int maxSize, EntryRemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
        // Access order: each get moves the entry to the end, so the eldest is the least
        // recently used.
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put; returning true removes the eldest
                // entry.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only entries with a downloaded file and a path touch the disk; other entries are
                // dropped without notice.
                if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(item.fileName);
                    // A file that is already missing counts as deleted, so deleted is false only
                    // when delete() failed.
                    boolean deleted = !file.exists() || file.delete();
                    EntryRemovalListener listener = AudioCacheMap.this.removalListener;
                    if (listener != null) {
                        listener.onEntryRemoved(eldest.getKey(), item.fileName, deleted);
                    }
                }
                // The entry is dropped even when its file could not be deleted; the listener
                // learns this through deleted.
                return true;
            }
        };
    }

    /**
     * Returns the entry for a key, adding an empty one when there is none.
     */
    private CacheItem obtain(String key) {
        // Callers hold the lock. The get also marks the entry as most recently used.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            // When the map is full, this put can evict the eldest entry. With maxSize 0 it evicts
            // the new item itself, so the item returned is then no longer in the map.
            entries.put(key, item);
        }
        return item;
    }

    public synchronized boolean isInCache(String key) {
        // containsKey does not count as an access, so this check leaves the recency order
        // unchanged.
        return entries.containsKey(key);
    }

    /**
     * Returns a copy of the entry for a key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Returns the status of an entry; NONE when there is none.
     */
    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    /**
     * Sets the status of an entry, adding the entry when there is none. The status listener
     * is told only when the status changes.
     */
    public synchronized void setStatus(String key, CacheStatus status) {
        CacheItem item = obtain(key);
        // Comparing first keeps repeated identical updates from notifying the listener.
        if (item.status != status) {
            item.status = status;
            PlaylistObserver.StatusListener listener = statusListener;
            if (listener != null) {
                // The listener runs under this map's lock, so other threads using the map wait
                // until it returns.
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Sets whether an entry's file has been downloaded, adding the entry when there is none.
     */
    public synchronized void setFileFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Returns the full path of an entry's file; empty when none was assigned.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        // A null path comes back as an empty string, so callers test its length rather than null.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * Makes the path a URI's file is downloaded to: its last path segment in the cache folder,
     * prefixed by a hash of the whole URI so that equal names from different URIs don't clash.
     * Example: "http://host/a/ep1.mp3?x=1" becomes "{cache path}/1f2e3d4c_ep1.mp3".
     */
    public String makeFilePath(String uri) {
        String name = uri;
        int end = name.length();
        // The name ends at the first '?' or '#', whichever comes first, so the query and fragment
        // never reach it.
        for (char c : new char[] {'?', '#'}) {
            int n = name.indexOf(c);
            if (n >= 0 && n < end) {
                end = n;
            }
        }
        name = name.substring(0, end);
        // Keeps the text after the last '/' and turns every character other than letters, digits,
        // '.', '_' and '-' into '_'; for example "my song.mp3" becomes "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // The hash covers the whole URI, query included, so "ep1.mp3?x=1" and "ep1.mp3?x=2" get
        // different files. A negative hashCode prints as eight hex digits with no sign.
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Returns the folder that downloaded files are kept in: the app's cache folder on
     * external storage.
     */
    public String getCachePath() {
        // Built on each call from the external storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/cloud.torviria.AhmadAlNufais/cache/audio").getAbsolutePath();
    }

    /**
     * Returns the key of the entry whose file is at the given path; empty when there is none.
     */
    public synchronized String getFileKey(String path) {
        // Scans every entry in turn; iterating does not change the recency order.
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            if (entry.getValue().fileName != null && entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Returns the saved playback position of an entry; 0 when there is none.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheStatus status) {
        obtain(key).progress = progress;
        // The lock is reentrant, so the call into the synchronized setStatus keeps the progress
        // and status change under one hold.
        setStatus(key, status);
    }

    /**
     * Copies the entries of another map into this one. Keys this map lacks are added; for a key
     * in both, this map takes the other's file (and its status, while its own is NONE) when only
     * the other has a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so two maps are never locked at once.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null) {
                    // The copy is inserted rather than the other map's own item, so the two maps
                    // never share a CacheItem.
                    entries.put(entry.getKey(), theirs);
                } else if (!mine.downloaded && theirs.downloaded) {
                    // Only a download that the other side has and this side lacks is taken over;
                    // progress is never taken from the other map.
                    mine.downloaded = true;
                    mine.fileName = theirs.fileName;
                    if (mine.status == CacheStatus.NONE) {
                        mine.status = theirs.status;
                    }
                }
            }
        }
    }

    /**
     * Writes the map to a file in the app's private files folder.
     */
    void save(Context context, String filename) throws IOException {
        // The class lock makes every save and load run one at a time, so a file is never read
        // while another thread writes it. The instance lock is always taken inside the class lock,
        // in that order.
        synchronized (AudioCacheMap.class) {
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                synchronized (this) {
                    // Eldest first, so loading puts the entries back in the same order.
                    out.writeInt(entries.size());
                    for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                        CacheItem item = entry.getValue();
                        // writeUTF throws UTFDataFormatException, an IOException, when a key or
                        // path encodes to more than 65535 bytes.
                        out.writeUTF(entry.getKey());
                        out.writeBoolean(item.downloaded);
                        // A null path is written as an empty string, and load turns it back into
                        // null.
                        out.writeUTF(item.fileName != null ? item.fileName : "");
                        // The status is stored by enum name, so renaming a CacheStatus constant
                        // makes older files fail to load.
                        out.writeUTF(item.status.name());
                        out.writeInt(item.progress);
                    }
                }
            }
        }
    }

    /**
     * Reads a map written by save from the app's private files folder.
     *
     * @throws java.io.FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no listeners and the default size. A file with more entries than that
        // size drops its eldest entries while being read, and their downloaded files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        synchronized (AudioCacheMap.class) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // A zero or negative count gives an empty map; a file shorter than its count ends
                // in an EOFException.
                for (int n = in.readInt(); n > 0; --n) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.downloaded = in.readBoolean();
                    String path = in.readUTF();
                    item.fileName = path.length() > 0 ? path : null;
                    try {
                        item.status = CacheStatus.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        // An unknown status name becomes an IOException, so callers report it like
                        // any other unreadable file.
                        throw new IOException("Bad status in " + filename, e);
                    }
                    item.progress = in.readInt();
                    map.entries.put(key, item);
                }
            }
        }
        return map;
    }
}
