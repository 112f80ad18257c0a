/*
 * Stand-in for the part of the phone's widget host that Robolectric's AppWidgetManager shadow
 * lacks: an update sent for a provider reaches each of its placed widgets, and a partial update is
 * merged into the widget's last views, as the system's widget service does. Named in
 * src/test/resources/robolectric.properties.
 */
package edf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    /** Each widget's views as the service keeps them: the last full update and what was merged since. */
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Override
    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews merged = views;
            if (kept.containsKey(appWidgetId)) {
                merged = new RemoteViews(kept.get(appWidgetId));
                merged.mergeRemoteViews(views);
            }
            updateAppWidget(appWidgetId, merged);
        }
    }
}
