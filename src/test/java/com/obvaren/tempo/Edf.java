package com.obvaren.tempo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import edf.EdfStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test help: the EDF stand-in serving a calendar, in a time zone where it is now about noon, so
 * that CachedData writes (1h to 22h) at any hour. The zone stays the same for the whole run.
 */
public final class Edf {
    private static final TimeZone NOON = zoneAt(12);
    private static EdfStandIn server;
    private static Path calendar;
    private static final AtomicInteger running = new AtomicInteger();

    private Edf() {
    }

    /** A time zone where the hour is now this one. */
    public static TimeZone zoneAt(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        return TimeZone.getTimeZone(ZoneOffset.ofHours(offset));
    }

    /** Serves these calendar lines from now on. */
    public static EdfStandIn serve(String... lines) throws Exception {
        TimeZone.setDefault(NOON);
        ShadowPausedAsyncTask.overrideExecutor(Edf::track);
        if (calendar == null) {
            calendar = Files.createTempFile("edf-calendar", ".txt");
        }
        Files.write(calendar, String.join("", lines).getBytes());
        if (server == null) {
            server = EdfStandIn.start(calendar);
        }
        return server;
    }

    /** The server goes away until the next serve. */
    public static void stop() {
        server.stop();
        server = null;
    }

    /**
     * A calendar line for today plus offset days: its Tempo colour and its EJP states for Ouest,
     * Nord, Sud and PACA, E for an EJP day and N for another ("ENNE").
     */
    public static String day(int offset, String tempo, String ejp) {
        String[] areas = new String[4];
        for (int area = 0; area < 4; area++) {
            areas[area] = ejp.charAt(area) == 'E' ? "EST_EJP" : "NON_EJP";
        }
        return EdfStandIn.day(today().plusDays(offset), tempo, areas[0], areas[1], areas[2], areas[3]);
    }

    public static LocalDate today() {
        return LocalDate.now(NOON.toZoneId());
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Waits until every request started so far, and any it led to, has called back. */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 2; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("requests still running");
            }
            // Lets the screens lay out too, as a spinner's selection starts requests then.
            main.idleFor(Duration.ofMillis(100));
            quiet = running.get() == 0 ? quiet + 1 : 0;
        }
    }

    /** Runs the app's requests on AsyncTask's own executor, counting those not done. */
    private static void track(Runnable task) {
        running.incrementAndGet();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }
}
