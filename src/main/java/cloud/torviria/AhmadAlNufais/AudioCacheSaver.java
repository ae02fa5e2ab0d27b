/*
 * Handles save requests one at a time on the IntentService worker. Each request looks up the
 * in-memory map that AudioCacheService holds for the file name and writes it with
 * AudioCacheMap.save. The outcome goes out as SAVED, CANCELLED or ERROR in a local broadcast that
 * carries the name. Every start first puts the service in the foreground, and onDestroy takes it
 * out once the queue has drained; AudioCacheUpdater shares showSavingNotification.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * AudioCacheSaver writes the map registered with AudioCacheService under a file name to that
 * file. It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications don't
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 0x2601;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service in the foreground with a small "saving" notification on the
     * "audio_cache" channel, creating the channel first where channels exist.
     */
    static void showSavingNotification(Service service, int id) {
        // Channels exist from Android O on; creating a channel that already exists does no harm,
        // so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground must follow every startForegroundService; calling it again with the same
        // id only updates the notification already shown.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for each start on the main thread, within the time allowed after
        // startForegroundService, even while an earlier save is still running.
        showSavingNotification(this, NOTIFICATION_ID);
        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the name, the request also ends as ERROR and nothing is
        // written.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The queue is empty: every requested save has finished.
        stopForeground(true);
        super.onDestroy();
    }
}
