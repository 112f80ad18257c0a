/*
 * Robolectric tests that drive the app's widget providers through the AppWidgetManager shadow and
 * read back the views the host inflated from each provider's RemoteViews. Each test places a
 * widget, calls Edf.settle so the work the widget started can finish, then asserts on colours,
 * texts, images and text sizes. The configure helpers play the launcher's configuration flow on a
 * placed widget. refreshedData swaps the served calendar before a tap, resize or configuration
 * change, so the test can tell a redraw that fetched new data from one that kept the old data.
 */
package com.obvaren.tempo.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvaren.tempo.CachedData;
import com.obvaren.tempo.Edf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.format.DateTimeFormatter;

import tempo.khopa.com.tempo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Two-digit day, two-digit month and four-digit year, separated by slashes, which is the form
     * the recap and EJP labels are expected to show.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget places a widget, and getViewFor returns the view last inflated from its
     * RemoteViews, so every helper below reads what the launcher would display.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void serveCalendar() throws Exception {
        // The assertions read this as today (offset 0) white and tomorrow (offset 1) red, with the
        // four letters giving the EJP state of Ouest, Nord, Sud and Paca in turn: Ouest is EJP
        // today and Sud is EJP tomorrow.
        Edf.serve(Edf.day(0, "BLANC", "ENNN"), Edf.day(1, "ROUGE", "NNEN"));
    }

    private View view(int widget, int id) {
        return host.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private int background(int widget, int id) {
        // A background that is not a plain colour fails here with ClassCastException rather than
        // giving a wrong value.
        return ((ColorDrawable) view(widget, id).getBackground()).getColor();
    }

    private int image(int widget, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the tests
        // compare against R.drawable ids instead of pixels.
        return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
    }

    /** Configures a widget as the launcher does on placing it; returns the finished screen. */
    private static Activity configure(Class<? extends Activity> screen, int widget, int fontSize, int area) {
        // This is the action and extra the launcher sends, and the configure screens take the
        // widget id from it.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // setup runs create, start and resume, so the screen's spinners exist before their
        // selection is changed.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.recap_font_size_spinner)).setSelection(fontSize);
        // A negative area leaves the service spinner untouched; the recap screens are given -1 and
        // only the EJP screen gets an area.
        if (area >= 0) {
            ((Spinner) activity.findViewById(R.id.recap_service_spinner)).setSelection(area);
        }
        // The click is what saves the choices and finishes the screen; callers still need
        // Edf.settle before reading the widget.
        activity.findViewById(R.id.add_button).performClick();
        return activity;
    }

    private static void assertPlaced(Activity configured, int widget) {
        assertTrue(configured.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configured).getResultCode());
        // The -1 default makes a result intent without the widget id fail this check instead of
        // passing by chance.
        assertEquals(widget, shadowOf(configured).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private void refreshedData() throws Exception {
        // Clearing the cache and serving only blue days means any blue seen afterwards can only
        // come from a new fetch.
        CachedData.deleteCache(app);
        Edf.serve(Edf.day(0, "BLEU", "NNNN"), Edf.day(1, "BLEU", "NNNN"));
    }

    @Test
    public void tempoWidgetShowsLoaderThenTodayAndTomorrow() throws Exception {
        int widget = host.createWidget(TempoWidget.class, R.layout.tempo_widget);
        assertEquals(View.VISIBLE, view(widget, R.id.loader_widget).getVisibility());
        assertEquals(View.GONE, view(widget, R.id.tempo_content).getVisibility());

        Edf.settle();

        assertEquals(View.GONE, view(widget, R.id.loader_widget).getVisibility());
        assertEquals(View.VISIBLE, view(widget, R.id.tempo_content).getVisibility());
        assertEquals(R.drawable.white_tempo, image(widget, R.id.today_color));
        assertEquals(R.drawable.red_tempo, image(widget, R.id.tomorrow_color));
    }

    @Test
    public void remainingDayWidgetShowsRemainingOverTotal() throws Exception {
        int widget = host.createWidget(TempoRemainingDayWidget.class, R.layout.tempo_remaining_day_widget);
        Edf.settle();

        // The counts run from the season start up to today: today's white day uses one of 43,
        // while tomorrow's red day is not counted yet, so red stays 22/22.
        assertEquals("300/300", text(widget, R.id.blue_remaining));
        assertEquals("42/43", text(widget, R.id.white_remaining));
        assertEquals("22/22", text(widget, R.id.red_remaining));
        assertEquals(View.VISIBLE, view(widget, R.id.remaining_days_content).getVisibility());
    }

    @Test
    public void recapShowsDatesOnTheirColoursAndCountsAndIsConfigured() throws Exception {
        int widget = host.createWidget(TempoRecap.class, R.layout.tempo_recap);
        assertEquals("???", text(widget, R.id.today_color_label));
        Edf.settle();

        assertEquals(Edf.today().format(DAY), text(widget, R.id.today_color_label));
        assertEquals(app.getColor(R.color.tempo_white), background(widget, R.id.today_color_label));
        assertEquals(Edf.today().plusDays(1).format(DAY), text(widget, R.id.tomorrow_color_label));
        assertEquals(app.getColor(R.color.tempo_red), background(widget, R.id.tomorrow_color_label));
        assertEquals("42/43", text(widget, R.id.remaining_white));
        assertEquals(View.GONE, view(widget, R.id.recap_loader).getVisibility());

        // Font position 3 is expected to be stored as "16" and applied as 16 px, which is 16 sp at
        // the test density of 1.
        Activity configured = configure(TempoRecapConfigureActivity.class, widget, 3, -1);
        Edf.settle();
        assertPlaced(configured, widget);
        assertEquals("16", Edf.prefs().getString("recap_font_size", null));
        assertEquals(16f, ((TextView) view(widget, R.id.today_color_label)).getTextSize(), 0.01f);

        // Started without EXTRA_APPWIDGET_ID, the configure screen is expected to cancel and
        // finish at once.
        Activity withoutWidget = Robolectric.buildActivity(TempoRecapConfigureActivity.class).setup().get();
        assertTrue(withoutWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutWidget).getResultCode());
    }

    @Test
    public void ejpWidgetShowsChosenAreaAndIsConfigured() throws Exception {
        int widget = host.createWidget(EJPWidget.class, R.layout.ejp_widget);
        // Area position 2 is expected to select Sud, stored as EJP_SOUTH, and font position 2 to
        // give "12".
        Activity configured = configure(EJPWidgetConfigureActivity.class, widget, 2, 2);
        Edf.settle();

        assertPlaced(configured, widget);
        assertEquals("EJP_SOUTH", Edf.prefs().getString("ejp_widget_service", null));
        assertEquals("12", Edf.prefs().getString("ejp_recap_font_size", null));
        assertEquals("EJP Sud", text(widget, R.id.ejp_service));
        // Sud is the third letter of each day: N today gives Non EJP on light blue, and E tomorrow
        // gives EJP on red.
        assertEquals(Edf.today().format(DAY) + "\nNon EJP", text(widget, R.id.today_ejp_label));
        assertEquals(app.getColor(R.color.tempo_light_blue), background(widget, R.id.today_ejp_label));
        assertEquals(Edf.today().plusDays(1).format(DAY) + "\nEJP", text(widget, R.id.tomorrow_ejp_label));
        assertEquals(app.getColor(R.color.tempo_red), background(widget, R.id.tomorrow_ejp_label));
        assertEquals("22/22", text(widget, R.id.remaining_ejp));
        // Date labels are expected at 0.9 of the chosen size and counts at 0.7, which gives 10.8
        // px and 8.4 px for size 12.
        assertEquals(0.9f * 12, ((TextView) view(widget, R.id.today_ejp_label)).getTextSize(), 0.01f);
        assertEquals(0.7f * 12, ((TextView) view(widget, R.id.remaining_ejp)).getTextSize(), 0.01f);
    }

    @Test
    public void tapRefreshesRecapAndEjpWidgets() throws Exception {
        int recap = host.createWidget(TempoRecap.class, R.layout.tempo_recap);
        int ejp = host.createWidget(EJPWidget.class, R.layout.ejp_widget);
        // The area is written straight into the preferences, skipping the configure screen;
        // EJP_WEST uses the first letter, E today, hence the red check below.
        Edf.prefs().edit().putString("ejp_widget_service", "EJP_WEST").commit();
        Edf.settle();
        assertEquals(app.getColor(R.color.tempo_red), background(recap, R.id.tomorrow_color_label));
        assertEquals(app.getColor(R.color.tempo_red), background(ejp, R.id.today_ejp_label));
        refreshedData();
        tapAfterLauncherRebuilds(recap, ejp);

        // The recap was never configured, so its text is expected at the default of 12.
        assertEquals(12f, ((TextView) view(recap, R.id.today_color_label)).getTextSize(), 0.01f);
        assertEquals(app.getColor(R.color.tempo_blue), background(recap, R.id.tomorrow_color_label));
        assertEquals(app.getColor(R.color.tempo_light_blue), background(ejp, R.id.today_ejp_label));
    }

    /** The launcher rebuilds each widget from the views the system keeps for it, then the user taps it. */
    private void tapAfterLauncherRebuilds(int... widgets) throws Exception {
        for (int widget : widgets) {
            // Rebuilding from the kept RemoteViews drops anything set only on the live view, so
            // the click below works only if its handler is part of the RemoteViews. WidgetHost
            // merges partial updates into those kept views, so a handler set by an earlier full
            // update survives.
            host.reconstructWidgetViewAsIfPhoneWasRotated(widget);
            view(widget, R.id.recap_id).performClick();
        }
        // One settle after all the taps lets every fetch they started finish before the
        // assertions.
        Edf.settle();
    }

    @Test
    public void resizeSetsTextSizesWhenSizeFollowsTheWidget() throws Exception {
        int widget = host.createWidget(TempoRecap.class, R.layout.tempo_recap);
        int ejp = host.createWidget(EJPWidget.class, R.layout.ejp_widget);
        // Font position 0 for both widgets, so the sizes asserted below come from the widget's
        // size rather than from a fixed choice.
        configure(TempoRecapConfigureActivity.class, widget, 0, -1);
        configure(EJPWidgetConfigureActivity.class, ejp, 0, 2);
        Edf.settle();

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        // Both widgets get the options, but only TempoRecap receives the options-changed
        // broadcast, so the EJP widget's expected size must come from its tap refresh.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(ejp, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, TempoRecap.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Edf.settle();
        refreshedData();
        tapAfterLauncherRebuilds(widget, ejp);

        // Portrait: min(320 / 4, 100) / 8 = 10sp at a density of 1.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, app.getResources().getConfiguration().orientation);
        assertEquals(10f, ((TextView) view(widget, R.id.today_color_label)).getTextSize(), 0.01f);
        // Counts are expected at 8, and the EJP label at 9, which is 0.9 of the 10 above, as in
        // the fixed-size EJP test.
        assertEquals(8f, ((TextView) view(widget, R.id.remaining_red)).getTextSize(), 0.01f);
        assertEquals(9f, ((TextView) view(ejp, R.id.today_ejp_label)).getTextSize(), 0.01f);
        assertEquals(app.getColor(R.color.tempo_blue), background(widget, R.id.tomorrow_color_label));
        assertEquals(app.getColor(R.color.tempo_light_blue), background(ejp, R.id.tomorrow_ejp_label));
    }

    @Test
    public void configurationChangeRedrawsTempoWidget() throws Exception {
        int widget = host.createWidget(TempoWidget.class, R.layout.tempo_widget);
        Edf.settle();
        refreshedData();

        // A copy of the current configuration changes nothing, yet the widget is expected to
        // redraw, and since the data was swapped it must fetch again to show blue.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        Edf.settle();

        assertEquals(R.drawable.blue_tempo, image(widget, R.id.today_color));
        assertEquals(R.drawable.blue_tempo, image(widget, R.id.tomorrow_color));
    }
}
