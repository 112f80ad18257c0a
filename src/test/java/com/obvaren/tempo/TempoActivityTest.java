/*
 * Runs TempoActivity under Robolectric against the calendar served by Edf and reads its views once
 * Edf.settle has let every fetch call back. The served data gives a white today and red tomorrow
 * for Tempo and a different EJP pair for each area, so each spinner position shows distinct
 * values. The same data is used to check the cache, refresh, notification status texts, a server
 * that is gone, the permission request and the menu.
 */
package com.obvaren.tempo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import edf.EdfStandIn;
import tempo.khopa.com.tempo.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TempoActivityTest {

    /**
     * Kept to count the requests the server received, which tells a cache hit from a new fetch.
     */
    private EdfStandIn edf;

    @Before
    public void serveCalendar() throws Exception {
        // Ouest: EJP today; Nord: EJP tomorrow; Sud: neither; PACA: both.
        edf = Edf.serve(Edf.day(0, "BLANC", "ENNE"), Edf.day(1, "ROUGE", "NENE"));
    }

    /**
     * Drains requests started late in a test so they do not call back during the next one.
     */
    @After
    public void settle() throws Exception {
        Edf.settle();
    }

    private static ActivityController<TempoActivity> open() throws Exception {
        // setup creates, starts and resumes the screen, which starts the first fetch; settle waits
        // for it.
        ActivityController<TempoActivity> controller = Robolectric.buildActivity(TempoActivity.class).setup();
        Edf.settle();
        return controller;
    }

    private static String text(TempoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a screen made of a scrolling text. */
    private static String shownText(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Follows AboutActivity's layout: the content view holds the ScrollView, whose only child
        // is the TextView.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void tempoViewShowsColoursRemainingDaysAndUpdate() throws Exception {
        TempoActivity activity = open().get();

        assertEquals("BLANC", text(activity, R.id.tempo_today));
        assertEquals("ROUGE", text(activity, R.id.tempo_tomorrow));
        // Days used from 1 September to today: today's white one.
        assertEquals("300/300", text(activity, R.id.remaining_blue));
        // 43 white days in the season, one used by today's BLANC; tomorrow's red is not counted
        // yet, so red stays 22/22.
        assertEquals("42/43", text(activity, R.id.remaining_white));
        assertEquals("22/22", text(activity, R.id.remaining_red));
        String today = Edf.today().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Only the date is checked, as the time after it varies.
        assertTrue(text(activity, R.id.last_updated).startsWith("Mis à jour le " + today + " à "));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_tempo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_view_ejp).getVisibility());
    }

    @Test
    public void ejpViewShowsEachAreaInSpinnerOrder() throws Exception {
        TempoActivity activity = open().get();
        Spinner spinner = activity.findViewById(R.id.service_spinner);
        // Rows follow spinner positions 1 to 4, that is Ouest, Nord, Sud, PACA, as today, tomorrow
        // and remaining days: an EJP today uses one of 22, so Ouest's ENNE gives 21/22, while
        // Nord's EJP tomorrow is not counted yet and stays 22/22.
        String[][] expected = {{"EJP", "NON_EJP", "21/22"}, {"NON_EJP", "EJP", "22/22"},
                {"NON_EJP", "NON_EJP", "22/22"}, {"EJP", "EJP", "21/22"}};

        for (int position = 1; position <= 4; position++) {
            spinner.setSelection(position);
            Edf.settle();
            String[] shown = {text(activity, R.id.ejp_today), text(activity, R.id.ejp_tomorrow), text(activity, R.id.remaining_ejp)};
            // The selected item's text is the failure message, naming the area whose row differs.
            assertArrayEquals(spinner.getSelectedItem().toString(), expected[position - 1], shown);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_ejp).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.content_view_tempo).getVisibility());
        }
    }

    @Test
    public void chosenPositionComesBackAtNextLaunch() throws Exception {
        ActivityController<TempoActivity> first = open();
        ((Spinner) first.get().findViewById(R.id.service_spinner)).setSelection(3);
        Edf.settle();
        // The first screen goes through a full stop and destroy, so the position must outlive the
        // screen.
        first.pause().stop().destroy();

        TempoActivity second = open().get();

        // Position 3 is Sud, whose tomorrow is NON_EJP, so the EJP view shows restored data for
        // that area.
        assertEquals(3, ((Spinner) second.findViewById(R.id.service_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, second.findViewById(R.id.content_view_ejp).getVisibility());
        assertEquals("NON_EJP", text(second, R.id.ejp_tomorrow));
    }

    @Test
    public void secondOpenSameDayIsServedFromCache() throws Exception {
        open();
        // Requests made by the first open; the second open on the same day must add none.
        int requests = edf.requests();

        TempoActivity second = open().get();

        assertEquals(requests, edf.requests());
        assertEquals("ROUGE", text(second, R.id.tempo_tomorrow));
        assertEquals("42/43", text(second, R.id.remaining_white));
    }

    @Test
    public void unpublishedTomorrowIsNotCachedAndIsFetchedAgain() throws Exception {
        // Tomorrow is unpublished, so the first load is not kept, the second open fetches again
        // and tomorrow shows as ???.
        Edf.serve(Edf.day(0, "BLANC", "ENNE"));
        open();
        int requests = edf.requests();

        TempoActivity second = open().get();

        assertTrue(edf.requests() > requests);
        assertEquals("???", text(second, R.id.tempo_tomorrow));
        assertEquals("BLANC", text(second, R.id.tempo_today));
    }

    @Test
    public void refreshFetchesAgain() throws Exception {
        TempoActivity activity = open().get();
        // The server now gives BLEU for tomorrow while the same-day cache still holds ROUGE, so
        // only a new fetch can show it.
        Edf.serve(Edf.day(0, "BLANC", "ENNE"), Edf.day(1, "BLEU", "NENE"));
        int requests = edf.requests();

        // The refresh item fetches past the cache; the loader is hidden again once the response is
        // in.
        System.out.println("CLICK"); shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Edf.settle();

        assertTrue(edf.requests() > requests);
        assertEquals("BLEU", text(activity, R.id.tempo_tomorrow));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void notificationStatusTextsFollowSettings() throws Exception {
        // Tempo service with red, blue and EJP ticked at 7: the Tempo text lists only the Tempo
        // ticks, red before blue, and the EJP text is the no-notification string as the service is
        // not an EJP area.
        Edf.prefs().edit().putString("notification_service", "TEMPO").putString("notification_hour", "7")
                .putBoolean("notification_rouge", true).putBoolean("notification_bleu", true)
                .putBoolean("notification_ejp", true).commit();
        ActivityController<TempoActivity> controller = open();
        TempoActivity activity = controller.get();
        assertEquals("Notification Tempo activées pour les jours :\n\n- Rouges\n- Bleus\n\nà 7h.",
                text(activity, R.id.notification_tempo_status));
        assertEquals(activity.getString(R.string.no_ejp_notif), text(activity, R.id.notification_ejp_status));

        Edf.prefs().edit().putString("notification_service", "EJP_WEST").putBoolean("notification_non_ejp", true).commit();
        // Pause and resume make the screen read the settings again; with EJP_WEST the two texts
        // swap and the EJP list adds the non-EJP tick.
        controller.pause().resume();

        assertEquals(activity.getString(R.string.no_tempo_notif), text(activity, R.id.notification_tempo_status));
        assertEquals("Notification EJP activées pour les jours :\n\n- EJP\n- Non EJP\n\nà 7h.",
                text(activity, R.id.notification_ejp_status));
    }

    @Test
    public void unreachableServerShowsErrorAndLoaderGoes() throws Exception {
        // The next Edf.serve starts a new server, so stopping it here does not affect other tests.
        Edf.stop();

        TempoActivity activity = open().get();

        assertEquals("Impossible de récupérer les données depuis edf.fr", text(activity, R.id.last_updated));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        // With no data, counts show as unknown and the loader is still hidden.
        assertEquals("???/???", text(activity, R.id.remaining_blue));
    }

    @Test
    public void permissionsAreAskedAndHuaweiWarningShowsOnce() throws Exception {
        // Set before the first open, so the manufacturer warning appears on it.
        ShadowBuild.setManufacturer("HUAWEI");
        TempoActivity activity = open().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        // containsAll lets the request carry other permissions as well.
        assertTrue(asked.containsAll(Arrays.asList(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.VIBRATE,
                "com.android.alarm.permission.SET_ALARM", android.Manifest.permission.RECEIVE_BOOT_COMPLETED)));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes through a message on the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());

        open();
        // Still one dialog in all: the second open does not show the warning again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensSettingsAboutLicenseAndExitMovesTaskBack() throws Exception {
        TempoActivity activity = open().get();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(TempoSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_about);
        Intent about = shadow.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About and License screens are built from the very intents the menu started and must
        // show their string resources.
        assertEquals(activity.getString(R.string.about_text), shownText(Robolectric.buildActivity(AboutActivity.class, about).setup().get()));

        shadow.clickMenuItem(R.id.action_license);
        Intent license = shadow.getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        assertEquals(activity.getString(R.string.license_text), shownText(Robolectric.buildActivity(LicenseActivity.class, license).setup().get()));

        shadow.clickMenuItem(R.id.action_exit);
        // Exit moves the task back rather than finishing the screen.
        assertTrue(shadow.isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
