package com.obvaren.tempo.client;

import com.obvaren.tempo.models.TempoData;

/**
 * Called on the main thread from onPostExecute. The data may hold UNDEFINED colors and "???"
 * counts.
 */
public interface TempoRequestListener {

    /**
     * This is called when the tempo data has been read
     * @param data the content of the data
     */
    void onDataReceived(TempoData data);
}
