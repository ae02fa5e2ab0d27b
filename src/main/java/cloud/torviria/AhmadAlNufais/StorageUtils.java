/*
 * Reports whether external storage can be written. A read-only mount, removed media or any other
 * state gives false.
 */
package cloud.torviria.AhmadAlNufais;

import android.os.Environment;

/**
 * Checks on the device's external storage.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Returns true when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
