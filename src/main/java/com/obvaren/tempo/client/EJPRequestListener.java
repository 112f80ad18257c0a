package com.obvaren.tempo.client;

import com.obvaren.tempo.models.EJPData;

/**
 * Called on the main thread from onPostExecute. Areas may be UNDEFINED with "???" counts when the
 * fetch failed.
 */
public interface EJPRequestListener {

    /**
     * This is called when EJP data has been read
     * @param data the content of the data
     */
    void onDataReceived(EJPData data);
}
