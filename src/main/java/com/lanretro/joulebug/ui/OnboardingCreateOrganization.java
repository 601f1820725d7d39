/*
 * Runs the create-organization onboarding step. showCreateOrganization swaps in the details panel,
 * binds the name field, fetches themes once, fills a checkbox list and dims the next banner. Two
 * pieces of shared state decide whether the user can move on: nameValid, which validateName sets
 * on each edit, and selectedTheme, which the list's check handler sets. enableNextButton re-arms
 * the banner only when both hold, and either one failing disarms it at once. The activity field is
 * cast from the context in showCreateOrganization, so that method must run before any other member
 * here uses it.
 */
package com.lanretro.joulebug.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.Theme;
import com.lanretro.joulebug.pbj.carebug.R;
import com.google.android.material.textfield.TextInputLayout;

import api.ApiCallback;
import api.ApiEndpoints;

import app.account.AppManager;
import app.account.AppUtils;

import java.util.ArrayList;

public class OnboardingCreateOrganization extends LinearLayout {
    private OnboardingActivity activity;
    private EditText nameInput;
    private TextInputLayout nameLayout;
    /**
     * False until validateName sees a name that is not empty after trimming, so input made only of
     * spaces never sets it.
     */
    private boolean nameValid;
    /**
     * Holds at most one theme. getView compares it by reference, so it must be the same object
     * that is stored in themes.
     */
    private Theme selectedTheme;
    private RelativeLayout navBanner;
    /**
     * Read directly by the adapter. It is filled at most once per view instance, because getThemes
     * skips the request whenever the list already has items.
     */
    private ArrayList<Theme> themes = new ArrayList<>();
    private BaseAdapter themesAdapter;

    public OnboardingCreateOrganization(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests themes only while the list is empty, so showing the step again does not add
     * duplicate rows. The callback appends the parsed themes and then posts the adapter refresh
     * through runOnUiThread, so the list is notified on the UI thread.
     */
    private void getThemes() {
        if (themes.isEmpty()) {
            AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getThemes(), activity, new ApiCallback() {
                @Override
                public void onComplete(int requestCode, String response) {
                    Theme themesResponse = AppUtils.parseJson(Theme.class, response, true);
                    themes.addAll(themesResponse.response.themes);
                    activity.runOnUiThread(() -> notifyThemesChanged());
                }

                @Override
                public void onError(int requestCode, String response, String errorMessage) {

                }

                private void notifyThemesChanged() {
                    themesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Removing the listener is what blocks the tap; the 0.5 alpha is only the visual cue.
     */
    private void disableNextButton() {
        navBanner.setOnClickListener(null);
        navBanner.setAlpha(0.5f);
    }

    /**
     * Does nothing unless both conditions hold, and it never disables. Callers can therefore call
     * it after either condition changes without undoing a disable made for the other condition.
     */
    private void enableNextButton() {
        if (nameValid && selectedTheme != null) {
            navBanner.setAlpha(1f);
            navBanner.setOnClickListener(view -> onNextClicked(view));
        }
    }

    /**
     * Sends a list holding only the one selected theme id. The name is sent untrimmed, so spaces
     * that validateName ignores are passed on. It uses the same request code 14 and base extras as
     * startEmailLogin in the login provider view and adds only the two create_organization extras.
     */
    private void onNextClicked(View view) {
        ArrayList<String> selectedThemes = new ArrayList<>();
        selectedThemes.add(selectedTheme.id);
        Intent loginIntent = new Intent(activity, EmailLoginActivity.class);
        loginIntent.putExtra("shouldHideSkip", false);
        loginIntent.putExtra("sign_up_mode", 1);
        loginIntent.putExtra("show_anon_login", false);
        loginIntent.putExtra("create_organization_selected_theme_ids", selectedThemes);
        loginIntent.putExtra("create_organization_name", nameInput.getText().toString());
        activity.startActivityForResult(loginIntent, 14);
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    private void showThemesInfo(View view) {
        String message = activity.getString(R.string.themes_info);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        alertbox.setTitle(activity.getString(R.string.organization_themes));
        alertbox.setMessage(message);
        alertbox.setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
        alertbox.show();
    }

    /**
     * Goes back through showLoginProviders. That method can start a login directly instead of
     * listing providers when only one provider applies.
     */
    private void onBackClicked(View view) {
        activity.loginProviderView.showLoginProviders();
    }

    /**
     * Validation runs after every edit, so nameValid and the banner follow the field as it
     * changes. Until the first edit, nameValid keeps its earlier value.
     */
    private void bindNameInput() {
        nameInput = findViewById(R.id.organization_name_input);
        nameLayout = findViewById(R.id.organization_name_layout);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                validateName();
            }
        });
    }

    /**
     * The adapter is kept in themesAdapter so that the asynchronous theme callback can refresh
     * this list.
     */
    private void setupThemesList() {
        Button themesInfoButton = findViewById(R.id.create_organization_themes_info);
        themesInfoButton.setOnClickListener(view -> showThemesInfo(view));
        ListView themesList = findViewById(R.id.create_organization_themes_list_view);
        themesList.setAdapter(themesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return themes.size();
            }

            @Override
            public Object getItem(int i) {
                return themes.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Rows are recycled, so the tag, checked state and listener are set again each
                // time. Otherwise a reused row would still show or point at its previous theme. The
                // old listener is removed first, so setting the state selects nothing.
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.onboarding_checkbox, viewGroup, false);
                }
                Theme theme = themes.get(i);
                CheckBox checkBox = view.findViewById(R.id.onboarding_check_box);
                checkBox.setTag(theme);
                checkBox.setOnCheckedChangeListener(null);
                // Reference equality against selectedTheme decides which row shows as checked.
                checkBox.setChecked(theme == selectedTheme);
                checkBox.setOnCheckedChangeListener((button, isChecked) -> onThemeChecked(themesList, theme, button, isChecked));
                TextView textView = view.findViewById(R.id.onboarding_check_box_text);
                textView.setText(theme.name);
                return view;
            }

            // Keeps the selection single by hand. For example, with A selected and B checked: A's
            // box is found by its tag and unchecked. That fires A's listener, which disables next
            // and sets selectedTheme to null. Then selectedTheme becomes B and enableNextButton
            // re-arms if the name is valid. If A's row is scrolled off, findViewWithTag returns
            // null, and getView draws A unchecked when the row comes back.
            private void onThemeChecked(ListView listView, Theme theme, CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    if (selectedTheme != null) {
                        CheckBox previousCheckedBox = listView.findViewWithTag(selectedTheme);
                        if (previousCheckedBox != null) {
                            previousCheckedBox.setChecked(false);
                        }
                    }
                    selectedTheme = theme;
                    enableNextButton();
                }
                else {
                    // Unchecking the current theme leaves no selection, so next is disabled until
                    // another box is checked.
                    disableNextButton();
                    selectedTheme = null;
                }
            }
        });
    }

    /**
     * Trims before testing, so blank-only input counts as empty. Turning error display off on
     * success also removes any message shown earlier.
     */
    private void validateName() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameLayout.setError(activity.getString(R.string.this_field_is_required));
            nameValid = false;
            disableNextButton();
        }
        else {
            nameLayout.setErrorEnabled(false);
            nameValid = true;
            enableNextButton();
        }
    }

    public void showCreateOrganization() {
        activity = (OnboardingActivity) getContext();
        activity.showView(R.id.onboarding_create_organization);
        LinearLayout previousScreen = findViewById(R.id.create_organization_select_auth_type);
        previousScreen.setVisibility(GONE);
        LinearLayout createOrganization = findViewById(R.id.create_organization_details);
        createOrganization.setVisibility(VISIBLE);

        bindNameInput();
        getThemes();
        setupThemesList();

        navBanner = findViewById(R.id.create_organization_nav_banner);
        navBanner.setVisibility(View.VISIBLE);
        // The banner starts disabled on every show, even if nameValid and selectedTheme are still
        // set from an earlier visit. It re-arms on the next name edit or theme check.
        disableNextButton();
        findViewById(R.id.onboarding_next_arrow).setVisibility(View.VISIBLE);
        findViewById(R.id.onboarding_next_text).setVisibility(View.VISIBLE);

        ThreeNumbers threeNumbers = findViewById(R.id.create_organizatino_three_numbers);
        threeNumbers.setActiveNumber(0);

        ImageView backButton = findViewById(R.id.onboarding_back_button);
        // The back button may be absent from the layout, so it is wired only when found.
        if (backButton != null) {
            backButton.setOnClickListener(view -> {
                onBackClicked(view);
            });
        }
    }
}
