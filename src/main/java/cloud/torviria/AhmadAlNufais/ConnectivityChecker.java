/*
 * Exposes one static check that reads the active network from the system service, through a
 * context kept in a static field.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {

    /**
     * The application context used to reach the connectivity service. isOnline takes no
     * Context, so AudioCacheService.onCreate sets this field.
     */
    static volatile Context context;

    private ConnectivityChecker() {
    }

    /**
     * Returns true when the system reports a connected active network. Without a context the
     * state can't be read, and false is returned.
     */
    public static boolean isOnline() {
        // The volatile field is read once into a local, so a concurrent change cannot null it
        // between the check and the use.
        Context c = context;
        if (c == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
