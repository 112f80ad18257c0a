/*
 * Drives the app's home-screen widgets through one refresh cycle: creating an instance first
 * switches every Tempo and EJP widget to a loading view, then starts one Tempo request and one EJP
 * request with this object as the listener for both. When a request finishes, the matching
 * onDataReceived overload builds the filled-in layouts, hides each loader and shows the content.
 * The Tempo result feeds three widget kinds and the EJP result feeds one. The only shared state is
 * the context kept from construction, which both callbacks use to build views and reach the
 * AppWidgetManager.
 */
package com.obvaren.tempo.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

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

import tempo.khopa.com.tempo.R;

/**
 * Implements both listener interfaces, so each request reports back to the overload that takes its
 * own data type.
 */
public class WidgetUpdate implements TempoRequestListener, EJPRequestListener {
    /**
     * Held for the object's lifetime because the callbacks arrive after the constructor returns
     * and still need the package name, preferences and widget manager.
     */
    private Context context;
    /**
     * The loading views are pushed before the requests start, so the loader is already visible by
     * the time either callback can replace it.
     */
    public WidgetUpdate(Context context) {
        this.context = context;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tempo_widget);
        rv.setViewVisibility(R.id.loader_widget, View.VISIBLE);
        rv.setViewVisibility(R.id.tempo_content, View.GONE);
        ComponentName cn = new ComponentName(context, TempoWidget.class);
        // updateAppWidget with a ComponentName replaces the whole view of every instance of that
        // provider, not just one widget id.
        AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

        rv = new RemoteViews(context.getPackageName(), R.layout.tempo_remaining_day_widget);
        rv.setViewVisibility(R.id.remaining_days_widget_loader, View.VISIBLE);
        rv.setViewVisibility(R.id.remaining_days_content, View.GONE);
        cn = new ComponentName(context, TempoRemainingDayWidget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

        rv = new RemoteViews(context.getPackageName(), R.layout.tempo_recap);
        rv.setViewVisibility(R.id.recap_loader, View.VISIBLE);
        rv.setViewVisibility(R.id.recap_content, View.GONE);
        cn = new ComponentName(context, TempoRecap.class);
        // partiallyUpdateAppWidget merges only the visibility changes into each existing recap
        // instance instead of replacing its view, and it applies to every id currently placed for
        // that provider.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);

        rv = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);
        rv.setViewVisibility(R.id.recap_loader, View.VISIBLE);
        rv.setViewVisibility(R.id.recap_content, View.GONE);
        cn = new ComponentName(context, EJPWidget.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);

        // The two requests are independent, so their callbacks may arrive in either order and each
        // one only touches its own widgets.
        new TempoRequest(this, context).execute();
        new EJPRequest(this, context).execute();
    }

    @Override
    public void onDataReceived(TempoData data) {
        String todayColor = TempoColor.toString(data.getToday());
        String tomorrowColor = TempoColor.toString(data.getTomorrow());
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tempo_widget);
        rv.setImageViewResource(R.id.today_color, TempoColor.drawableFromString(todayColor));
        rv.setImageViewResource(R.id.tomorrow_color, TempoColor.drawableFromString(tomorrowColor));
        rv.setViewVisibility(R.id.loader_widget, View.GONE);
        rv.setViewVisibility(R.id.tempo_content, View.VISIBLE);
        ComponentName cn = new ComponentName(context, TempoWidget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

        // Builds the remaining-over-total text once and reuses it in two widgets, for example 150
        // blue days left out of 300 gives "150/300".
        String blueRemaining = data.getDayData().getRemainingBlue() + "/" + data.getDayData().getTotalBlue();
        String whiteRemaining = data.getDayData().getRemainingWhite() + "/" + data.getDayData().getTotalWhite();
        String redRemaining = data.getDayData().getRemainingRed() + "/" + data.getDayData().getTotalRed();
        rv = new RemoteViews(context.getPackageName(), R.layout.tempo_remaining_day_widget);
        rv.setTextViewText(R.id.blue_remaining, blueRemaining);
        rv.setTextViewText(R.id.white_remaining, whiteRemaining);
        rv.setTextViewText(R.id.red_remaining, redRemaining);
        rv.setViewVisibility(R.id.remaining_days_widget_loader, View.GONE);
        rv.setViewVisibility(R.id.remaining_days_content, View.VISIBLE);
        cn = new ComponentName(context, TempoRemainingDayWidget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

        rv = new RemoteViews(context.getPackageName(), R.layout.tempo_recap);
        rv.setTextViewText(R.id.today_color_label, DateUtils.today());
        // setInt invokes the named view method by reflection, so the method name string must match
        // a method on the label's view class.
        rv.setInt(R.id.today_color_label, "setBackgroundResource", TempoColor.colorFromString(todayColor));
        rv.setTextViewText(R.id.tomorrow_color_label, DateUtils.tomorrow());
        rv.setInt(R.id.tomorrow_color_label, "setBackgroundResource", TempoColor.colorFromString(tomorrowColor));
        rv.setTextViewText(R.id.remaining_blue, blueRemaining);
        rv.setTextViewText(R.id.remaining_white, whiteRemaining);
        rv.setTextViewText(R.id.remaining_red, redRemaining);
        rv.setViewVisibility(R.id.recap_loader, View.GONE);
        rv.setViewVisibility(R.id.recap_content, View.VISIBLE);
        cn = new ComponentName(context, TempoRecap.class);
        // Uses a partial update here too, so any attributes set earlier on these recap instances
        // and not set again here are kept.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);
    }

    @Override
    public void onDataReceived(EJPData data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The area comes from a user preference, with "EJP_SOUTH" as the default when the key has
        // never been set, so the widget always has an area to show.
        String ejpService = prefs.getString("ejp_widget_service", "EJP_SOUTH");
        NotificationService notificationService = NotificationService.fromString(ejpService);
        // Both day colours and the remaining count are all read for the same area, so every label
        // in this widget matches the service name shown.
        String todayColor = EJPColor.toHString(data.getToday(notificationService.toEJPArea()));
        String tomorrowColor = EJPColor.toHString(data.getTomorrow(notificationService.toEJPArea()));
        String remaining = data.getRemaining(notificationService.toEJPArea());

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);
        rv.setViewVisibility(R.id.recap_loader, View.GONE);
        rv.setViewVisibility(R.id.recap_content, View.VISIBLE);
        rv.setTextViewText(R.id.ejp_service, notificationService.toHString());
        rv.setTextViewText(R.id.today_ejp_label, DateUtils.today() + "\n" + todayColor);
        rv.setInt(R.id.today_ejp_label, "setBackgroundResource", EJPColor.colorFromString(todayColor));
        rv.setTextViewText(R.id.tomorrow_ejp_label, DateUtils.tomorrow() + "\n" + tomorrowColor);
        rv.setInt(R.id.tomorrow_ejp_label, "setBackgroundResource", EJPColor.colorFromString(tomorrowColor));
        // The remaining count from the data is shown over a fixed 22, so a value of "5" displays
        // as "5/22".
        rv.setTextViewText(R.id.remaining_ejp, remaining + "/22");

        ComponentName cn = new ComponentName(context, EJPWidget.class);
        // Refreshes every placed EJP widget instance through a partial update, the same way as the
        // recap widget.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);
    }
}
