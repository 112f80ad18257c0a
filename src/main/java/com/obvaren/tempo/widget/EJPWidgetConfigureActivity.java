/*
 * Lets the user pick a text size and a service when an instance is placed and stores both as
 * strings in the default shared preferences. It then refreshes that instance through
 * EJPWidget.updateAppWidget and returns its id to the host. The result stays CANCELED until the
 * add button is pressed, so leaving any other way drops the placement. The static helpers own the
 * single font size key that EJPWidget reads for all its instances, with 12 as the fallback.
 */
package com.obvaren.tempo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import tempo.khopa.com.tempo.R;

/**
 * EJP widget configurable activity
 */
public class EJPWidgetConfigureActivity extends Activity {

    /**
     * Both keys are global rather than tied to a widget id, so the last instance configured sets
     * the values for all.
     */
    public static final String FONT_SIZE_PREF_NAME = "ejp_recap_font_size";
    public static final String EJP_WIDGET_SERVICE_PREF_NAME = "ejp_widget_service";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; onClick sends back
     * whatever it holds.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    Spinner fontSizeSpinner;
    Spinner serviceSpinner;

    /**
     * Spinner positions index straight into the value arrays, so each value array must list its
     * entries in the same order as its label array. A font size value that isn't an integer makes
     * parseInt throw here.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = EJPWidgetConfigureActivity.this;

            String[] values = getResources().getStringArray(R.array.pref_font_size_array_values);
            int index = fontSizeSpinner.getSelectedItemPosition();
            int fontSize = Integer.parseInt(values[index]);
            // Saved before the update because updateAppWidget reads this size right away.
            saveFontSizePref(context, fontSize);

            index = serviceSpinner.getSelectedItemPosition();
            String service = getResources().getStringArray(R.array.ejp_services_array_values)[index];
            saveServicePref(context, service);


            // Update the configured widget
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            EJPWidget.updateAppWidget(context, appWidgetManager, appWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK together with the id tells the host to keep the new instance.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    public EJPWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Init layout
        setContentView(R.layout.ejp_widget_configure);

        // Init font size spinner
        fontSizeSpinner = findViewById(R.id.recap_font_size_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.pref_font_size_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSizeSpinner.setAdapter(adapter);

        // Init EJP service spinner
        serviceSpinner = findViewById(R.id.recap_service_spinner);
        ArrayAdapter<CharSequence> serviceSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.ejp_services_array, android.R.layout.simple_spinner_item);
        serviceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(serviceSpinnerAdapter);


        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key falls back to INVALID_APPWIDGET_ID, which the check below treats as a
            // reason to close.
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The listeners are already attached at this point; finishing just closes the screen
            // with the CANCELED result set earlier.
            finish();
        }

    }

    static void saveFontSizePref(Context context, int fontSize) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(FONT_SIZE_PREF_NAME, String.valueOf(fontSize));
        // commit blocks until the write finishes and returns whether it succeeded; the result is
        // not checked.
        prefs.commit();
    }

    static void saveServicePref(Context context, String service) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(EJP_WIDGET_SERVICE_PREF_NAME, service);
        prefs.commit();
    }

    /**
     * Gives 12 when the key is absent or its string doesn't parse, so 0, which turns on
     * bounds-based sizing, only comes from a stored "0".
     */
    static int loadFontSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int size = 12;
        try {
            size = Integer.parseInt(prefs.getString(FONT_SIZE_PREF_NAME, "12"));
        } catch (Exception e) {
            // Keep the default size
        }

        return size;
    }

    /**
     * Removes only the font size key; the service key stays.
     */
    static void deleteWidgetPrefs(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.remove(FONT_SIZE_PREF_NAME);

        prefs.commit();
    }
}
