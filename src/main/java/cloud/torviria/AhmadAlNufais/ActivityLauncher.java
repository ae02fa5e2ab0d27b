/*
 * Ties an activity to the intent it should start so the start can happen later; AdLoader.launch
 * calls launch() when the screen is allowed to open.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when launch() is called.
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}
