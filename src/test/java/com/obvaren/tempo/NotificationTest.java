/*
 * Drives the notification settings screens and the daily alarm under Robolectric. Preferences are
 * written directly, the app's alarms are found in the shadow AlarmManager by their repeat interval
 * and fired by hand, and Edf.settle waits for the fetch each firing starts before the posted
 * notifications are read. setUp serves a blue today and a red tomorrow, with tomorrow an EJP day
 * only in the third area, Sud. The settings tests check that each screen hands over to the screen
 * of the stored service and then finishes.
 */
package com.obvaren.tempo;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import tempo.khopa.com.tempo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, used both to list the alarms the app schedules and to fire
     * them.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Edf.serve(Edf.day(0, "BLEU", "NNNN"), Edf.day(1, "ROUGE", "NNEN"));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Calls the list's change listener as the framework would and stores the value only when the
     * listener accepts it, so any screen the listener starts is seen by the test.
     */
    private static void choose(PreferenceActivity screen, String service) {
        ListPreference list = (ListPreference) screen.findPreference("notification_service");
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, service)) {
            list.setValue(service);
        }
    }

    /** Opens a screen as the system does, which resumes no screen that finished on its creation. */
    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).create().start().postCreate(null);
        if (!controller.get().isFinishing()) {
            controller.resume().visible();
        }
        return controller.get();
    }

    /**
     * Matches by repeat interval: INTERVAL_DAY picks the daily alarm, 0 the one-shot retry alarm;
     * returns null when no alarm matches.
     */
    private ScheduledAlarm alarm(long interval) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == interval) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Waits after firing until every request the alarm started has called back, so the
     * notification is posted before the asserts read it.
     */
    private void fire(long interval) throws Exception {
        alarms.fireAlarm(alarm(interval));
        Edf.settle();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Reads only the first posted notification: title and text from its extras, the icon from its
     * small icon resource id.
     */
    private void assertNotification(String title, String text, int smallIcon) {
        Notification notification = notifications().get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(smallIcon, notification.getSmallIcon().getResId());
    }

    @Test
    public void settingsScreensStoreChoicesAndSwitchByService() {
        // setup resumes the screen, so any handover in its startup would show as a started
        // activity below.
        TempoSettingsActivity tempo = Robolectric.buildActivity(TempoSettingsActivity.class).setup().get();
        assertNotNull(tempo.findPreference(tempo.getString(R.string.pref_hour_notif_title)));
        assertNotNull(tempo.findPreference("notification_bleu"));
        assertNotNull(tempo.findPreference("notification_blanc"));
        // With no service stored, the Tempo screen stays and starts nothing.
        assertNull(shadowOf(tempo).getNextStartedActivity());

        ((CheckBoxPreference) tempo.findPreference("notification_rouge")).setChecked(true);
        // Ticking red first shows the tick survives the switch to an EJP area.
        choose(tempo, "EJP_SOUTH");

        assertEquals(EJPSettingActivity.class.getName(), shadowOf(tempo).getNextStartedActivity().getComponent().getClassName());
        assertEquals("EJP_SOUTH", Edf.prefs().getString("notification_service", null));
        assertTrue(Edf.prefs().getBoolean("notification_rouge", false));

        // With EJP_SOUTH now stored, the EJP screen opens without handing over.
        EJPSettingActivity ejp = Robolectric.buildActivity(EJPSettingActivity.class).setup().get();
        assertNull(shadowOf(ejp).getNextStartedActivity());
        assertNotNull(ejp.findPreference(ejp.getString(R.string.pref_hour_notif_title)));
        ((CheckBoxPreference) ejp.findPreference("notification_non_ejp")).setChecked(true);
        ((CheckBoxPreference) ejp.findPreference("notification_ejp")).setChecked(true);
        assertTrue(Edf.prefs().getBoolean("notification_ejp", false));
        choose(ejp, "TEMPO");

        assertEquals(TempoSettingsActivity.class.getName(), shadowOf(ejp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("TEMPO", Edf.prefs().getString("notification_service", null));
        // Each screen finishes once its service is switched away, leaving only the screen of the
        // new service.
        assertTrue(tempo.isFinishing());
        assertTrue(ejp.isFinishing());
    }

    @Test
    public void settingsScreenOfTheOtherServiceHandsOverOnceAndLeaves() {
        // No service is stored yet, so the EJP screen hands over to the Tempo screen.
        EJPSettingActivity ejp = open(EJPSettingActivity.class);
        assertEquals(TempoSettingsActivity.class.getName(), shadowOf(ejp).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so the handover started exactly one screen.
        assertNull(shadowOf(ejp).getNextStartedActivity());
        assertTrue(ejp.isFinishing());

        Edf.prefs().edit().putString("notification_service", "EJP_NORTH").commit();
        // With an EJP area stored, the handover runs the other way.
        TempoSettingsActivity tempo = open(TempoSettingsActivity.class);
        assertEquals(EJPSettingActivity.class.getName(), shadowOf(tempo).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(tempo).getNextStartedActivity());
        assertTrue(tempo.isFinishing());
    }

    @Test
    public void dailyAlarmIsSetAtChosenHourWhileAnAlertIsOn() throws Exception {
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // An hour plus one ticked alert schedule the repeating daily alarm from the preference
        // writes alone, with no screen open.
        Edf.prefs().edit().putString("notification_hour", "18").putBoolean("notification_rouge", true).commit();
        ScheduledAlarm daily = alarm(AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The trigger lies within the next 24 hours: at 19:30 the 18h alarm is set for tomorrow
        // 18:00, at 17:00 for today 18:00.
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(daily.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        // Swapping the ticked colour keeps an alarm; clearing the last tick removes it.
        Edf.prefs().edit().putBoolean("notification_rouge", false).putBoolean("notification_bleu", true).commit();
        assertNotNull(alarm(AlarmManager.INTERVAL_DAY));
        Edf.prefs().edit().putBoolean("notification_bleu", false).commit();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Edf.prefs().edit().putBoolean("notification_ejp", true).commit();
        // An EJP tick alone also turns the alarm back on.
        assertNotNull(alarm(AlarmManager.INTERVAL_DAY));

        // A reboot clears the alarms; the boot receiver and the app's start set it again.
        app.getSystemService(AlarmManager.class).cancel(alarm(AlarmManager.INTERVAL_DAY).operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; idling it runs the boot receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarm(AlarmManager.INTERVAL_DAY));
        app.getSystemService(AlarmManager.class).cancel(alarm(AlarmManager.INTERVAL_DAY).operation);
        // Runs the application's startup again, which schedules the alarm anew.
        app.onCreate();
        assertNotNull(alarm(AlarmManager.INTERVAL_DAY));
    }

    @Test
    public void tempoAlertGivesTomorrowsColourOrTodaysBeforeTen() throws Exception {
        // Only the stored hour changes, not the clock: fired with hour 20 the alert names
        // tomorrow's red, with hour 7 today's blue, and both colours are ticked so both post.
        Edf.prefs().edit().putString("notification_hour", "20").putBoolean("notification_rouge", true)
                .putBoolean("notification_bleu", true).commit();

        fire(AlarmManager.INTERVAL_DAY);
        assertNotification("Alerte Tempo", "Demain la couleur tempo est rouge", R.drawable.small_icon_rouge);

        Edf.prefs().edit().putString("notification_hour", "7").commit();
        fire(AlarmManager.INTERVAL_DAY);
        assertNotification("Alerte Tempo", "Aujourd'hui, la couleur tempo est bleu", R.drawable.small_icon_bleu);
    }

    /**
     * Blue and EJP are ticked, but tomorrow is red and the stored service is not an EJP area, so
     * nothing is posted.
     */
    @Test
    public void noTempoAlertWhenTheColourIsNotTicked() throws Exception {
        Edf.prefs().edit().putBoolean("notification_bleu", true).putBoolean("notification_ejp", true).commit();

        fire(AlarmManager.INTERVAL_DAY);

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void ejpAlertGivesTheAreasDay() throws Exception {
        // EJP_SOUTH reads the third area of the served line NNEN, an EJP day tomorrow, shown with
        // the red small icon.
        Edf.prefs().edit().putString("notification_service", "EJP_SOUTH").putBoolean("notification_ejp", true).commit();

        fire(AlarmManager.INTERVAL_DAY);

        assertNotification("Alerte EJP", "EJP Sud demain : Jour EJP", R.drawable.small_icon_rouge);
    }

    @Test
    public void unknownTomorrowRetriesThenWarnsInSeason() throws Exception {
        // Only today is served, so tomorrow's colour is unknown.
        Edf.serve(Edf.day(0, "BLEU", "NNNN"));
        int month = Edf.today().getMonthValue();
        // Same months as DateUtils.isTempoPeriod, November to March; the no-data warning is posted
        // only in that season.
        boolean season = month >= 11 || month <= 3;
        Edf.prefs().edit().putBoolean("notification_rouge", true).commit();

        fire(AlarmManager.INTERVAL_DAY);
        // The unknown day schedules a one-shot retry alarm 10 to 15 seconds ahead instead of a
        // notification.
        long retryAt = alarm(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(retryAt > 10000 && retryAt <= 15000);
        assertTrue(notifications().isEmpty());

        // The retry still finds no tomorrow: in season a no-data warning is posted, out of season
        // nothing.
        fire(0);
        if (season) {
            assertNotification("Pas de données", "Impossible de récupérer les infos Tempo/EJP depuis le site d'EDF. Vérifiez le site d'EDF.", R.drawable.small_icon_down);
        } else {
            assertTrue(notifications().isEmpty());
        }

        // The attempts start again the next day; with the network down, the text says so.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Cleared so the loop below stops on the first new notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        // At most one daily firing then three retry firings, stopping as soon as a notification
        // appears.
        for (int attempt = 0; attempt < 4 && notifications().isEmpty(); attempt++) {
            fire(attempt == 0 ? AlarmManager.INTERVAL_DAY : 0);
        }
        if (season) {
            assertTrue(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("sans accès internet"));
        }
    }
}
