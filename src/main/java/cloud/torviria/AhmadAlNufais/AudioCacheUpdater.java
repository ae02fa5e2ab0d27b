/*
 * Runs on the IntentService worker thread. It uses the registered in-memory map for the file when
 * there is one, and otherwise loads the file or starts an empty map. It then records the key as
 * downloaded at the given path, saves, and broadcasts SAVED, CANCELLED or ERROR with the key. Like
 * AudioCacheSaver, it stays in the foreground for every start until its queue is empty.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.AhmadAlNufais.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * AudioCacheUpdater records a finished download in an audiocache file other than the one
 * AudioCacheService has loaded: it marks the key as downloaded at the given path and saves
 * the file. It is started with startForegroundService, so it runs in the foreground while it
 * works.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Kept apart from AudioCacheSaver's id, so both services can be in the foreground at once,
     * each with its own notification.
     */
    private static final int NOTIFICATION_ID = 0x2602;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showSavingNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.PATH");
        String result;
        try {
            // A registered map is the newest copy of the file; otherwise the file is read, and a
            // missing file starts empty.
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                try {
                    // Only a missing file counts as empty; any other read error falls through to
                    // the outer catch and ends as ERROR.
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, flag and status are set in that order. Only setStatus notifies a status
            // listener, and only a registered map can have one.
            cache.setFilePath(key, path);
            cache.setFileFlag(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            // The save happens for a registered map too, so the file stays current without a
            // separate AudioCacheSaver run.
            cache.save(this, filename);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.KEY", key);
        // The path and autoplay extras are added only on success, so receivers find them only in
        // SAVED broadcasts.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.PATH", path);
            broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY",
                    intent.getBooleanExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false));
            // The cast picks putExtra's Parcelable overload for the generic result of
            // getParcelableExtra; a missing extra is passed on as null.
            broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
