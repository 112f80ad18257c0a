/*
 * Gathers Tempo colours for today and tomorrow plus the remaining and total day counts per colour,
 * either from the cache or from five HTTPS calls, and passes one TempoData to the listener. The
 * constructor checks the cache and, on a hit, loads the cached data at once. doInBackground runs
 * on a worker thread and files the replies under "colors", "days" and "total". onPostExecute runs
 * on the main thread, fills defaults, overwrites them with whatever parsed, caches the result when
 * tomorrow's colour is known and calls the listener.
 */
package com.obvaren.tempo.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.obvaren.tempo.CachedData;
import com.obvaren.tempo.models.TempoColor;
import com.obvaren.tempo.models.TempoData;
import com.obvaren.tempo.models.TempoRemainingDayData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Able to query EDF server for updated data in tempo
 */

public class TempoRequest extends JSONRequest {

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static final String colorRequest = "https://particulier.edf.fr"
            + "/bin/edf_rc/servlets/ejptemponew?Date_a_remonter=%s&TypeAlerte=TEMPO";
    private static final String dayRequest = "https://particulier.edf.fr"
            + "/bin/edf_rc/servlets/ejptempodaysnew?TypeAlerte=TEMPO";
    private static final String totalRedRequest = "https://particulier.edf.fr"
            + "/services/rest/referentiel/getConfigProperty?PARAM_CONFIG_PROPERTY"
            + "=param.nb.rouge.periode";
    private static final String totalWhiteRequest = "https://particulier.edf.fr"
            + "/services/rest/referentiel/getConfigProperty?PARAM_CONFIG_PROPERTY"
            + "=param.nb.blanc.periode";
    private static final String totalBlueRequest = "https://particulier.edf.fr"
            + "/services/rest/referentiel/getConfigProperty?PARAM_CONFIG_PROPERTY"
            + "=param.nb.bleu.periode";

    public TempoRequestListener listener;
    /**
     * Set in the constructor; a true value makes both later phases skip the network and the parse.
     */
    private boolean foundCachedData = false;
    /**
     * Filled only on a cache hit; otherwise it stays null and is not read.
     */
    private TempoData tempoCachedData;
    private Context context;

    public TempoRequest(TempoRequestListener listener, Context context) {
        this.listener = listener;
        foundCachedData = CachedData.isTempoCachedDataAvailable(context);
        this.context = context;
        if (foundCachedData) {
            tempoCachedData = CachedData.getTempoCachedData(context);
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonData;
        if (foundCachedData) {
            jsonData = new JSONObject();
        } else {
            jsonData = new JSONObject();
            JSONObject dayData = getRequest(dayRequest);
            JSONObject red = getRequest(totalRedRequest);
            JSONObject white = getRequest(totalWhiteRequest);
            JSONObject blue = getRequest(totalBlueRequest);
            JSONObject total = new JSONObject();
            // The %s slot receives the current date formatted by sdf as yyyy-MM-dd.
            JSONObject colorData = getRequest(String.format(colorRequest, sdf.format(new Date())));

            try {
                if (dayData != null) jsonData.put("days", dayData);
                if (colorData != null) jsonData.put("colors", colorData);
                // Each total is added only when its fetch succeeded, but the "total" object itself
                // is always stored, possibly empty.
                if (red != null) total.put("red", red);
                if (white != null) total.put("white", white);
                if (blue != null) total.put("blue", blue);

                jsonData.put("total", total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonData;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);
        if (foundCachedData) {
            listener.onDataReceived(tempoCachedData);
        } else {

            // Placeholders kept for any count the reply fails to supply.
            String remainingBlue = "???";
            String totalBlue = "???";
            String remainingWhite = "???";
            String totalWhite = "???";
            String remainingRed = "???";
            String totalRed = "???";

            try {
                // "total" is always present after a fetch, so this branch runs. A colour missing
                // inside it throws and skips the rest of this try, which leaves the "days" counts
                // at "???" as well.
                if (json.has("total")) {
                    JSONObject total = json.getJSONObject("total");
                    totalBlue = total.getJSONObject("blue").getString("param.nb.bleu.periode");
                    totalWhite = total.getJSONObject("white").getString("param.nb.blanc.periode");
                    totalRed = total.getJSONObject("red").getString("param.nb.rouge.periode");
                }

                if (json.has("days")) {
                    JSONObject days = json.getJSONObject("days");
                    remainingBlue = days.getString("PARAM_NB_J_BLEU");
                    remainingWhite = days.getString("PARAM_NB_J_BLANC");
                    remainingRed = days.getString("PARAM_NB_J_ROUGE");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("TEMPO_REQUEST", e.getMessage());
            }

            // "unknown" is not a string TempoColor.fromString accepts, so an absent colour maps to
            // UNDEFINED.
            String tomorrow = "unknown";
            String today = "unknown";
            try {
                if (json.has("colors")) {
                    JSONObject days = json.getJSONObject("colors");
                    // Lowercased before mapping because fromString matches only the lowercase
                    // "bleu", "blanc" and "rouge".
                    today = days.getJSONObject("JourJ").getString("Tempo").toLowerCase();
                    tomorrow = days.getJSONObject("JourJ1").getString("Tempo").toLowerCase();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TempoData tempoData = new TempoData();
            TempoRemainingDayData tempoRemainingDayData = new TempoRemainingDayData();
            tempoData.setToday(TempoColor.fromString(today));
            tempoData.setTomorrow(TempoColor.fromString(tomorrow));
            tempoRemainingDayData.setRemainingBlue(remainingBlue);
            tempoRemainingDayData.setRemainingWhite(remainingWhite);
            tempoRemainingDayData.setRemainingRed(remainingRed);
            tempoRemainingDayData.setTotalBlue(totalBlue);
            tempoRemainingDayData.setTotalWhite(totalWhite);
            tempoRemainingDayData.setTotalRed(totalRed);
            tempoData.setTempoRemainingDayData(tempoRemainingDayData);

            // Caching depends only on tomorrow's colour, so counts may still be "???" in the
            // cached copy.
            if (tempoData.getTomorrow() != TempoColor.UNDEFINED) {
                CachedData.update(context, tempoData, null);
            }
            // The listener is called even when nothing parsed, with every field at its
            // placeholder.
            listener.onDataReceived(tempoData);
        }
    }
}
