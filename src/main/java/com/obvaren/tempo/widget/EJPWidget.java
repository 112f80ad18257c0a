/*
 * Drives an app widget that shows today's and tomorrow's labels and a remaining count. Every
 * update path does the same things in order. It resets all instances to "???" with a loader
 * showing, hands the refresh to WidgetUpdate, and attaches a tap that broadcasts
 * ACTION_APPWIDGET_UPDATE back to this provider. It then sizes the text. The size comes from the
 * font size preference of EJPWidgetConfigureActivity: a positive value scales the four text views
 * from it, zero derives a size from the widget's current bounds, and a negative value does
 * nothing. Most RemoteViews pushes here are partial and go to every instance of this provider at
 * once, not only the one being updated.
 */
package com.obvaren.tempo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import tempo.khopa.com.tempo.R;

/**
 * EJP widget provider
 */
public class EJPWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id goes through updateAppWidget, so the loader reset and the data refresh run once
        // per instance; an empty array does nothing.
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Public and static so the configure activity can refresh an instance it has just placed. The
     * order is reset and fetch, then a full push of the layout for this id carrying only the click
     * intent, then the font pass, so the size applied last is the one that stands.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Get the layout for the App Widget and attach an on-click listener
        // to the widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);
        // A tap on recap_id sends ACTION_APPWIDGET_UPDATE to this provider, and onReceive turns
        // that into a fresh load.
        PendingIntent pendingIntent = getPendingSelfIntent(context, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        views.setOnClickPendingIntent(R.id.recap_id, pendingIntent);

        getEJPDataAndUpdateWidget(context);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);


        // Update font size if needed
        updateFontSize(context, appWidgetManager, appWidgetId);
    }



    /**
     * Reads the shared size once. With the fallback of 12, ejp_service and remaining_ejp get 8.4
     * sp and both labels 10.8 sp. A stored 0 hands over to dynamicFontSize with this instance's
     * current options. Negative sizes, and platforms before Jelly Bean, leave the text as it is.
     */
    private static void updateFontSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int size = EJPWidgetConfigureActivity.loadFontSize(context);

        // Update font size
        if (size > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);

            // Update each text view
            views.setTextViewTextSize(R.id.ejp_service, TypedValue.COMPLEX_UNIT_SP, 0.70f * size);
            views.setTextViewTextSize(R.id.today_ejp_label, TypedValue.COMPLEX_UNIT_SP, 0.90f * size);
            views.setTextViewTextSize(R.id.tomorrow_ejp_label, TypedValue.COMPLEX_UNIT_SP, 0.90f * size);
            views.setTextViewTextSize(R.id.remaining_ejp, TypedValue.COMPLEX_UNIT_SP, 0.70f * size);

            ComponentName thisWidget = new ComponentName(context, EJPWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Goes to every instance of this provider, so one size covers them all.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);

        }
        // Dynamically set font size
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && size == 0) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            dynamicFontSize(context, appWidgetManager, options);
        }

    }

    /**
     * Sizes text from the widget bounds in dp taken from the options bundle. Example in portrait
     * with min width 200 and max height 100: min(200/4, 100) = 50. With a scaledDensity of 2, 50 *
     * 2 / 8 = 12.5, so ejp_service and remaining_ejp get 8.75 sp and the labels 11.25 sp.
     */
    private static void dynamicFontSize(Context context, AppWidgetManager appWidgetManager, Bundle options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Portrait uses min width / max height, landscape uses max width / min height
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // If the orientation is neither portrait nor landscape, both stay 0 and every text
            // size comes out as 0.
            int width = 0;
            int height = 0;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = minWidth;
                height = maxHeight;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = maxWidth;
                height = minHeight;
            }

            // The smaller of a quarter of the width and the full height wins, so whichever
            // dimension is tighter bounds the text.
            float size = Math.min(width / 4f, height);
            size = size * context.getResources().getDisplayMetrics().scaledDensity / 8;

            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);

            // Update each text view
            views.setTextViewTextSize(R.id.ejp_service, TypedValue.COMPLEX_UNIT_SP, 0.70f * size);
            views.setTextViewTextSize(R.id.today_ejp_label, TypedValue.COMPLEX_UNIT_SP, 0.90f * size);
            views.setTextViewTextSize(R.id.tomorrow_ejp_label, TypedValue.COMPLEX_UNIT_SP, 0.90f * size);
            views.setTextViewTextSize(R.id.remaining_ejp, TypedValue.COMPLEX_UNIT_SP, 0.70f * size);

            ComponentName thisWidget = new ComponentName(context, EJPWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
        }
    }

    /**
     * Called when the host reports new bounds. Only the zero setting reacts, and it uses the new
     * options directly; a fixed size doesn't depend on bounds, so it is left alone.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int size = EJPWidgetConfigureActivity.loadFontSize(context);

        // Update font size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && size == 0) {
            dynamicFontSize(context, appWidgetManager, newOptions);
        }
    }

    /**
     * Puts every instance in a waiting state before the fetch: both labels read "???" on the
     * tempo_unknow color, the count reads "???", and the loader takes the place of the content.
     */
    private static void getEJPDataAndUpdateWidget(Context context) {
        // Init widget with "???"
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ejp_widget);
        views.setTextViewText(R.id.today_ejp_label, "???");
        views.setInt(R.id.today_ejp_label, "setBackgroundResource", R.color.tempo_unknow);
        views.setTextViewText(R.id.tomorrow_ejp_label, "???");
        views.setInt(R.id.tomorrow_ejp_label, "setBackgroundResource", R.color.tempo_unknow);
        views.setTextViewText(R.id.remaining_ejp, "???");

        // Hide content and display loader
        views.setViewVisibility(R.id.recap_loader, View.VISIBLE);
        views.setViewVisibility(R.id.recap_content, View.GONE);


        ComponentName thisWidget = new ComponentName(context, EJPWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);

        // Start the data update
        new WidgetUpdate(context);

    }

    /**
     * Request code 0 and no flags, so calls with the same action resolve to the same broadcast
     * PendingIntent aimed at this provider.
     */
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        final Intent intent = new Intent(context, EJPWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Runs for every broadcast, not only updates. An update action first resets and refetches.
     * Then onUpdate runs for each instance, and that passes through the reset and fetch again for
     * each id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Action update
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // Update UI
            getEJPDataAndUpdateWidget(context);
        }

        final ComponentName thisWidget = new ComponentName(context, EJPWidget.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(thisWidget));
    }
}
