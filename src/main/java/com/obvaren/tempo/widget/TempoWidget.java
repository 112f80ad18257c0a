/*
 * On each widget update, creates a WidgetUpdate from the context and ignores the manager and the
 * ids passed in.
 */
package com.obvaren.tempo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Tempo widget provider: today's and tomorrow's colours
 */
public class TempoWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        new WidgetUpdate(context);
    }
}
