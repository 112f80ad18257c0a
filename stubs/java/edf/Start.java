/*
 * Stand-in for the phone's launcher, run under Robolectric (the app's host here). It starts the
 * EDF stand-in on a calendar file (-Dcalendar=FILE, or else one it writes around today's date),
 * starts the app as a launcher does and prints what the main screen shows once the data came;
 * with -Darea=1 to 4 (Ouest, Nord, Sud, PACA, the spinner's order) it then chooses that EJP area
 * and prints its view too.
 *
 *   mvn -q test -Dtest=Start [-Dcalendar=FILE] [-Darea=N]
 */
package edf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import tempo.khopa.com.tempo.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        String file = System.getProperty("calendar");
        EdfStandIn edf = EdfStandIn.start(file == null ? writeCalendar() : Paths.get(file));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            Spinner spinner = activity.findViewById(R.id.service_spinner);
            show(activity, spinner, "Aujourd'hui", R.id.tempo_today, "Demain", R.id.tempo_tomorrow,
                    "Bleus restants", R.id.remaining_blue, "Blancs restants", R.id.remaining_white,
                    "Rouges restants", R.id.remaining_red, "", R.id.last_updated, "", R.id.notification_tempo_status);
            String area = System.getProperty("area");
            if (area != null) {
                spinner.setSelection(Integer.parseInt(area));
                show(activity, spinner, "Aujourd'hui", R.id.ejp_today, "Demain", R.id.ejp_tomorrow,
                        "Jours EJP restants", R.id.remaining_ejp, "", R.id.notification_ejp_status);
            }
        } finally {
            edf.stop();
        }
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Prints the screen once the loader went; labels and view ids alternate. */
    private static void show(Activity activity, Spinner spinner, Object... labelsAndIds) throws InterruptedException {
        await(() -> activity.findViewById(R.id.loader).getVisibility() == View.GONE);
        System.out.println("== " + spinner.getSelectedItem());
        for (int i = 0; i < labelsAndIds.length; i += 2) {
            CharSequence text = ((TextView) activity.findViewById((Integer) labelsAndIds[i + 1])).getText();
            System.out.println((labelsAndIds[i].equals("") ? "" : labelsAndIds[i] + " : ") + text);
        }
    }

    /** From the season's start to tomorrow: red in winter every ninth day, white every fourth. */
    private static Path writeCalendar() throws Exception {
        StringBuilder calendar = new StringBuilder();
        LocalDate today = LocalDate.now();
        for (LocalDate day = EdfStandIn.seasonStart(today, 9); !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
            boolean winter = day.getMonthValue() >= 11 || day.getMonthValue() <= 3;
            int n = day.getDayOfMonth();
            String[] ejp = new String[4];
            for (int area = 0; area < 4; area++) {
                ejp[area] = winter && n % 8 == area ? "EST_EJP" : "NON_EJP";
            }
            String tempo = winter && n % 9 == 0 ? "ROUGE" : n % 4 == 0 ? "BLANC" : "BLEU";
            calendar.append(EdfStandIn.day(day, tempo, ejp[0], ejp[1], ejp[2], ejp[3]));
        }
        Path file = Files.createTempFile("edf-calendar", ".txt");
        Files.write(file, calendar.toString().getBytes());
        return file;
    }
}
