/*
 * Edits the current profile's push-notification flags in memory and uploads them when the user
 * leaves the screen. onCreate binds the five switches and four rows, loadSwitchStates copies the
 * stored flags into the switches, and only then are listeners attached. From that point
 * onCheckedChanged writes each toggle straight into AppManager.currentProfile.settings, and the
 * master switch also shows or hides the per-type rows. onBackPressed sends the whole settings
 * object, and onComplete shows the reply text.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanretro.joulebug.pbj.carebug.R;

import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;

public class PushSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Switch pushSwitch;
    private Switch challengeSwitch;
    private Switch localSwitch;
    private Switch socialSwitch;
    private Switch remindersSwitch;

    private View challengeLayout;
    private View localLayout;
    private View socialLayout;
    private View remindersLayout;

    /**
     * One visibility is applied to all four per-type rows together.
     */
    private void setPushDetailsVisibility(int visibility) {
        this.remindersLayout.setVisibility(visibility);
        this.challengeLayout.setVisibility(visibility);
        this.socialLayout.setVisibility(visibility);
        this.localLayout.setVisibility(visibility);
    }

    /**
     * The type switches mirror the stored flags. With push off their rows are hidden, and turning
     * push on shows them with those flags.
     */
    private void loadSwitchStates() {
        this.pushSwitch.setChecked(AppManager.currentProfile.settings.allowPush);
        this.challengeSwitch.setChecked(AppManager.currentProfile.settings.pushTypeEnabled.challenge);
        this.localSwitch.setChecked(AppManager.currentProfile.settings.pushTypeEnabled.community);
        this.socialSwitch.setChecked(AppManager.currentProfile.settings.pushTypeEnabled.social);
        this.remindersSwitch.setChecked(AppManager.currentProfile.settings.pushTypeEnabled.general);
        // Only the hidden case is set here. When push is on, the rows keep the visibility the
        // layout gives them.
        if (!AppManager.currentProfile.settings.allowPush) {
            setPushDetailsVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The upload happens only when both a current profile and an access token are known.
        // finish runs either way, so edits stay in memory even when they are not sent.
        if (!(AppManager.currentProfile == null || AppManager.accessToken == null)) {
            ApiRequest request = ApiEndpoints.updateNotificationSettings(AppManager.currentProfile.id, AppManager.currentProfile.settings);
            AppManager.getRequestManager().postAsync(request, this);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, true, R.layout.activity_push_settings, 0);
        this.pushSwitch = findViewById(R.id.push_switch);
        this.challengeSwitch = findViewById(R.id.challenge_switch);
        this.localSwitch = findViewById(R.id.local_switch);
        this.socialSwitch = findViewById(R.id.social_switch);
        this.remindersSwitch = findViewById(R.id.reminders_switch);
        this.challengeLayout = findViewById(R.id.challenge_layout);
        this.localLayout = findViewById(R.id.local_layout);
        this.socialLayout = findViewById(R.id.social_layout);
        this.remindersLayout = findViewById(R.id.reminders_layout);
        // Listeners are attached after the stored states are loaded, so these setChecked calls do
        // not run onCheckedChanged and write the same flags back or toggle row visibility.
        loadSwitchStates();
        this.pushSwitch.setOnCheckedChangeListener(this);
        this.challengeSwitch.setOnCheckedChangeListener(this);
        this.localSwitch.setOnCheckedChangeListener(this);
        this.socialSwitch.setOnCheckedChangeListener(this);
        this.remindersSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each switch id maps to one flag: challenge to challenge, local to community, social to
        // social, and reminders to general. The push switch sets allowPush and row visibility but
        // leaves the per-type flags untouched. Unknown ids are ignored.
        switch (compoundButton.getId()) {
            case R.id.challenge_switch:
                AppManager.currentProfile.settings.pushTypeEnabled.challenge = isChecked;
                return;
            case R.id.local_switch:
                AppManager.currentProfile.settings.pushTypeEnabled.community = isChecked;
                return;
            case R.id.push_switch:
                setPushDetailsVisibility(isChecked ? View.VISIBLE : View.GONE);
                AppManager.currentProfile.settings.allowPush = isChecked;
                return;
            case R.id.reminders_switch:
                AppManager.currentProfile.settings.pushTypeEnabled.general = isChecked;
                return;
            case R.id.social_switch:
                AppManager.currentProfile.settings.pushTypeEnabled.social = isChecked;
                return;
            default:
                return;
        }
    }

    /**
     * After the base handling, the raw response string is shown to the user as a message.
     */
    @Override
    public void onComplete(int code, String response) {
        super.onComplete(code, response);
        AppUtils.showMessage(this, response);
    }
}
