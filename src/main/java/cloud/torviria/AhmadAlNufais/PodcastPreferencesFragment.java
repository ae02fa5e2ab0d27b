/*
 * Shows the preferences from an XML resource and keeps each list preference's summary set to its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summaries
 * update only while the fragment is resumed.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up by key in onCreatePreferences; its summary is refreshed on each resume.
     */
    private ListPreference
            playModePreference;


    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // Matches the registration in onResume, so no change callbacks arrive while paused.
        if (shared_preferences != null) { shared_preferences.unregisterOnSharedPreferenceChangeListener(this); }
    }


    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is assigned in onCreatePreferences, which runs before onResume.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (shared_preferences != null) { shared_preferences.registerOnSharedPreferenceChangeListener(this); }
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // PodcastPreferences.getDefaultPlayMode reads the same key.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A key not on this screen gives null, which the instanceof check skips.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;

            // The entry is the shown label, not the stored value.
            pref.setSummary(listPref.getEntry());
        }

    }


}
