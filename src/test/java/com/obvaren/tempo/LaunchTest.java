/*
 * Starts the app as the launcher would: the launch intent comes from the package manager, the
 * activity it names is built with it, and after its requests settle the first screen is checked.
 */
package com.obvaren.tempo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tempo.khopa.com.tempo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityOpensWithMainScreen() throws Exception {
        Edf.serve(Edf.day(0, "BLEU", "NNNN"), Edf.day(1, "BLEU", "NNNN"));
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof TempoApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Activity activity = Robolectric.buildActivity(TempoActivity.class, launch).setup().get();
        // Waits for the fetch started during setup to call back before any view is read.
        Edf.settle();

        assertEquals(TempoActivity.class.getName(), launch.getComponent().getClassName());
        Spinner spinner = activity.findViewById(R.id.service_spinner);
        // Five entries: Tempo, selected at first launch, then the four EJP areas.
        assertEquals(5, spinner.getCount());
        assertEquals("Tempo", spinner.getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view_tempo).getVisibility());
    }
}
