/*
 * Stores each EJP area's colour for today and tomorrow and its remaining-day text. The constructor
 * seeds every area with UNDEFINED and "???", so area lookups return a value even before parsing.
 * isComplete reports true only once tomorrow's colour is set for all areas.
 */
package com.obvaren.tempo.models;

import java.util.HashMap;

/**
 * Structure for storing EJP data
 */

public class EJPData extends EDFData {
    private HashMap<EJPArea, EJPColor> today = new HashMap<>();
    private HashMap<EJPArea, EJPColor> tomorrow = new HashMap<>();
    private HashMap<EJPArea, String> remaining = new HashMap<>();

    /**
     * The inherited timestamp is not set here and stays 0 unless setTimestamp is called.
     */
    public EJPData() {
        for (EJPArea area : EJPArea.values()) {
            today.put(area, EJPColor.UNDEFINED);
            tomorrow.put(area, EJPColor.UNDEFINED);
            remaining.put(area, "???");
        }
    }

    /**
     * Get if the data contents all required data to fetch in the object
     * @return true if the data is complete false if not
     */
    public boolean isComplete() {
        for (EJPArea area : EJPArea.values()) {
            if (getTomorrow(area) == EJPColor.UNDEFINED) return false;
        }
        return true;
    }

    public void setToday(EJPArea area, EJPColor color) {
        today.put(area, color);
    }

    public void setTomorrow(EJPArea area, EJPColor color) {
        tomorrow.put(area, color);
    }

    /**
     * Returns the map field itself, so changes made through it alter this object.
     */
    public HashMap<EJPArea, EJPColor> getToday() {
        return today;
    }
    public EJPColor getToday(EJPArea area) { return getToday().get(area);}

    /**
     * Replaces the whole map without re-seeding the defaults, so only areas present in the new map
     * have entries.
     */
    public void setToday(HashMap<EJPArea, EJPColor> today) {
        this.today = today;
    }

    public HashMap<EJPArea, EJPColor> getTomorrow() {
        return tomorrow;
    }

    public void setTomorrow(HashMap<EJPArea, EJPColor> tomorrow) {
        this.tomorrow = tomorrow;
    }

    public EJPColor getTomorrow(EJPArea area) {return getTomorrow().get(area);}

    public HashMap<EJPArea, String> getRemaining() {
        return remaining;
    }

    public String getRemaining(EJPArea area) {return getRemaining().get(area);}

    public void setRemaining(EJPArea area, String remaining) {
        this.remaining.put(area, remaining);
    }
}
