/*
 * Shows the notification settings while the first entry of the service list is selected. Choosing
 * any other service, or opening or returning to the screen with one already selected, hands over
 * to EJPSettingActivity and closes this screen.
 */
package com.obvaren.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import tempo.khopa.com.tempo.R;

public class TempoSettingsActivity extends PreferenceActivity {

    protected ListPreference servicePreference;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_notification);

        // The preference is looked up by its key string resource, and the cast expects a
        // ListPreference there.
        servicePreference = (ListPreference) findPreference(getApplicationContext().getString(R.string.pref_service_key));
        servicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is passed because the stored value changes only after this listener
                // returns true.
                refreshActivity((String) newValue);
                return true;
            }
        });

        refreshActivity(servicePreference.getValue());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on return; a screen that handed over has finished and does not return.
        refreshActivity(servicePreference.getValue());
    }

    private void refreshActivity(String newValue) {
        // If we choose tempo we remain here
        if (servicePreference.findIndexOfValue(newValue) != 0) {
            Intent i = new Intent(TempoSettingsActivity.this, EJPSettingActivity.class);
            // With NO_HISTORY the EJP screen is finished once the user leaves it, and finish()
            // closes this one, so neither stays on the back stack.
            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            finish();
        }
    }
}
