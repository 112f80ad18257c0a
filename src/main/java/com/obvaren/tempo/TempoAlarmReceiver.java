/*
 * Runs the daily Tempo/EJP alert: a repeating alarm fires this receiver, which starts a Tempo
 * request and an EJP request and takes their results through the two onDataReceived callbacks. The
 * callback for the notification service the user chose decides whether the relevant day's color is
 * one the user asked about, then builds and posts the notification. Incomplete data schedules a
 * one-shot retry 15 s later. A counter kept in shared preferences limits those retries, and once
 * they run out during the Tempo season a no-data notification is posted instead. The alarm hour
 * preference also chooses between announcing today's color (hour below 10) and tomorrow's.
 */
package com.obvaren.tempo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvaren.tempo.client.EJPRequest;
import com.obvaren.tempo.client.EJPRequestListener;
import com.obvaren.tempo.client.TempoRequest;
import com.obvaren.tempo.client.TempoRequestListener;
import com.obvaren.tempo.models.EJPColor;
import com.obvaren.tempo.models.EJPData;
import com.obvaren.tempo.models.NotificationService;
import com.obvaren.tempo.models.TempoColor;
import com.obvaren.tempo.models.TempoData;
import com.obvaren.tempo.utils.DateUtils;

import java.util.Calendar;

import tempo.khopa.com.tempo.R;

public class TempoAlarmReceiver extends BroadcastReceiver implements TempoRequestListener, EJPRequestListener {

    /**
     * Delay between retries: 15 000 ms.
     */
    private static final int PERIOD = 1000 * 15;

    /**
     * Preference key of the retry counter, shared by the Tempo and EJP paths; it is reset to 0
     * whenever complete data arrives or the failure notification is posted.
     */
    private static final String NOTIFICATION_ATTEMPT_COUNT = "NotificationAttemptCount";
    /**
     * Highest counter value that still schedules a retry; with the counter starting at 0, up to
     * three retries run before the failure notification.
     */
    private static final int MAX_ATTEMPT = 2;
    /**
     * ID of the single notification channel created on Android O and later.
     */
    private static final String channelID = "obvaren_tempo_notif_channel";

    /**
     * Set in onReceive and read by both onDataReceived callbacks, which receive no Context of
     * their own, so they rely on this instance having received a broadcast first.
     */
    private Context context;

    /**
     * TempoApplication and TempoBootReceiver call this. Request code 1001 with FLAG_CANCEL_CURRENT
     * replaces the previous daily PendingIntent, and the distinct code keeps it apart from the
     * retry alarm's 1002.
     */
    public static void scheduleTempoNotification(Context context) {
        Log.d("TEMPO", "Schedule Notification Tempo");
        Intent intentAlarm = new Intent(context, TempoAlarmReceiver.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                1001,
                intentAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Tempo and EJP toggles are read together, so the alarm stays set whichever service is
        // chosen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean red = prefs.getBoolean("notification_rouge", false);
        boolean ejp = prefs.getBoolean("notification_ejp", false);
        boolean others = prefs.getBoolean("notification_bleu", false) || prefs.getBoolean("notification_blanc", false)
                || prefs.getBoolean("notification_non_ejp", false);

        // The daily alarm is kept while any alert is on; with none on, it is cancelled.
        if (red || ejp || others) {
            int hour = plannedHour(context);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only hour and minute are set; seconds and milliseconds keep their current values.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);

            // Set to tomorrow if has pass
            long time = calendar.getTimeInMillis();
            // Example: hour 20 at 21:30 gives today 20:00, which has passed, so the first trigger
            // moves to tomorrow 20:00.
            if (System.currentTimeMillis() > time) {
                time += AlarmManager.INTERVAL_DAY;
            }

            if (am != null) {
                // Inexact repeating lets the system shift each delivery; the first trigger is time
                // and the period is one day.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            if (am != null) {
                // Cancelling matches this intent with request code 1001, so only the daily alarm
                // is removed and a pending retry is left alone.
                am.cancel(pendingIntent);
            }
        }
    }

    // In case of no data found, we retry every 15s for x attempt, then tart triggering a fail notification
    public static void scheduleRetry(Context context) {
        SharedPreferences prefs = prefs(context);

        Intent intentAlarm = new Intent(context, TempoAlarmReceiver.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            // Request code 1002 with FLAG_ONE_SHOT makes a separate alarm that fires once, so it
            // does not disturb the daily alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    1002,
                    intentAlarm,
                    PendingIntent.FLAG_ONE_SHOT);

            // With no stored counter the default is MAX_ATTEMPT, so a first call allows one retry.
            // Trace from 0: calls at 0, 1 and 2 each schedule a retry and store 1, 2 and 3; the
            // call at 3 posts the failure notice and stores 0.
            int currentAttempt = prefs.getInt(NOTIFICATION_ATTEMPT_COUNT, MAX_ATTEMPT);
            Log.d("TEMPO", String.format("Schedule Retry (ATTEMPT %d)", currentAttempt));

            // If still some attempt, plan retry
            if (currentAttempt <= MAX_ATTEMPT) {
                // The retry wakes the device and reaches onReceive again, which repeats both
                // requests.
                long time = System.currentTimeMillis() + PERIOD;
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

            } else if (DateUtils.isTempoPeriod()) {
                // Trigger an error notification only in season Tempo
                String text;
                // The message depends on whether isNetworkAvailable finds a connected active
                // network.
                if (!isNetworkAvailable(context)) {
                    text = "Impossible de récupérer la couleur Tempo/EJP depuis le site d'EDF sans accès internet. Activez votre connexion internet, puis ouvrez l'application.";
                } else {
                    text = "Impossible de récupérer les infos Tempo/EJP depuis le site d'EDF. Vérifiez le site d'EDF.";
                }

                triggerNotification(context, TempoColor.drawableFromString("???"), Color.RED, "Pas de données", text);

                // Cancel this schedule
                am.cancel(pendingIntent);

                // Reset attempt for tomorrow
                prefs.edit().putInt(NOTIFICATION_ATTEMPT_COUNT, 0).apply();
                return;
            }

            // Reached after a retry was scheduled, or outside the Tempo period; storing the
            // increment is what finally exhausts the retries.
            currentAttempt++;
            prefs.edit().putInt(NOTIFICATION_ATTEMPT_COUNT, currentAttempt).apply();
        }
    }

    /**
     * True only when the connectivity service exists and reports an active network that is
     * connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * icon is a drawable resource id. colorRGB drives the LED, on 100 ms and off
     * 100 ms. Every call vibrates for 500 ms.
     */
    public static void triggerNotification(Context context, int icon, int colorRGB, String title, String text) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration happens before the notification is built, even if no NotificationManager
        // is found below.
        v.vibrate(500);

        // On Android M and later the switch below replaces this small icon.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLights(colorRGB, 100, 100)
                        .setContentTitle(title)
                        .setContentText(text);

        Log.d("TEMPO", String.valueOf(colorRGB));

        // On M and later the large icon is decoded from the same resource; a decoding error is
        // printed and the notification goes on without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);
                if (bm != null) {
                    mBuilder.setLargeIcon(bm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the three Tempo drawables have their own case; any other icon falls into
            // default, which also swaps the large icon for the down drawable.
            switch (icon) {
                case R.drawable.blue_tempo: {
                    mBuilder.setSmallIcon(R.drawable.small_icon_bleu);
                    mBuilder.setColor(TempoColor.activityColorFromString("bleu"));
                    break;
                }
                case R.drawable.red_tempo: {
                    mBuilder.setSmallIcon(R.drawable.small_icon_rouge);
                    mBuilder.setColor(TempoColor.activityColorFromString("rouge"));
                    break;
                }
                case R.drawable.white_tempo: {
                    mBuilder.setSmallIcon(R.drawable.small_icon_blanc);
                    mBuilder.setColor(Color.GRAY);
                    break;
                }
                default: {
                    mBuilder.setSmallIcon(R.drawable.small_icon_down);
                    mBuilder.setColor(TempoColor.activityColorFromString("rouge"));
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.down));
                    break;
                }
            }
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {

            // Creating a channel that already exists under this ID keeps the existing channel, so
            // this can run for every notification.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelID, "Tempo", importance);
                mNotifyMgr.createNotificationChannel(mChannel);

                mBuilder.setChannelId(channelID);
            }

            // Builds the notification and issues it.
            Notification notif = mBuilder.build();
            // Fixed ID 1: each new notification replaces the one shown before, whatever its kind.
            mNotifyMgr.notify(1, notif);
        }
    }

    /**
     * Parameters come in tomorrow, today order. Example: planned hour 7 with today "rouge" gives
     * today's text, its icon and a red light; any other color gives a white light.
     */
    public static void triggerTempoNotification(Context context, String tomorrow, String today) {
        Log.d("TEMPO", "TODAY : " + today + ", TOMORROW : " + tomorrow);
        String title = "Alerte Tempo";
        String text;
        int icon;
        int lightColor = Color.RED;

        if (plannedHour(context) < 10) {
            text = "Aujourd'hui, la couleur tempo est " + today;
            icon = TempoColor.drawableFromString(today);
            if (!today.equals("rouge")) {
                lightColor = Color.WHITE;
            }

        } else {
            text = "Demain la couleur tempo est " + tomorrow;
            icon = TempoColor.drawableFromString(tomorrow);
            if (!tomorrow.equals("rouge")) {
                lightColor = Color.WHITE;
            }
        }

        triggerNotification(context, icon, lightColor, title, text);
    }

    /**
     * Mirrors triggerTempoNotification: the text starts with the service's toHString label and
     * adds the day chosen by the planned hour, and the light stays red only when that day is
     * "EJP".
     */
    public static void triggerEJPNotification(Context context, String tomorrow, String today, NotificationService service) {
        Log.d("EJP", "TODAY : " + today + ", TOMORROW : " + tomorrow);
        String title = "Alerte EJP";
        String text = service.toHString();

        int icon;
        int lightColor = Color.RED;

        if (plannedHour(context) < 10) {
            // En aujourd'hui (si heure < 10)
            text += " aujourd'hui : Jour " + today;
            icon = EJPColor.drawableFromString(today);
            if (!today.equals("EJP")) {
                lightColor = Color.WHITE;
            }
        } else {
            // En demain
            text += " demain : Jour " + tomorrow;
            icon = EJPColor.drawableFromString(tomorrow);
            if (!tomorrow.equals("EJP")) {
                lightColor = Color.WHITE;
            }
        }

        triggerNotification(context, icon, lightColor, title, text);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both requests run on every alarm whatever the chosen service; each callback then ignores
        // data for a service that is not selected.
        this.context = context;

        Log.d("TEMPO", "ALARM RECEIVED");
        new TempoRequest(this, context).execute();
        new EJPRequest(this, context).execute();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The hour is stored as a string with default "20"; a non-numeric value makes parseInt throw
     * NumberFormatException. Values below 10 switch every message and check to today's color.
     */
    private static int plannedHour(Context context) {
        SharedPreferences prefs = prefs(context);
        String hString = prefs.getString(context.getString(R.string.pref_hour_notif_title), "20");
        return Integer.parseInt(hString);
    }

    @Override
    public void onDataReceived(TempoData tempoData) {
        SharedPreferences prefs = prefs(context);
        int plannedHour = plannedHour(context);

        // Read service preference
        String notificationType = prefs.getString("notification_service", NotificationService.TEMPO.name());
        NotificationService notificationService;
        // An unknown stored name makes valueOf throw, and the catch falls back to TEMPO, the same
        // as the default.
        try {
            notificationService = NotificationService.valueOf(notificationType);
        } catch (Exception e) {
            notificationService = NotificationService.TEMPO;
        }

        // Read notification role
        if (!tempoData.isComplete()) {
            // If we don't use tempo service : we should not go here !!!
            if (notificationService == NotificationService.TEMPO) {
                // The EJP callback retries only for other services, so a given alarm retries
                // through one callback at most.
                scheduleRetry(context);
            }

        } else {
            // If we don't use tempo service : we should not go here !!!
            if (notificationService == NotificationService.TEMPO) {
                // Data came: reset attempt for tomorrow
                prefs.edit().putInt(NOTIFICATION_ATTEMPT_COUNT, 0).apply();

                boolean bleuNotif = prefs.getBoolean("notification_bleu", false);
                boolean blancNotif = prefs.getBoolean("notification_blanc", false);
                boolean rougeNotif = prefs.getBoolean("notification_rouge", false);

                String today = TempoColor.toString(tempoData.getToday());
                String tomorrow = TempoColor.toString(tempoData.getTomorrow());

                TempoColor notifiedColor = tempoData.getTomorrow();
                // Example: planned hour 20 checks tomorrow's color and hour 7 checks today's.
                if (plannedHour < 10) {
                    notifiedColor = tempoData.getToday();
                }

                // The notification fires only when that color's toggle is on; any other TempoColor
                // value posts nothing.
                if ((notifiedColor == TempoColor.BLUE && bleuNotif) || (notifiedColor == TempoColor.WHITE && blancNotif) || (notifiedColor == TempoColor.RED && rougeNotif)) {
                    triggerTempoNotification(context, tomorrow, today);
                }
            }
        }
    }

    @Override
    public void onDataReceived(EJPData data) {
        SharedPreferences prefs = prefs(context);
        int plannedHour = plannedHour(context);

        // Read service preference
        String notificationType = prefs.getString("notification_service", NotificationService.TEMPO.name());
        NotificationService notificationService;
        try {
            notificationService = NotificationService.valueOf(notificationType);
        } catch (Exception e) {
            notificationService = NotificationService.TEMPO;
        }

        boolean ejpNotif = prefs.getBoolean("notification_ejp", false);
        boolean nonEjpNotif = prefs.getBoolean("notification_non_ejp", false);

        if (!data.isComplete()) {
            // Mirror of the Tempo callback: incomplete EJP data retries only when a non-Tempo
            // service is selected.
            if (notificationService != NotificationService.TEMPO) {
                scheduleRetry(context);
            }

        } else {
            // Read notification role
            if (notificationService != NotificationService.TEMPO) {
                // Data came: reset attempt for tomorrow
                prefs.edit().putInt(NOTIFICATION_ATTEMPT_COUNT, 0).apply();
                // The area comes from the selected service through toEJPArea; both labels go into
                // the text, while notifiedColor picks the day checked against the toggles.
                String today = EJPColor.toHString(data.getToday(notificationService.toEJPArea()));
                String tomorrow = EJPColor.toHString(data.getTomorrow(notificationService.toEJPArea()));

                EJPColor notifiedColor = data.getTomorrow(notificationService.toEJPArea());
                if (plannedHour < 10) {
                    notifiedColor = data.getToday(notificationService.toEJPArea());
                }

                // Only EJP and NON_EJP can notify; any other value for the chosen day posts
                // nothing.
                if ((notifiedColor == EJPColor.EJP && ejpNotif) || (notifiedColor == EJPColor.NON_EJP && nonEjpNotif)) {

                    triggerEJPNotification(context, tomorrow, today, notificationService);
                }
            }
        }
    }

}
