/*
 * Builds its whole screen in code: one padded TextView inside a ScrollView, filled from the string
 * resource whose id textResource returns.
 */
package com.obvaren.tempo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import tempo.khopa.com.tempo.R;

/**
 * Shows a text about the app.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(textResource());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }

    /**
     * Called once from onCreate; a subclass returns another string id to reuse the same screen.
     */
    protected int textResource() {
        return R.string.about_text;
    }
}
