/*
 * Keeps the alert alarm in step with the settings: at startup it schedules the alarm and registers
 * itself so that any change to a shared preference reschedules it. On a configuration change it
 * asks every placed TempoWidget to update.
 */
package com.obvaren.tempo;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.obvaren.tempo.widget.TempoWidget;

public class TempoApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        TempoAlarmReceiver.scheduleTempoNotification(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An explicit APPWIDGET_UPDATE aimed at TempoWidget, carrying the IDs of all its instances
        // so each one is updated.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, TempoWidget.class);

        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(this);
        ComponentName cm = new ComponentName(this, TempoWidget.class);

        int[] appWidgetIds = appWidgetMgr.getAppWidgetIds(cm);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires for any key, including ones unrelated to alerts; scheduling again only replaces or
        // cancels the same daily alarm.
        TempoAlarmReceiver.scheduleTempoNotification(this);
    }
}
