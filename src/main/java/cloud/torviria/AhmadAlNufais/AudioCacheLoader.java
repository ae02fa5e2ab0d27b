/*
 * Handles queued intents one at a time on the IntentService worker thread. It reads the named file
 * through AudioCacheMap.load and folds the result into the in-memory map that AudioCacheService
 * holds. The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * AudioCacheLoader reads an audiocache file into the map registered under its name with
 * AudioCacheService, registering a new map when there is none. The entries read are merged
 * into that map, and the outcome is broadcast with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // The file is read before the registered map is looked up, so a failed read leaves the
            // registry untouched.
            AudioCacheMap loaded = AudioCacheMap.load(this, filename);
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCacheMap(filename, cache);
            }
            // Entries already in memory win: the file only supplies keys the memory copy lacks, or
            // a downloaded file it has not recorded.
            cache.mergeFrom(loaded);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The broadcast is sent on every path, failure included, with the same file name as the
        // request.
        Intent broadcast = new Intent("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
        broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
