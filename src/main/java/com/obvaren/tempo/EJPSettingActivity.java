/*
 * Settings screen for EJP notifications that hands over to TempoSettingsActivity whenever the
 * service preference holds its first entry, checked after creation, on each change and on resume.
 */
package com.obvaren.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import tempo.khopa.com.tempo.R;

public class EJPSettingActivity extends PreferenceActivity {

    private ListPreference servicePreference;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification_ejp);
        servicePreference = (ListPreference) findPreference(getApplicationContext().getString(R.string.pref_service_key));

        // The listener passes newValue because the preference still holds the old value when this
        // runs; returning true lets the change be saved.
        servicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                refreshActivity((String) newValue);
                return true;
            }
        });

        // The check is run on create, on every change, and again in onResume; a screen that hands
        // over finishes, so it neither redirects twice nor comes back to redirect again.
        refreshActivity(servicePreference.getValue());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshActivity(servicePreference.getValue());
    }

    private void refreshActivity(String newValue) {
        // findIndexOfValue gives -1 for a value missing from the entries, so only the first entry
        // redirects.
        if (servicePreference.findIndexOfValue(newValue) == 0) {
            Intent intent = new Intent(this, TempoSettingsActivity.class);
            // NO_HISTORY keeps the Tempo settings screen off the back stack once the user leaves
            // it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }
}
