package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Hosts PodcastPreferencesFragment and uses the layout's Toolbar as its action bar.
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar
                    toolbar;


    /**
     * Static method to determine the correct default PlayMode.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        SharedPreferences
                        pref;
        PlayMode
                        defaultPlayMode = PlayMode.STREAM;

        if ((pref = PreferenceManager.getDefaultSharedPreferences(context)) != null)
        {
            // This key must match the one PodcastPreferencesFragment looks up. A missing value
            // gives STREAM.
            String
                            playModeStr = pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());

            // The stored text must be a PlayMode constant name, or valueOf throws
            // IllegalArgumentException.
            if (playModeStr != null) { defaultPlayMode = PlayMode.valueOf(playModeStr); }
        }

        return defaultPlayMode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set a content view
        this.setContentView(R.layout.podcast_preferences_layout);

        // Load the preferences
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Retrieve a Toolbar and use it in place of the ActionBar
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // If the layout has no toolbar, only an action bar supplied by the theme can be configured
        // below.
        if (toolbar != null) { this.setSupportActionBar(toolbar); }

        // Retrieve a reference to the ActionBar associated with the activity
        ActionBar
                        actionBar = this.getSupportActionBar();

        // Configure the ActionBar if there is one
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // With no return or break here, control still reaches the superclass call after
                // finish().
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

    }


    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass method first

    }


    @Override
    public void onStop() {
        super.onStop(); // Always call the superclass method first

        AdLoader.onActivityStopped(this);
    }


}
