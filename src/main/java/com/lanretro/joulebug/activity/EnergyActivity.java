/*
 * Edits the current user's home energy profile. Spinners, a zip field and a laundry switch are
 * filled with fixed or resource-defined options. They are preset from the first saved residence or
 * from defaults, and read back into a Residences whose display labels become API codes. The fuel
 * spinner's listener rebuilds the heating-system options for each fuel, reapplies the saved
 * heating-system index once, and takes a one-time baseline of the form for profiles with no saved
 * residence. Saving, from the menu item or the exit dialog, posts the settings asynchronously
 * behind a progress overlay and closes the screen when request 603 completes.
 */
package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.lanretro.joulebug.data.EnergyParameters;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Residences;
import com.lanretro.joulebug.pbj.carebug.R;

import app.analytics.DialogHelper;
import app.account.AppManager;
import app.account.AppUtils;
import config.AppConstants;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import api.ApiEndpoints;
import api.ApiRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnergyActivity extends BaseActivity {

    private Spinner sizeSpinner;
    private Spinner occupantsSpinner;
    private Spinner yearSpinner;
    private Spinner fuelSpinner;
    private Spinner heatingSystemSpinner;
    private Spinner waterSpinner;
    private Spinner windowSpinner;
    private Spinner acSpinner;
    private Switch laundrySwitch;
    private EditText zipField;

    /**
     * Root layout of the form; touching it hides the soft keyboard like touching a spinner does.
     */
    private View settingsLayout;

    /**
     * Heating-system index found in loadSavedParameters but applied by the fuel listener once a
     * fuel-specific adapter exists; restoreSavedPosition limits that to the first rebuild.
     */
    private int savedSystemPosition;
    private boolean restoreSavedPosition;

    /**
     * Snapshot of the form taken on the first fuel selection and never replaced; hasUnsavedChanges
     * compares against it when the profile has no saved residence, and it is null until that first
     * selection.
     */
    private Residences lastResidences;

    /**
     * One listener shared by the layout and the spinners, so any of them hides the keyboard when
     * touched.
     */
    private final View.OnTouchListener touchListener =
            (v, event) -> onViewTouched(v, event);

    /**
     * Compares every field the form can change. The zip is compared only when the old address
     * exists, and a missing old zip counts as empty, as the field shows it. newResidences.address
     * is dereferenced without a check.
     */
    private boolean parametersChanged(Residences oldResidences, EnergyParameters oldParameters,
                                      Residences newResidences, EnergyParameters newParameters) {
        // Checks stop at the first difference found; the String fields call equals on the old
        // values, so those must be non-null.
        if (oldResidences.address != null && !(oldResidences.address.zip != null
                ? oldResidences.address.zip : "").equals(newResidences.address.zip)) {
            return true;
        } else if (oldParameters.homeSize != newParameters.homeSize) {
            return true;
        } else if (oldParameters.numOccupants != newParameters.numOccupants) {
            return true;
        } else if (oldParameters.yearBuilt != newParameters.yearBuilt) {
            return true;
        } else if (!oldParameters.spaceHeatingFuel.equals(newParameters.spaceHeatingFuel)) {
            return true;
        } else if (!oldParameters.spaceHeatingSystem.equals(newParameters.spaceHeatingSystem)) {
            return true;
        } else if (!oldParameters.waterHeatingFuel.equals(newParameters.waterHeatingFuel)) {
            return true;
        } else if (!oldParameters.windowType.equals(newParameters.windowType)) {
            return true;
        } else if (!oldParameters.acSystem.equals(newParameters.acSystem)) {
            return true;
        } else return oldParameters.laundry != newParameters.laundry;
    }

    /**
     * Builds the form fresh on each call, so the comparison reflects the widgets as they are now.
     * The reference is the first saved residence, or the lastResidences baseline when the
     * profile's residence list is empty; with no current profile it reports no changes.
     */
    private boolean hasUnsavedChanges() {
        Residences currentResidences = buildResidences();
        EnergyParameters currentParameters = currentResidences.energyParameters;

        if (AppManager.currentProfile != null && AppManager.currentProfile.residences.size() > 0) {
            Residences saved = AppManager.currentProfile.residences.get(0);
            EnergyParameters savedParameters = saved.energyParameters;
            return parametersChanged(saved, savedParameters, currentResidences, currentParameters);
        } else if (AppManager.currentProfile != null && AppManager.currentProfile.residences.size() == 0) {
            return parametersChanged(lastResidences, lastResidences.energyParameters,
                    currentResidences, currentParameters);
        } else {
            return false;
        }
    }

    /**
     * Reads every widget into a new Residences whose energyParameters hold API codes rather than
     * labels, e.g. "Natural Gas" becomes "Gas" and "Central AC" becomes "Central"; a label that
     * matches no case is kept as shown. Saving, the change check and the baseline all use it.
     */
    private Residences buildResidences() {
        Residences residences = new Residences();
        EnergyParameters parameters = new EnergyParameters();

        parameters.spaceHeatingFuel = fuelSpinner.getSelectedItem().toString();
        parameters.spaceHeatingSystem = heatingSystemSpinner.getSelectedItem().toString();
        parameters.waterHeatingFuel = waterSpinner.getSelectedItem().toString();
        parameters.windowType = windowSpinner.getSelectedItem().toString();
        parameters.acSystem = acSpinner.getSelectedItem().toString();

        // The numeric spinners hold Integer items, so their text normally parses. If one fails,
        // the exception is recorded, the numbers after it stay unset and the zip is not copied
        // from the field.
        try {
            parameters.homeSize = Integer.valueOf(sizeSpinner.getSelectedItem().toString());
            parameters.numOccupants = Integer.valueOf(occupantsSpinner.getSelectedItem().toString());
            parameters.yearBuilt = Integer.valueOf(yearSpinner.getSelectedItem().toString());
            residences.address.zip = zipField.getText().toString();
        } catch (NumberFormatException e) {
            AppManager.recordException(e);
        }

        // These labels are the ones the fuel listener compares against, and loadSavedParameters
        // maps the resulting codes back to indexes with contains checks.
        switch (parameters.spaceHeatingFuel) {
            case "Electricity":
                parameters.spaceHeatingFuel = "Electric";
                break;
            case "Natural Gas":
                parameters.spaceHeatingFuel = "Gas";
                break;
            case "Fuel Oil":
                parameters.spaceHeatingFuel = "FuelOil";
                break;
            case "LPG or Propane":
                parameters.spaceHeatingFuel = "LPG";
        }

        switch (parameters.spaceHeatingSystem) {
            case "Furnace (with air vents)":
                parameters.spaceHeatingSystem = "Furnace";
                break;
            case "Boiler (with radiators)":
                parameters.spaceHeatingSystem = "Boiler";
                break;
            case "Electric Heat Pump":
                parameters.spaceHeatingSystem = "HeatPump";
                break;
            // Two spellings of the baseboard label both map to the same code; the fuel listener's
            // list uses the second one.
            case "Baseboard, electrical resistance, or space heaters":
            case "Baseboard, Electrical Resistance, or Space Heater":
                parameters.spaceHeatingSystem = "Baseboard";
        }

        switch (parameters.waterHeatingFuel) {
            case "Electricity":
                parameters.waterHeatingFuel = "Electric";
                break;
            case "Natural Gas":
                parameters.waterHeatingFuel = "Gas";
                break;
            case "Fuel Oil":
                parameters.waterHeatingFuel = "FuelOil";
                break;
            case "LPG or Propane":
                parameters.waterHeatingFuel = "LPG";
                break;
        }

        switch (parameters.windowType) {
            case "Single Pane":
                parameters.windowType = "SinglePane";
                break;
            case "Double Pane":
                parameters.windowType = "DoublePane";
                break;
            case "Triple Pane":
                parameters.windowType = "TriplePane";
                break;
        }

        switch (parameters.acSystem) {
            case "Central AC":
                parameters.acSystem = "Central";
                break;
            case "Window/Wall AC Units":
                parameters.acSystem = "Window";
                break;
            case "No AC":
                parameters.acSystem = "None";
        }

        parameters.laundry = laundrySwitch.isChecked();
        residences.energyParameters = parameters;
        return residences;
    }

    /**
     * Returning false leaves the touch unconsumed, so the spinner still opens or the layout still
     * gets it after the keyboard is hidden.
     */
    private boolean onViewTouched(View v, MotionEvent event) {
        AppUtils.hideKeyboard(this, v);
        return false;
    }

    /**
     * Only starts the save; the screen closes later in onComplete, and a rejected zip keeps it
     * open with a toast.
     */
    private void onSaveClicked(DialogInterface dialog, int which) {
        saveResidences();
    }

    /**
     * Leaves the screen without saving, dropping the form's changes.
     */
    private void onDiscardClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Builds the unsaved-changes dialog whose two buttons save or discard; onBackPressed stores it
     * in pendingDialog.
     */
    private AlertDialog createExitDialog() {
        DialogInterface.OnClickListener saveClickListener =
                (dialog, button) -> onSaveClicked(dialog, button);

        DialogInterface.OnClickListener discardClickListener =
                (dialog, button) -> onDiscardClicked(dialog, button);

        return DialogHelper.buildDialog(AppConstants.unsavedChangesTitle, AppConstants.unsavedChangesMessage,
                getString(R.string.save), getString(R.string.discard),
                this, saveClickListener, discardClickListener);
    }

    /**
     * Fills every spinner except the heating-system one, whose options depend on the fuel and are
     * set by the fuel listener. Must run before loadSavedParameters, because selecting an index
     * needs an adapter that already holds that many items.
     */
    private void populateSpinners() {
        List<Integer> sizes = new ArrayList<>();
        // 500 to 5000 in steps of 250 gives 19 entries; loadSavedParameters relies on index = size
        // / 250 - 2, so 1500 is index 4.
        for (int i = 500; i <= 5000; i += 250) {
            sizes.add(i);
        }

        ArrayAdapter<Integer> sizeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sizes);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);

        List<Integer> occupants = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            occupants.add(i);
        }

        ArrayAdapter<Integer> occupantsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, occupants);
        occupantsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occupantsSpinner.setAdapter(occupantsAdapter);

        List<Integer> years = new ArrayList<>();
        // 23 entries from 1900 to 2010 in steps of 5, followed by the current year as the last
        // entry (index 23), which is where the clamp in loadSavedParameters lands.
        for (int i = 1900; i <= 2010; i += 5) {
            years.add(i);
        }
        years.add(org.joda.time.DateTime.now().getYear());

        ArrayAdapter<Integer> yearsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, years);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearsAdapter);

        List<String> fuelStrings = new ArrayList<>(Arrays.asList(
                getResources().getStringArray(R.array.fuel_types)));
        ArrayAdapter<String> fuelAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, fuelStrings);
        fuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Space and water heating share one adapter, so both offer the same fuels at the same
        // indexes; loadSavedParameters maps both with identical index tables on that basis.
        fuelSpinner.setAdapter(fuelAdapter);
        waterSpinner.setAdapter(fuelAdapter);

        List<String> windowStrings = new ArrayList<>(Arrays.asList(
                getResources().getStringArray(R.array.window_panes)));
        ArrayAdapter<String> windowAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, windowStrings);
        windowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        windowSpinner.setAdapter(windowAdapter);

        List<String> acStrings = new ArrayList<>(Arrays.asList(
                getResources().getStringArray(R.array.air_conditioning_system)));
        ArrayAdapter<String> acAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, acStrings);
        acAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        acSpinner.setAdapter(acAdapter);
    }

    /**
     * Accepts an empty zip or one of exactly five characters; only the length is checked, so
     * "1234" gets the invalid-zip toast. The progress overlay stays up until onError hides it or
     * onComplete finishes the screen.
     */
    private void saveResidences() {
        Residences residences = buildResidences();
        if (residences.address.zip.isEmpty() || residences.address.zip.length() == 5) {
            ApiRequest request = ApiEndpoints.updateSettings(AppManager.currentProfile.id,
                    residences);
            AppManager.getRequestManager().postAsync(request, this);
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_zip_code),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Presets the form from the first saved residence, turning API codes back into spinner
     * indexes, or applies fixed defaults when there is no profile or it has no residences. A code
     * that matches no branch leaves that spinner at its current selection.
     */
    private void loadSavedParameters() {
        if (AppManager.currentProfile != null && AppManager.currentProfile.residences.size() > 0) {
            Residences residences = AppManager.currentProfile.residences.get(0);
            EnergyParameters parameters = residences.energyParameters;

            if (residences.address != null && residences.address.zip != null) {
                zipField.setText(residences.address.zip);
            }

            // Home size
            int position = parameters.homeSize / 250 - 2;
            // Sizes off the 250 grid round down: 1600 / 250 = 6, giving index 4, which is 1500.
            sizeSpinner.setSelection(position);

            // Occupants
            occupantsSpinner.setSelection(parameters.numOccupants - 1);

            // Year built
            position = (parameters.yearBuilt - 1900) / 5;
            // A year between steps rounds up to the next entry. Example: 1987 gives 87 / 5 = 17
            // with remainder 2, so index 18 (1990). Later years take the last entry.
            int remainder = (parameters.yearBuilt - 1900) % 5;
            if (remainder != 0) {
                yearSpinner.setSelection(Math.min(position + 1, yearSpinner.getCount() - 1));
            } else {
                yearSpinner.setSelection(Math.min(position, yearSpinner.getCount() - 1));
            }

            // Fuel for Space Heating
            if (parameters.spaceHeatingFuel.contains("Electric")) {
                fuelSpinner.setSelection(0);
            } else if (parameters.spaceHeatingFuel.contains("Gas")) {
                fuelSpinner.setSelection(1);
            } else if (parameters.spaceHeatingFuel.contains("FuelOil")) {
                fuelSpinner.setSelection(2);
            } else if (parameters.spaceHeatingFuel.contains("LPG")) {
                fuelSpinner.setSelection(3);
            }

            // Space Heating System
            if (parameters.spaceHeatingSystem.contains("Furnace")) {
                heatingSystemSpinner.setSelection(0);
            } else if (parameters.spaceHeatingSystem.contains("Boiler")) {
                heatingSystemSpinner.setSelection(1);
            } else if (parameters.spaceHeatingSystem.contains("HeatPump")) {
                // HeatPump and Boiler both use index 1 because each is second in its own fuel's
                // list: "Electric Heat Pump" under Electricity, "Boiler (with radiators)" under
                // gas or oil.
                heatingSystemSpinner.setSelection(1);
            } else if (parameters.spaceHeatingSystem.contains("Baseboard")) {
                heatingSystemSpinner.setSelection(2);
            }
            // Indexes follow the fuel-dependent lists of the fuel listener. Kept so that listener
            // can reapply it after replacing the heating-system adapter.
            savedSystemPosition = heatingSystemSpinner.getSelectedItemPosition();
            restoreSavedPosition = true;

            // Fuel for Water Heating
            if (parameters.waterHeatingFuel.contains("Electric")) {
                waterSpinner.setSelection(0);
            } else if (parameters.waterHeatingFuel.contains("Gas")) {
                waterSpinner.setSelection(1);
            } else if (parameters.waterHeatingFuel.contains("FuelOil")) {
                waterSpinner.setSelection(2);
            } else if (parameters.waterHeatingFuel.contains("LPG")) {
                waterSpinner.setSelection(3);
            }

            // Window Type
            if (parameters.windowType.contains("SinglePane")) {
                windowSpinner.setSelection(0);
            } else if (parameters.windowType.contains("DoublePane")) {
                windowSpinner.setSelection(1);
            } else if (parameters.windowType.contains("TriplePane")) {
                windowSpinner.setSelection(2);
            }

            // AC System
            if (parameters.acSystem.contains("Central")) {
                acSpinner.setSelection(0);
            } else if (parameters.acSystem.contains("Window")) {
                acSpinner.setSelection(1);
            } else if (parameters.acSystem.contains("None")) {
                acSpinner.setSelection(2);
            }

            // Laundry
            if (parameters.laundry) {
                laundrySwitch.setChecked(true);
            } else {
                laundrySwitch.setChecked(false);
            }
        } else {
            // Default selections
            sizeSpinner.setSelection(5);
            // With the lists from populateSpinners these defaults are 1750 for size (index 5), 3
            // occupants (index 2) and 1975 for year built (index 15).
            occupantsSpinner.setSelection(2);
            yearSpinner.setSelection(15);
            fuelSpinner.setSelection(1);
            heatingSystemSpinner.setSelection(0);
            waterSpinner.setSelection(0);
            windowSpinner.setSelection(1);
            acSpinner.setSelection(0);
            laundrySwitch.setChecked(true);
        }
    }

    /**
     * Records whether the form differs from its reference and prepares the save/discard dialog,
     * both before the inherited back handling runs.
     */
    @Override
    public void onBackPressed() {
        setHasUnsavedChanges(hasUnsavedChanges());
        pendingDialog = createExitDialog();
        super.onBackPressed();
    }

    /**
     * For request 603 the response is parsed as a Profile. The user is updated and a confirmation
     * shown only when it holds at least one user, and the screen finishes either way.
     */
    @Override
    public void onComplete(int requestCode, String response) {
        if (requestCode == 603) {
            Profile profile = AppUtils.parseJson(Profile.class, response, false);
            if (profile != null && !profile.response.users.isEmpty()) {
                AppUtils.updateUser(this, response);
                AppUtils.showMessage(this, getString(R.string.energy_settings_saved));
            }
            finish();
        }
        super.onComplete(requestCode, response);
    }

    /**
     * Hides the progress overlay on the UI thread and keeps the screen open, so the form can be
     * edited and saved again.
     */
    @Override
    public void onError(int requestCode, String response, String errorMessage) {
        runOnUiThread(() -> findViewById(R.id.progress_layout).setVisibility(View.GONE));
    }

    /**
     * Views must be bound before populateSpinners and loadSavedParameters use them. The fuel
     * listener is attached after loading, so its first call sees the loaded fuel selection and can
     * restore the heating-system index and take the baseline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_energy,
                R.menu.activity_team_edit);

        settingsLayout = findViewById(R.id.energySettingsLayout);
        zipField = findViewById(R.id.zip_text);
        sizeSpinner = findViewById(R.id.size_list);
        occupantsSpinner = findViewById(R.id.occup_list);
        yearSpinner = findViewById(R.id.year_list);
        fuelSpinner = findViewById(R.id.fuel_list);
        heatingSystemSpinner = findViewById(R.id.system_list);
        waterSpinner = findViewById(R.id.water_list);
        windowSpinner = findViewById(R.id.window_list);
        acSpinner = findViewById(R.id.ac_list);
        laundrySwitch = findViewById(R.id.laundry_switch);
        setScrollView((Scrollable) findViewById(R.id.energy_settings_scroll_view));

        populateSpinners();
        loadSavedParameters();

        settingsLayout.setOnTouchListener(touchListener);
        sizeSpinner.setOnTouchListener(touchListener);
        occupantsSpinner.setOnTouchListener(touchListener);
        yearSpinner.setOnTouchListener(touchListener);
        fuelSpinner.setOnTouchListener(touchListener);
        heatingSystemSpinner.setOnTouchListener(touchListener);
        waterSpinner.setOnTouchListener(touchListener);
        windowSpinner.setOnTouchListener(touchListener);

        fuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Spinner fuelSpinner = (Spinner) parentView;
                List<String> heatingSystemStrings = new ArrayList<>();
                // Each fuel gets its own heating-system list: three for Electricity, two for gas
                // or oil, one for propane. A label matching none of them gives an empty list.
                if (fuelSpinner.getSelectedItem().toString().equals("Electricity")) {
                    heatingSystemStrings.add("Furnace (with air vents)");
                    heatingSystemStrings.add("Electric Heat Pump");
                    heatingSystemStrings.add("Baseboard, Electrical Resistance, or Space Heater");
                } else if (fuelSpinner.getSelectedItem().toString().equals("Natural Gas")) {
                    heatingSystemStrings = new ArrayList<>();
                    heatingSystemStrings.add("Furnace (with air vents)") ;
                    heatingSystemStrings.add("Boiler (with radiators)");
                } else if (fuelSpinner.getSelectedItem().toString().equals("Fuel Oil")) {
                    heatingSystemStrings = new ArrayList<>();
                    heatingSystemStrings.add("Furnace (with air vents)") ;
                    heatingSystemStrings.add("Boiler (with radiators)");
                } else if (fuelSpinner.getSelectedItem().toString().equals("LPG or Propane")) {
                    heatingSystemStrings = new ArrayList<>();
                    heatingSystemStrings.add("Furnace (with air vents)") ;
                }

                // A new adapter resets the heating-system selection to its first item, so a fuel
                // change starts at the first system unless the saved index is being restored.
                ArrayAdapter<String> heatingAdapter = new ArrayAdapter<>(selectedItemView.getContext(),
                        android.R.layout.simple_spinner_item, heatingSystemStrings);
                heatingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                heatingSystemSpinner.setAdapter(heatingAdapter);
                if (restoreSavedPosition) {
                    heatingSystemSpinner.setSelection(savedSystemPosition);
                    restoreSavedPosition = false;
                }
                // Baseline for hasUnsavedChanges when the profile has no saved residence, taken
                // once from the form as it opens.
                if (lastResidences == null) {
                    lastResidences = buildResidences();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * The menu's one handled item saves the form; every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.challenge_team_join_edit) {
            saveResidences();
        }
        return super.onOptionsItemSelected(item);
    }
}
