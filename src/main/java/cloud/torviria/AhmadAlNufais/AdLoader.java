/*
 * Gives screens the ad calls they expect while showing no ads: banner containers are hidden,
 * launches happen at once and the lifecycle hooks do nothing.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: it shows no ad. Banners stay hidden and screens that would
 * wait for an interstitial are launched at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Hides the banner layout, as there is no ad to show in it. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        // A null layout is ignored, and the activity argument plays no part.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Runs the launcher at once. */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        // The screen starts synchronously on the caller's thread, before this method returns.
        launcher.launch();
    }

    /** No ad state is kept per activity, so there is nothing to release. */
    public static void onActivityStopped(Activity activity) {
    }

    /** There is no interstitial to reset. */
    public static void resetInterstitial() {
    }
}
