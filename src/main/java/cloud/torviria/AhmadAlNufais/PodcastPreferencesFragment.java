package cloud.torviria.AhmadAlNufais;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference summary showing its chosen entry, updating it while the screen is
 * visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference
            playModePreference;


    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // Unregistered here and registered in onResume, so changes are tracked only while visible.
        // The two calls must stay paired.
        if (shared_preferences != null) { shared_preferences.unregisterOnSharedPreferenceChangeListener(this); }
    }


    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is assigned in a(), which must run before onResume.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (shared_preferences != null) { shared_preferences.registerOnSharedPreferenceChangeListener(this); }
    }


    @Override
    public final void a() {
        if (this.a == null)
        {
            // Throws if called before the preference manager exists.
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen
                        preferenceScreen = this.a.a(d_3, b());
        PreferenceManager
                        manager = this.a;
        boolean
                        screenChanged;

        // Swap in the new preference screen
        if (preferenceScreen != manager.c)
        {
            if (manager.c != null) { manager.c.l(); }
            manager.c = preferenceScreen;
            screenChanged = true;
        }
        else
        {
            screenChanged = false;
        }

        if (screenChanged && preferenceScreen != null)
        {
            b = true;
            if (c && !e.hasMessages(1)) { e.obtainMessage(1).sendToTarget(); }
        }

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference pref = a(key);

        // Changes to preferences other than list preferences leave their summaries untouched.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;

            pref.a(listPref.f());
        }

    }


}
