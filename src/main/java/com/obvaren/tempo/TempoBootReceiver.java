/*
 * Reschedules the daily alert alarm after the device boots, since alarms set through AlarmManager
 * do not survive a reboot.
 */
package com.obvaren.tempo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the phone boots, reschedule alarm
 */
public class TempoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TempoAlarmReceiver.scheduleTempoNotification(context);
    }
}
