/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * the playlist folder and the ringtone type from the extras, and chooses the public folder and the
 * MediaStore columns from the type. It then writes the audio that openAudio supplies, either
 * through a MediaStore uri (Android 10 and later) or into a file that is then registered. copy
 * streams the bytes and closes both ends. Exactly one local broadcast goes out per intent:
 * RINGTONE_SET when a uri was made the default, otherwise ERROR.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers the copy with
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET when done, or
 * ERROR when anything fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "cloud.torviria.AhmadAlNufais.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.AhmadAlNufais.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.AhmadAlNufais.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "cloud.torviria.AhmadAlNufais.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "cloud.torviria.AhmadAlNufais.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so an exception anywhere below or a null MediaStore uri both end in an
        // ERROR broadcast.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Any type other than notification or alarm, including a ringtone, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            // When the path yields no name, for example a uri ending in "/", the copy is written
            // as "ringtone.mp3". The extension and the title below are still taken from the empty
            // name.
            String fileName = name.length() > 0 ? name : "ringtone.mp3";
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // When no MIME type is known for the extension, audio/mpeg is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag that matches the chosen type is true, so the entry is listed under
            // that kind of sound alone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the public folder itself and
                // the copy is written through its uri; a file path may not be given.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result skips the copy and leaves the action at ERROR.
                if (uri != null) {
                    copy(openAudio(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored: the folder may already exist, and a real
                // failure surfaces when the FileOutputStream is opened.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // A file of the same name in the folder is overwritten.
                copy(openAudio(item, folder), new FileOutputStream(file));

                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // An earlier entry for the same file is replaced, so setting a track twice works.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Removes any row whose DATA column holds this path before the new row is
                // inserted.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = getContentResolver().insert(contentUri, values);
            }
            // The default is changed only when MediaStore returned a uri for the copy.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent on every path, including after an exception, so a listener always gets one answer
        // per request.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens the item's audio: an asset under the playlist folder, a local file, or for a remote
     * file its downloaded copy when there is one, else the file itself over HTTP.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Assets are resolved under the playlist folder when one is given. For example, folder
        // "pl" and uri "a.mp3" open "pl/a.mp3", while a null or empty folder opens "a.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // The cache map registered under "audio_cache.dat" may be absent. In that case, or when
        // the map has no file for the uri, the track is fetched over HTTP.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Any status other than 200 becomes an IOException, which onHandleIntent catches and
        // reports as ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies the stream into the copy's stream and closes both.
     */
    private static void copy(InputStream in, OutputStream copy) throws IOException {
        // The try-with-resources closes both streams even when a read or write fails, so callers
        // pass freshly opened streams and must not reuse them.
        try (InputStream input = in; OutputStream out = copy) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream. Each pass writes exactly the count
            // bytes just read, so a short final read is copied without padding.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
