/*
 * Hosts the settings fragment declared in the layout and lets back navigation through only when
 * that fragment reports valid input. Request errors are ignored.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;

import com.lanretro.joulebug.SettingsFragment;
import com.lanretro.joulebug.pbj.carebug.R;

/**
 * Class used to create the settings screen and then handle input.
 */
public class SettingsActivity extends BaseActivity {
    private SettingsFragment frag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, true, R.layout.settings_activity, 0);
        this.frag = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Override
    public void onError(int requestID, String response, String errorMessage) {
    }

    /**
     * With no fragment found, or with invalid input, back presses are swallowed and the screen
     * stays open.
     */
    @Override
    public void onBackPressed() {
        if (this.frag != null && this.frag.isValid()) {
            super.onBackPressed();
        }
    }
}
