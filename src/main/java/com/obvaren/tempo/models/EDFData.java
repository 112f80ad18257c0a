package com.obvaren.tempo.models;

public class EDFData {
    /**
     * Milliseconds from System.currentTimeMillis in TempoData. 0 means never set, which EJPData
     * keeps unless setTimestamp is called.
     */
    protected long timestamp = 0;

    /**
     * @return the timestamp when the data was set
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
