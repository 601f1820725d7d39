/*
 * Lets the user choose imperial or metric display units through two checkboxes, each with a
 * clickable row, and stores the choice in the boolean preference "unit_measurements_metric". A row
 * click only ever checks its own box. The checked-change listener then unchecks the other box and
 * makes the checked one unclickable, so one box stays selected and cannot be cleared by tapping
 * it. Each change writes the metric box's state.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanretro.joulebug.pbj.carebug.R;

import app.account.AppManager;

public class ImpactStatsUnitsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox imperialCheckBox;
    private CheckBox metricCheckBox;
    private View imperialRow;
    private View metricRow;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.imperialCheckBox) {
            this.imperialCheckBox.setClickable(!isChecked);
            this.imperialRow.setClickable(!isChecked);
            this.metricCheckBox.setChecked(!isChecked);
        } else {
            this.metricRow.setClickable(!isChecked);
            this.metricCheckBox.setClickable(!isChecked);
            this.imperialCheckBox.setChecked(!isChecked);
        }
        AppManager.getPreferences().edit().putBoolean("unit_measurements_metric", this.metricCheckBox.isChecked()).apply();
    }

    @Override
    public void onClick(View v) {
        // Clicking the row of a box that is already checked changes nothing.
        switch (v.getId()) {
            case R.id.imperial_units_row:
                if (!this.imperialCheckBox.isChecked()) {
                    this.imperialCheckBox.setChecked(true);
                    break;
                }
                break;
            case R.id.metric_units_row:
                if (!this.metricCheckBox.isChecked()) {
                    this.metricCheckBox.setChecked(true);
                    break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.setupActivity(bundle, true, R.layout.activity_impact_stats_units, 0);
        this.imperialCheckBox = findViewById(R.id.imperial_units_checkbox);
        this.metricCheckBox = findViewById(R.id.metric_units_checkbox);
        this.imperialRow = findViewById(R.id.imperial_units_row);
        this.metricRow = findViewById(R.id.metric_units_row);
        // Metric is the default when the preference has never been stored.
        boolean isMetric = AppManager.getPreferences().getBoolean("unit_measurements_metric", true);
        this.imperialCheckBox.setOnCheckedChangeListener(this);
        this.metricCheckBox.setOnCheckedChangeListener(this);
        this.imperialRow.setOnClickListener(this);
        this.metricRow.setOnClickListener(this);
        // The listeners are attached before the initial setChecked calls, so the saved state also
        // locks the checked box and writes the preference again.
        this.imperialCheckBox.setChecked(!isMetric);
        this.metricCheckBox.setChecked(isMetric);
    }
}
