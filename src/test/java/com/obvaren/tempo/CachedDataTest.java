/*
 * Checks that CachedData writes depending on the device's local hour: the default time zone is
 * moved so the current hour reads 23, then 0, then 1, and only the last write is found and read
 * back.
 */
package com.obvaren.tempo;

import android.app.Application;

import com.obvaren.tempo.models.TempoColor;
import com.obvaren.tempo.models.TempoData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CachedDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToNoon() throws Exception {
        // Edf.serve sets the zone back to about noon, undoing the zones this test leaves behind.
        Edf.serve();
    }

    @Test
    public void cacheIsWrittenOnlyFromOneToTwentyTwoHours() {
        TempoData data = new TempoData();
        data.setTomorrow(TempoColor.RED);

        // One hour on each side of midnight, both outside the write window, so the cache stays
        // empty after each.
        for (int hour : new int[] {23, 0}) {
            TimeZone.setDefault(Edf.zoneAt(hour));
            CachedData.update(app, data, null);
            assertFalse(CachedData.isTempoCachedDataAvailable(app));
        }

        TimeZone.setDefault(Edf.zoneAt(1));
        CachedData.update(app, data, null);
        assertTrue(CachedData.isTempoCachedDataAvailable(app));
        assertEquals(TempoColor.RED, CachedData.getTempoCachedData(app).getTomorrow());
    }
}
