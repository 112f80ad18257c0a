/*
 * Main screen that shows either the Tempo colours and remaining days or the EJP colours for one
 * area, chosen with a spinner whose id is saved as FAVORITE_SERVICE. makeRequest switches to
 * loading mode and starts a Tempo and an EJP request with this activity as listener. Each
 * onDataReceived overload fills its own views and calls setVisibleMode only when its service is
 * the one selected. Id 0 means Tempo and ids 1 to 4 mean EJP areas, and setVisibleMode uses the
 * same split. A status panel summarising the notification preferences is rebuilt on each resume.
 */
package com.obvaren.tempo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvaren.tempo.client.EJPRequest;
import com.obvaren.tempo.client.EJPRequestListener;
import com.obvaren.tempo.client.TempoRequest;
import com.obvaren.tempo.client.TempoRequestListener;
import com.obvaren.tempo.models.EJPArea;
import com.obvaren.tempo.models.EJPColor;
import com.obvaren.tempo.models.EJPData;
import com.obvaren.tempo.models.TempoColor;
import com.obvaren.tempo.models.TempoData;
import com.obvaren.tempo.utils.HuaweiUtils;
import com.obvaren.tempo.utils.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import tempo.khopa.com.tempo.R;

public class TempoActivity extends AppCompatActivity implements TempoRequestListener, EJPRequestListener, AdapterView.OnItemSelectedListener {

    /**
     * Preference key for the spinner id written by saveCurrent and restored in onCreate.
     */
    private static final String FAVORITE_SERVICE = "FAVORITE_SERVICE";

    private TextView todayColor;
    private TextView tomorrowColor;

    private TextView remainingBlue;
    private TextView remainingWhite;
    private TextView remainingRed;
    private TextView lastUpdated;

    private RelativeLayout loader;

    private ScrollView tempoView;
    private ScrollView ejpView;

    private TextView tempoNotificationStatus;
    private TextView ejpNotificationStatus;

    private LinearLayout serviceGroup;
    private Spinner serviceSpinner;

    private TextView ejpToday;
    private TextView ejpTomorrow;
    private TextView ejpRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempo);

        todayColor = findViewById(R.id.tempo_today);
        tomorrowColor = findViewById(R.id.tempo_tomorrow);
        remainingBlue = findViewById(R.id.remaining_blue);
        remainingWhite = findViewById(R.id.remaining_white);
        remainingRed = findViewById(R.id.remaining_red);
        lastUpdated = findViewById(R.id.last_updated);

        loader = findViewById(R.id.loader);

        tempoView = findViewById(R.id.content_view_tempo);
        ejpView = findViewById(R.id.content_view_ejp);

        serviceSpinner = findViewById(R.id.service_spinner);
        serviceGroup = findViewById(R.id.spinner_group);

        tempoNotificationStatus = findViewById(R.id.notification_tempo_status);
        ejpNotificationStatus = findViewById(R.id.notification_ejp_status);

        ejpToday = findViewById(R.id.ejp_today);
        ejpTomorrow = findViewById(R.id.ejp_tomorrow);
        ejpRemaining = findViewById(R.id.remaining_ejp);

        // The entries of R.array.services_array fix the spinner positions; ArrayAdapter returns
        // each position as its item id, which is what getSelectedItemId gives throughout this
        // class.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.services_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(adapter);

        serviceSpinner.setOnItemSelectedListener(this);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The saved id is used as a position, which works because ids and positions coincide here;
        // the default 0 selects Tempo.
        serviceSpinner.setSelection(pref.getInt(FAVORITE_SERVICE, 0));

        generateNotificationStatusText(pref);

        // Permissions checking
        int PERMISSION_ALL = 1;

        final String[] PERMISSIONS = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE,
                "com.android.alarm.permission.SET_ALARM",
                Manifest.permission.RECEIVE_BOOT_COMPLETED
        };

        // When PermissionUtils.hasPermissions returns false, the whole list is requested under
        // code PERMISSION_ALL.
        if (!PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // Huawei and similar smartphones warning
        if (HuaweiUtils.isHuaweiSmartphone() && !pref.getBoolean("huawei_warning_displayed", false)) {
            // Shown on each creation until the positive button is pressed, since only that sets
            // huawei_warning_displayed; cancelling the dialog brings it back next time.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.huawei_headline)
                    .setMessage(R.string.huawei_text)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pref.edit().putBoolean("huawei_warning_displayed", true).apply();
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }

        // The UI stays in loading mode until the selected service answers.
        makeRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Rebuilt on resume so changes made in the settings screens show on return.
        generateNotificationStatusText(pref);
    }

    /**
     * Defaults are hour "20" and service "TEMPO". Tempo counts as active only when red-day
     * notifications are on and the service is "TEMPO", and white and blue days are listed only
     * then; EJP counts only when EJP notifications are on and the service is anything else.
     * Example: red and blue on, white off, hour "7" and service "TEMPO" give "- Rouges", "- Bleus"
     * and then "à 7h.".
     */
    public void generateNotificationStatusText(SharedPreferences prefs) {

        String hString = prefs.getString(getString(R.string.pref_hour_notif_title), "20");
        String ntype = prefs.getString(getString(R.string.pref_service_key), "TEMPO");
        boolean blue = prefs.getBoolean("notification_bleu", false);
        boolean white = prefs.getBoolean("notification_blanc", false);
        boolean red = prefs.getBoolean("notification_rouge", false);
        boolean ejp = prefs.getBoolean("notification_ejp", false);
        boolean nejp = prefs.getBoolean("notification_non_ejp", false);

        if (red && ntype.equals("TEMPO")) {
            String txt = "Notification Tempo activées pour les jours :\n\n";
            txt += "- Rouges\n";
            if (white) txt += "- Blancs\n";
            if (blue) txt += "- Bleus\n";
            txt += "\nà " + hString + "h.";
            // Active settings get the blue_tempo background and inactive ones red_tempo, in both
            // panels.
            tempoNotificationStatus.setBackgroundResource(R.drawable.blue_tempo);
            tempoNotificationStatus.setText(txt);
        } else {
            tempoNotificationStatus.setText(R.string.no_tempo_notif);
            tempoNotificationStatus.setBackgroundResource(R.drawable.red_tempo);
        }

        if (ejp && !ntype.equals("TEMPO")) {
            String txt = "Notification EJP activées pour les jours :\n\n";
            txt += "- EJP\n";
            if (nejp) txt += "- Non EJP\n";
            txt += "\nà " + hString + "h.";
            ejpNotificationStatus.setBackgroundResource(R.drawable.blue_tempo);
            ejpNotificationStatus.setText(txt);
        } else {
            ejpNotificationStatus.setText(R.string.no_ejp_notif);
            ejpNotificationStatus.setBackgroundResource(R.drawable.red_tempo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tempo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;

        switch (id) {
            case R.id.action_refresh:
                // Resets the Tempo fields and shows the loader; makeRequest then hides both
                // content views as well.
                todayColor.setText(R.string.blue_remaining_default);
                tomorrowColor.setText(R.string.blue_remaining_default);
                remainingBlue.setText(R.string.blue_remaining_default);
                remainingWhite.setText(R.string.white_remaining_default);
                remainingRed.setText(R.string.red_remaining_default);
                lastUpdated.setText("");
                tempoView.setVisibility(View.GONE);

                loader.setVisibility(View.VISIBLE);

                // Clearing the cache dates makes CachedData's availability checks report false
                // until a new update is stored.
                CachedData.deleteCache(getApplicationContext());
                makeRequest();
                break;

            case R.id.action_settings:
                intent = new Intent(this, TempoSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;

            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;

            case R.id.action_exit:
                // Sends the whole task to the background instead of finishing this activity.
                moveTaskToBack(true);
                break;

            case R.id.action_license:
                intent = new Intent(this, LicenseActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataReceived(TempoData data) {
        // These labels are shown as text and also drive the background and text colour lookups
        // below.
        String today = TempoColor.toString(data.getToday());
        String tomorrow = TempoColor.toString(data.getTomorrow());

        // Each counter reads remaining/total, e.g. remaining "12" and total "43" show as "12/43".
        String blueData = data.getDayData().getRemainingBlue() + "/" + data.getDayData().getTotalBlue();
        String whiteData = data.getDayData().getRemainingWhite() + "/" + data.getDayData().getTotalWhite();
        String redData = data.getDayData().getRemainingRed() + "/" + data.getDayData().getTotalRed();

        todayColor.setBackgroundResource(TempoColor.activityColorFromString(today));
        todayColor.setText(today.toUpperCase());
        todayColor.setTextColor(TempoColor.activityTextColorFromString(today));
        tomorrowColor.setText(tomorrow.toUpperCase());
        tomorrowColor.setBackgroundResource(TempoColor.activityColorFromString(tomorrow));
        tomorrowColor.setTextColor(TempoColor.activityTextColorFromString(tomorrow));
        remainingBlue.setText(blueData);
        remainingWhite.setText(whiteData);
        remainingRed.setText(redData);

        // Formatted in the device's default time zone; cached data with no stored timestamp
        // carries 0 here.
        Date date = new Date(data.getTimestamp());
        String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
        String currentHour = new SimpleDateFormat("HH:mm").format(date);

        // When today's color is unknown ("???"), the fetch error message replaces the update date.
        if(today.equals("???"))
            lastUpdated.setText("Impossible de récupérer les données depuis edf.fr");
        else
            lastUpdated.setText(getString(R.string.last_update) + " " + currentDate + " à " + currentHour);

        // Tempo (id 0) or no selection (INVALID_ROW_ID, which is negative) ends loading, so a
        // Tempo reply never ends EJP loading.
        if(serviceSpinner.getSelectedItemId() <= 0)
            setVisibleMode();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDataReceived(EJPData ejpData) {
        // PACA is kept for any id outside 0 to 4.
        EJPArea area = EJPArea.PACA;

        // Ids 1 to 4 map to WEST, NORTH, SOUTH and PACA, which must match the order of the EJP
        // entries in services_array. Id 0 returns without touching the views, and so does no
        // selection, since INVALID_ROW_ID is Long.MIN_VALUE and its int cast is 0.
        switch((int)serviceSpinner.getSelectedItemId()) {
            case 0:
                return;
            case 1:
                area = EJPArea.WEST;
                break;
            case 2:
                area = EJPArea.NORTH;
                break;
            case 3:
                area = EJPArea.SOUTH;
                break;
            case 4:
                area = EJPArea.PACA;
                break;
        }

        EJPColor today = ejpData.getToday(area);
        EJPColor tomorrow = ejpData.getTomorrow(area);
        String remaining = ejpData.getRemaining(area);

        ejpToday.setText(EJPColor.toString(today));
        ejpToday.setBackgroundResource(EJPColor.colorFromString(EJPColor.toString(today)));
        ejpTomorrow.setText(EJPColor.toString(tomorrow));
        ejpTomorrow.setBackgroundResource(EJPColor.colorFromString(EJPColor.toString(tomorrow)));
        // The remaining count is followed by the R.string.ejptotal text.
        ejpRemaining.setText(remaining + getString(R.string.ejptotal));

        // Mirror of the Tempo check: only an EJP selection ends loading here.
        if(serviceSpinner.getSelectedItemId() > 0)
            setVisibleMode();
    }

    /**
     * The spinner group is hidden too, so the service cannot be switched while requests run.
     */
    private void setLoadingMode() {
        loader.setVisibility(View.VISIBLE);

        serviceGroup.setVisibility(View.GONE);

        ejpView.setVisibility(View.GONE);
        tempoView.setVisibility(View.GONE);
    }

    private void setVisibleMode() {
        loader.setVisibility(View.GONE);

        serviceGroup.setVisibility(View.VISIBLE);

        // Ids above 0 are EJP areas; 0 and INVALID_ROW_ID show the Tempo view.
        if(serviceSpinner.getSelectedItemId() > 0) {
            tempoView.setVisibility(View.GONE);
            ejpView.setVisibility(View.VISIBLE);
        } else {
            ejpView.setVisibility(View.GONE);
            tempoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Each selection stores the id and refetches both services.
        saveCurrent();
        makeRequest();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With no selection the id is INVALID_ROW_ID, so this shows the Tempo view.
        setVisibleMode();
    }

    private void makeRequest() {
        setLoadingMode();
        // Both requests start on every call whatever service is selected, so either onDataReceived
        // overload may run after any refresh.
        new TempoRequest(this, getApplicationContext()).execute();
        new EJPRequest(this, getApplicationContext()).execute();
    }

    private void saveCurrent() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // The stored item id equals the position for this adapter, and commit() writes it
        // synchronously.
        prefs.putInt(FAVORITE_SERVICE, (int)serviceSpinner.getSelectedItemId());
        prefs.commit();
    }
}
