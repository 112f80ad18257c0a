package com.obvaren.tempo.models;

/**
 * Structure for storing TEMPO data
 */

public class TempoData extends EDFData {
    /**
     * Both start as UNDEFINED so a failed fetch can be told apart from a real color.
     */
    private TempoColor today = TempoColor.UNDEFINED;
    private TempoColor tomorrow = TempoColor.UNDEFINED;
    private TempoRemainingDayData tempoRemainingDayData = new TempoRemainingDayData();

    public TempoData()  {
        // Unlike EJPData, the timestamp is set at creation, so it records when this object was
        // built.
        this.timestamp = System.currentTimeMillis();
    }

    public TempoRemainingDayData getDayData() {
        return tempoRemainingDayData;
    }

    public void setTempoRemainingDayData(TempoRemainingDayData tempoRemainingDayData) {
        this.tempoRemainingDayData = tempoRemainingDayData;
    }

    public TempoColor getTomorrow() {
        return tomorrow;
    }

    public void setTomorrow(TempoColor tomorrow) {
        this.tomorrow = tomorrow;
    }

    public TempoColor getToday() {
        return today;
    }

    public void setToday(TempoColor today) {
        this.today = today;
    }

    /**
     * Get if the data contents all required data to fetch in the object
     * @return true if the data is complete false if not
     */
    public boolean isComplete() {
        // Today's color is not checked.
        return getTomorrow() != TempoColor.UNDEFINED;
    }
}
