package com.obvaren.tempo.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dates on the device's local time. Day strings read dd/MM/yyyy, as shown on the widgets and kept
 * as the cache's day.
 */
public class DateUtils {

    public static int hourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static String today() {
        return format(Calendar.getInstance());
    }

    public static String tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return format(calendar);
    }

    /**
     * The season in which red and EJP days fall: 1 November to 31 March.
     */
    public static boolean isTempoPeriod() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return month >= Calendar.NOVEMBER || month <= Calendar.MARCH;
    }

    @SuppressLint("SimpleDateFormat")
    private static String format(Calendar calendar) {
        return new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
    }
}
