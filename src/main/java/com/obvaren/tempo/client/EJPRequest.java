/*
 * Loads EJP colours for today and tomorrow and each area's remaining-day count, either from the
 * on-device cache or from two HTTPS calls, and hands one EJPData to the listener. The constructor
 * checks the cache once. doInBackground runs on a worker thread and stores the replies under
 * "days" and "remaining". onPostExecute runs on the main thread, maps the replies area by area,
 * caches a complete result and then calls the listener.
 */
package com.obvaren.tempo.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.obvaren.tempo.CachedData;
import com.obvaren.tempo.models.EJPArea;
import com.obvaren.tempo.models.EJPColor;
import com.obvaren.tempo.models.EJPData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EJPRequest extends JSONRequest {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static final String colorRequest = "https://particulier.edf.fr"
            + "/bin/edf_rc/servlets/ejptemponew?Date_a_remonter=%s&TypeAlerte=EJP";
    private static final String remainingDayRequest = "https://particulier.edf.fr"
            + "/services/rest/referentiel/historicEJPStore?searchType=ejp";

    private final EJPRequestListener listener;
    /**
     * Read once here so the background and main-thread phases follow the same branch even if the
     * cache changes in between.
     */
    private final boolean foundCachedData;
    private final Context context;

    public EJPRequest(EJPRequestListener listener, Context context) {
        this.listener = listener;
        foundCachedData = CachedData.isEJPCachedDataAvailable(context);
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonData;
        // On a cache hit the returned object stays empty and is ignored, because onPostExecute
        // reads the cache instead.
        if (foundCachedData) {
            jsonData = new JSONObject();
        } else {
            jsonData = new JSONObject();
            JSONObject dayData = getRequest(String.format(colorRequest, sdf.format(new Date())));
            JSONObject remainingDayData = getRequest(remainingDayRequest);

            try {
                // A failed fetch yields null and leaves its key absent, which makes the parse in
                // onPostExecute throw and fall back to defaults.
                if (dayData != null) jsonData.put("days", dayData);
                if (remainingDayData != null) jsonData.put("remaining", remainingDayData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonData;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        EJPData result;
        if (foundCachedData) {
            result = CachedData.getEJPCachedData(context);
        } else {
            result = new EJPData();
            try {
                // A missing key throws JSONException. Areas handled before the throw keep their
                // parsed values, and the rest keep the UNDEFINED and "???" defaults from EJPData.
                JSONObject days = jsonObject.getJSONObject("days");
                JSONObject remaining = jsonObject.getJSONObject("remaining");
                JSONObject today = days.getJSONObject("JourJ");
                JSONObject tomorrow = days.getJSONObject("JourJ1");

                for (EJPArea area : EJPArea.values()) {
                    String key = area.toEDFJsonKey();
                    String rkey = area.toEDFRemainingDayJsonKey();
                    result.setToday(area, EJPColor.fromString(today.getString(key)));
                    result.setTomorrow(area, EJPColor.fromString(tomorrow.getString(key)));
                    // The stored count is 22 minus the reported TotalCurrentPeriod, so a reported
                    // "5" is stored as "17".
                    int remainingCount = 22 - Integer.parseInt(
                            remaining.getJSONObject(rkey).getString("TotalCurrentPeriod"));
                    result.setRemaining(area, String.valueOf(remainingCount));
                }

            } catch (JSONException e) {
                Log.d("ERROR", "Invalid edf json data for EJP");
                e.printStackTrace();
            }

            // Only results with a tomorrow colour for every area are cached, and the null first
            // argument passes no Tempo data.
            if (result.isComplete()) {
                CachedData.update(context, null, result);
            }
        }
        listener.onDataReceived(result);
    }
}
