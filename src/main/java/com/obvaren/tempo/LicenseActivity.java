package com.obvaren.tempo;

import tempo.khopa.com.tempo.R;

/**
 * Shows the licence notice of the library the app ships.
 */
public class LicenseActivity extends AboutActivity {

    @Override
    protected int textResource() {
        return R.string.license_text;
    }
}
