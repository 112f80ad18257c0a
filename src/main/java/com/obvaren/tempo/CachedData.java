/*
 * Keeps the latest Tempo and EJP results in the app's default SharedPreferences so screens can
 * show them without a new fetch. update writes each service's values together with the current
 * date and a millisecond timestamp. The availability checks compare that stored date with
 * DateUtils.today() to tell whether the cache belongs to today. getTempoCachedData and
 * getEJPCachedData rebuild fresh model objects from the stored strings and fill gaps with
 * defaults. deleteCache drops only the two date keys, which makes both availability checks fail
 * while the values stay stored.
 */
package com.obvaren.tempo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvaren.tempo.models.EJPArea;
import com.obvaren.tempo.models.EJPColor;
import com.obvaren.tempo.models.EJPData;
import com.obvaren.tempo.models.TempoColor;
import com.obvaren.tempo.models.TempoData;
import com.obvaren.tempo.models.TempoRemainingDayData;
import com.obvaren.tempo.utils.DateUtils;

/**
 * Cache data helpers in SharedPreferences
 *
 */
public class CachedData {
    /**
     * These hold the day each service was last cached; the availability checks read only these
     * keys, and deleteCache removes only these.
     */
    private final static String TEMPO_DATE_KEY = "LAST_OK_REQUEST";
    private final static String EJP_DATE_KEY = "LAST_EJP_OK_REQUEST";

    /**
     * Colours are stored as TempoColor strings and counts as the strings the model returns, so
     * every value here is read back with getString.
     */
    private final static String TODAY_KEY = "TODAY_COLOR";
    private final static String TOMORROW_KEY = "TOMORROW_COLOR";
    private final static String REMAINING_BLUE_KEY = "REMAINING_BLUE";
    private final static String REMAINING_WHITE_KEY = "REMAINING_WHITE";
    private final static String REMAINING_RED_KEY = "REMAINING_RED";
    private final static String TOTAL_BLUE_KEY = "TOTAL_BLUE_KEY";
    private final static String TOTAL_WHITE_KEY = "TOTAL_WHITE_KEY";
    private final static String TOTAL_RED_KEY = "TOTAL_RED_KEY";
    /**
     * Epoch milliseconds of the last Tempo write, copied into TempoData.setTimestamp on read.
     */
    private final static String TEMPO_TIMESTAMP = "TEMPO_TIMESTAMP";

    /**
     * EJP keys come in one set per EJPArea, so each of the four areas is cached and restored
     * separately.
     */
    private final static String EJP_WEST_TODAY = "EJP_WEST_TODAY";
    private final static String EJP_SOUTH_TODAY = "EJP_SOUTH_TODAY";
    private final static String EJP_NORTH_TODAY = "EJP_NORTH_TODAY";
    private final static String EJP_PACA_TODAY = "EJP_PACA_TODAY";

    private final static String EJP_WEST_TOMORROW = "EJP_WEST_TOMORROW";
    private final static String EJP_SOUTH_TOMORROW = "EJP_SOUTH_TOMORROW";
    private final static String EJP_NORTH_TOMORROW = "EJP_NORTH_TOMORROW";
    private final static String EJP_PACA_TOMORROW = "EJP_PACA_TOMORROW";

    private final static String EJP_WEST_REMAINING = "EJP_WEST_REMAINING";
    private final static String EJP_SOUTH_REMAINING = "EJP_SOUTH_REMAINING";
    private final static String EJP_NORTH_REMAINING = "EJP_NORTH_REMAINING";
    private final static String EJP_PACA_REMAINING = "EJP_PACA_REMAINING";

    private final static String EJP_TIMESTAMP = "EJP_TIMESTAMP";

    /**
     * Update the cache with new data
     *
     * @param context context to use
     * @param tempoData new TempoData to put in cache
     * @param ejpData new EJPData to put in cache
     */
    public static void update(Context context, TempoData tempoData, EJPData ejpData) {
        // One editor gathers both services' writes for the single apply() at the end; a service
        // that fails its checks keeps its earlier values untouched.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Null or incomplete data is never cached, so the previous values and date survive a
        // failed fetch.
        if(tempoData != null && tempoData.isComplete()) {
            // Writes only from 01:00 to 22:59: at 00:30 hourOfDay() is 0 and fails >= 1, and at
            // 23:15 it is 23 and fails < 23, so nothing for Tempo is written in those hours.
            if(DateUtils.hourOfDay() < 23 && DateUtils.hourOfDay() >= 1) {
                // This records when the cache was written, not when the server produced the data.
                prefs.putLong(TEMPO_TIMESTAMP, System.currentTimeMillis());
                // The date goes in the same batch as the values it vouches for, so
                // isTempoCachedDataAvailable turns true together with them.
                prefs.putString(TEMPO_DATE_KEY, DateUtils.today());
                prefs.putString(TODAY_KEY, TempoColor.toString(tempoData.getToday()));
                prefs.putString(TOMORROW_KEY, TempoColor.toString(tempoData.getTomorrow()));
                prefs.putString(REMAINING_BLUE_KEY, tempoData.getDayData().getRemainingBlue());
                prefs.putString(REMAINING_WHITE_KEY, tempoData.getDayData().getRemainingWhite());
                prefs.putString(REMAINING_RED_KEY, tempoData.getDayData().getRemainingRed());
                prefs.putString(TOTAL_BLUE_KEY, tempoData.getDayData().getTotalBlue());
                prefs.putString(TOTAL_WHITE_KEY, tempoData.getDayData().getTotalWhite());
                prefs.putString(TOTAL_RED_KEY, tempoData.getDayData().getTotalRed());
            }
        }

        // Same rules as the Tempo block but checked on their own, so one service can be cached for
        // today while the other is not.
        if(ejpData != null && ejpData.isComplete()) {
            if(DateUtils.hourOfDay() < 23 && DateUtils.hourOfDay() >= 1) {
                prefs.putLong(EJP_TIMESTAMP, System.currentTimeMillis());
                prefs.putString(EJP_DATE_KEY, DateUtils.today());
                prefs.putString(EJP_WEST_TODAY, EJPColor.toString(ejpData.getToday(EJPArea.WEST)));
                prefs.putString(EJP_SOUTH_TODAY, EJPColor.toString(ejpData.getToday(EJPArea.SOUTH)));
                prefs.putString(EJP_NORTH_TODAY, EJPColor.toString(ejpData.getToday(EJPArea.NORTH)));
                prefs.putString(EJP_PACA_TODAY, EJPColor.toString(ejpData.getToday(EJPArea.PACA)));
                prefs.putString(EJP_WEST_TOMORROW, EJPColor.toString(ejpData.getTomorrow(EJPArea.WEST)));
                prefs.putString(EJP_SOUTH_TOMORROW, EJPColor.toString(ejpData.getTomorrow(EJPArea.SOUTH)));
                prefs.putString(EJP_NORTH_TOMORROW, EJPColor.toString(ejpData.getTomorrow(EJPArea.NORTH)));
                prefs.putString(EJP_PACA_TOMORROW, EJPColor.toString(ejpData.getTomorrow(EJPArea.PACA)));
                prefs.putString(EJP_WEST_REMAINING, ejpData.getRemaining(EJPArea.WEST));
                prefs.putString(EJP_SOUTH_REMAINING, ejpData.getRemaining(EJPArea.SOUTH));
                prefs.putString(EJP_NORTH_REMAINING, ejpData.getRemaining(EJPArea.NORTH));
                prefs.putString(EJP_PACA_REMAINING, ejpData.getRemaining(EJPArea.PACA));
            }
        }

        // apply() updates memory at once and writes to disk in the background; it also runs when
        // both blocks were skipped.
        prefs.apply();
    }

    /**
     * Delete saved data
     *
     * @param context context to use
     */
    public static void deleteCache(Context context) {
        // Only the date keys go; colours, counts and timestamps remain, and the two getters still
        // return them.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.remove(TEMPO_DATE_KEY);
        prefs.remove(EJP_DATE_KEY);
        // commit() blocks until the removal is written to disk.
        prefs.commit();
    }

    /**
     * Get a TempoData from cache
     * @param context context to use
     * @return TempoData instance saved in cache
     */
    public static TempoData getTempoCachedData(Context context) {
        // Builds a new TempoData on each call without checking the cache date, so use
        // isTempoCachedDataAvailable to know whether the values are today's.
        TempoData tempoData = new TempoData();
        TempoRemainingDayData tempoRemainingDayData = new TempoRemainingDayData();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing colours default to "???" before TempoColor.fromString converts them; missing
        // counts default to "0".
        tempoData.setToday(TempoColor.fromString(prefs.getString(TODAY_KEY, "???")));
        tempoData.setTomorrow(TempoColor.fromString(prefs.getString(TOMORROW_KEY, "???")));
        tempoRemainingDayData.setRemainingBlue(prefs.getString(REMAINING_BLUE_KEY, "0"));
        tempoRemainingDayData.setRemainingWhite(prefs.getString(REMAINING_WHITE_KEY, "0"));
        tempoRemainingDayData.setRemainingRed(prefs.getString(REMAINING_RED_KEY, "0"));
        tempoRemainingDayData.setTotalBlue(prefs.getString(TOTAL_BLUE_KEY, "0"));
        tempoRemainingDayData.setTotalWhite(prefs.getString(TOTAL_WHITE_KEY, "0"));
        tempoRemainingDayData.setTotalRed(prefs.getString(TOTAL_RED_KEY, "0"));
        tempoData.setTempoRemainingDayData(tempoRemainingDayData);
        tempoData.setTimestamp(prefs.getLong(TEMPO_TIMESTAMP, 0));
        return tempoData;
    }

    /**
     * Get a EJPData from cache
     * @param context context to use
     * @return EJPData instance saved in cache
     */
    public static EJPData getEJPCachedData(Context context) {
        // Like the Tempo getter, returns whatever is stored without a date check; every missing
        // field, remaining days included, defaults to "???".
        EJPData ejpData = new EJPData();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ejpData.setToday(EJPArea.WEST, EJPColor.fromString(prefs.getString(EJP_WEST_TODAY, "???")));
        ejpData.setToday(EJPArea.SOUTH, EJPColor.fromString(prefs.getString(EJP_SOUTH_TODAY, "???")));
        ejpData.setToday(EJPArea.NORTH, EJPColor.fromString(prefs.getString(EJP_NORTH_TODAY, "???")));
        ejpData.setToday(EJPArea.PACA, EJPColor.fromString(prefs.getString(EJP_PACA_TODAY, "???")));
        ejpData.setTomorrow(EJPArea.WEST, EJPColor.fromString(prefs.getString(EJP_WEST_TOMORROW, "???")));
        ejpData.setTomorrow(EJPArea.SOUTH, EJPColor.fromString(prefs.getString(EJP_SOUTH_TOMORROW, "???")));
        ejpData.setTomorrow(EJPArea.NORTH, EJPColor.fromString(prefs.getString(EJP_NORTH_TOMORROW, "???")));
        ejpData.setTomorrow(EJPArea.PACA, EJPColor.fromString(prefs.getString(EJP_PACA_TOMORROW, "???")));
        ejpData.setRemaining(EJPArea.WEST, prefs.getString(EJP_WEST_REMAINING, "???"));
        ejpData.setRemaining(EJPArea.SOUTH, prefs.getString(EJP_SOUTH_REMAINING, "???"));
        ejpData.setRemaining(EJPArea.NORTH, prefs.getString(EJP_NORTH_REMAINING, "???"));
        ejpData.setRemaining(EJPArea.PACA, prefs.getString(EJP_PACA_REMAINING, "???"));
        ejpData.setTimestamp(prefs.getLong(EJP_TIMESTAMP, 0));
        return ejpData;
    }

    /**
     * Are Tempo cached data available for today ?
     *
     * @param context context to use
     * @return true if TODAY tempo cached data is available
     */
    public static boolean isTempoCachedDataAvailable(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when the date saved by the last accepted update equals DateUtils.today();
        // after a day change the old date no longer matches, and a missing key is compared as
        // "nope".
        return DateUtils.today().equals(prefs.getString(TEMPO_DATE_KEY, "nope"));
    }

    /**
     * Are EJP cached data available for today ?
     *
     * @param context context to use
     * @return true if TODAY EJP cached data is available
     */
    public static boolean isEJPCachedDataAvailable(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same test on the EJP date key, which update sets independently of the Tempo one.
        return DateUtils.today().equals(prefs.getString(EJP_DATE_KEY, "nope"));
    }
}
