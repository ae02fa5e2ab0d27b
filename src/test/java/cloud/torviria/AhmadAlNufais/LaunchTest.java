/*
 * Starts whatever activity the package's launch intent names and waits until its list shows the
 * feed's three rows and the playlist file exists. It then prints the activity's title and each
 * row's title, and checks the first row. The activity class comes from the launch intent's
 * component by reflection, so the test follows the launcher entry rather than naming a class.
 */
package cloud.torviria.AhmadAlNufais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does and prints what the list screen shows. The README's
 * start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherListsTheFeedsEpisodes() throws Exception {
        AppHost host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName returns Class<?>, so this cast is unchecked; the method's suppression
        // covers it.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        RecyclerView list = activity.findViewById(R.id.recycler);
        // The test checks both the adapter's count and the laid-out children, because the rows
        // below are read by child index.
        assertTrue(host.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 15000));
        assertTrue(host.runUntil(() -> new File(app.getFilesDir(), "Podcast26381_playlist.json").exists(), 5000));

        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        // Row 0 must be the feed's first episode.
        assertEquals("Episode 1: Beginnings",
                ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
    }
}
