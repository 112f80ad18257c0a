/*
 * Provides the shared GET helper for the request tasks: it fetches a URL over HTTPS with a TLSv1.2
 * context and parses the whole body as one JSON object, returning null on any failure.
 */
package com.obvaren.tempo.client;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Super class for all requests in the tempo app
 */

abstract class JSONRequest extends AsyncTask<String, Void, JSONObject> {

    JSONObject getRequest(String requestString) {
        try {
            URL url = new URL(requestString);


            SSLContext sc = SSLContext.getInstance("TLSv1.2");

            sc.init(null, null, null);


            HttpsURLConnection urlConnection =
                    (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

            InputStream in = urlConnection.getInputStream();

            // The \A delimiter matches only at the start of input, so next() returns the entire
            // body as one token. An empty body becomes "", which the JSONObject constructor
            // rejects, so the method returns null.
            java.util.Scanner s = new java.util.Scanner(in).useDelimiter("\\A");

            String response = s.hasNext() ? s.next() : "";
            Log.d("TEMPO", response);
            return new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }




}
