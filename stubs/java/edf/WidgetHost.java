/*
 * Stand-in for the part of the phone's widget host that Robolectric's AppWidgetManager shadow
 * lacks: an update sent for a provider reaches each of its placed widgets, as the system's widget
 * service does. Named in src/test/resources/robolectric.properties.
 */
package edf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
