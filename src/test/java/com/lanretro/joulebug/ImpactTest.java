/*
 * Robolectric tests cover impact tiles on the profile and challenge screens, the conversions
 * screen and its suggested pins, the units setting, the home energy form and buzz quantities,
 * against the server TestSupport starts before each test. Every test signs in through logIn, then
 * builds screens directly with Robolectric or reaches them through a settings row's click
 * listener, following the started intent with TestSupport.follow. Views are found by what they
 * show through a depth-first search that find repeats until a match appears, so each lookup also
 * waits for the data. Some tests stop the server or restart the app part way to check error paths
 * and what a new session reads back.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.ImpactConversionsActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pbj.carebug.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.account.AppManager;
import app.account.AppUtils;

/**
 * Impact tiles, conversions, suggested pins, units, home energy and buzz quantities against the
 * API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactTest {

    @Before
    public void setUp() {
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Signs in through the e-mail log-in screen, which opens the pin screen and its game data. */
    private void logIn(String email, String password) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens an earlier session started are no longer pending
        }
        // The log-in's answer is seen as the log-in screen starting its next screen.
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        TestSupport.follow(login, PinActivity.class);
        // Both game data and impact conversions must be loaded, since the tiles and conversions
        // screens read them.
        TestSupport.waitFor("the game data", () -> AppManager.gameData != null && AppManager.impactConversions != null);
    }

    /** The signed-in user's own profile, opened as the root screen. */
    private ProfileActivity openOwnProfile() {
        // A new activity is built on each call, so it reflects settings and buzzes changed since
        // the previous one.
        Intent intent = new Intent().putExtra("root_activity", true).putExtra("profile_key", AppManager.currentProfile);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** Opens a settings row the way a tap on it does. */
    private SettingsActivity tapSetting(String key) {
        // The preference's own click listener is called, as a tap on the row does; the screen it
        // starts stays pending on settings for follow.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference row = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment)).findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        return settings;
    }

    /** The first view under root (depth first) that passes the test, once there is one. */
    private static View find(String what, View root, Predicate<View> test) {
        // A one-element array lets the lambda keep the view it found.
        View[] found = new View[1];
        TestSupport.waitFor(what, () -> (found[0] = search(root, test)) != null);
        return found[0];
    }

    private static View search(View view, Predicate<View> test) {
        // Hidden views are skipped, and a parent is tested before its children.
        if (view.isShown() && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = search(((ViewGroup) view).getChildAt(i), test);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** The impact tile whose type label reads the given name. */
    private static View tile(Activity activity, String typeName) {
        // A tile is a direct child of the stats container whose type label equals the name
        // exactly.
        return find("the " + typeName + " tile", activity.getWindow().getDecorView(),
                v -> v.getParent() instanceof View && ((View) v.getParent()).getId() == R.id.impact_stats_container
                        && typeName.equals(text(v, R.id.impact_stat_type_label)));
    }

    /** The text view showing exactly this text. */
    private static TextView showing(Activity activity, String text) {
        return (TextView) find("\"" + text + "\"", activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void choose(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        // Running the looper first lets the spinner's items be filled in before they are counted.
        idle();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                // as a tap does: the listener hears of it on the next layout, with the row's view
                spinner.setSelection(i, false);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** Taps the suggested pin row with this name. */
    private static void tapPin(Activity activity, String name) {
        View row = showing(activity, name);
        // Climbs from the name's text view to the row container that handles the tap.
        while (row.getId() != R.id.pin_background) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String selected(Activity activity, int spinnerId) {
        // String.valueOf turns a missing selection into "null" rather than throwing.
        return String.valueOf(((Spinner) activity.findViewById(spinnerId)).getSelectedItem());
    }

    /* One test per job */

    @Test
    public void statsPageAndChallengeShowScoresImpactTilesAndInfo() {
        logIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openOwnProfile();
        View energy = tile(profile, "Energy saved");
        assertEquals("4", text(energy, R.id.impact_stat_amount));
        assertEquals("KILOWATT-HOURS", text(energy, R.id.impact_stat_unit_label));
        // 6.6 lb saved, shown in the default metric units
        View carbon = tile(profile, "CO2 avoided");
        // 6.6 lb is 2.99 kg, which the tile shows as 3.
        assertEquals("3", text(carbon, R.id.impact_stat_amount));
        assertEquals("KILOGRAMS", text(carbon, R.id.impact_stat_unit_label));
        View impact = profile.findViewById(R.id.impact_page);
        // The points shown match the score on the signed-in profile.
        assertEquals(String.valueOf(AppManager.currentProfile.score), text(impact, R.id.points));
        assertEquals("3", text(impact, R.id.buzzes));
        // The info button opens a dialog whose message is the impact explanation string.
        profile.findViewById(R.id.impact_stats_info_button).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(profile.getString(R.string.impact_modal_body), ((TextView) info.findViewById(android.R.id.message)).getText().toString());

        Intent intent = new Intent().putExtra("challengeID", "ch-energy-sprint");
        ChallengeDetailActivity challenge = Robolectric.buildActivity(ChallengeDetailActivity.class, intent).setup().get();
        ViewPager pages = challenge.findViewById(R.id.view_pager);
        // The pager has only one page until the challenge loads, so the wait is on more than one
        // page.
        TestSupport.waitFor("the challenge", () -> pages.getAdapter() != null && pages.getAdapter().getCount() > 1);
        // The second page of the challenge shows the same impact tiles.
        pages.setCurrentItem(1);
        assertNotNull(tile(challenge, "Energy saved"));
    }

    @Test
    public void tileOpensConversionsAndSharesOne() {
        logIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openOwnProfile();
        tile(profile, "Energy saved").performClick();
        ImpactConversionsActivity conversions = TestSupport.follow(profile, ImpactConversionsActivity.class);
        ViewPager pages = conversions.findViewById(R.id.view_pager);
        TestSupport.waitFor("the three pages", () -> pages.getAdapter() != null && pages.findViewWithTag(2) != null);
        // The header combines the rounded amount, its unit and the tile's type name.
        showing(conversions, "4 kilowatt-hours Energy saved");
        // 4 kWh is 40 hours of TV or 333 phone charges
        TextView value = (TextView) find("a conversion card", pages.findViewWithTag(0),
                v -> v.getId() == R.id.impact_conversion_value);
        // Either conversion may be on the first card, so both values are accepted.
        assertTrue(value.getText().toString(), value.getText().toString().matches("40|333"));
        assertNotNull(AppManager.impactConversions);
        // Friends (Ben and Cara) saved 0.3 + 1.28 kWh
        assertEquals("2 kilowatt-hours Energy saved", text(find("the friends' total", pages.findViewWithTag(1),
                v -> v.getId() == R.id.impact_conversion_total), R.id.impact_conversion_total));

        // performIdentifierAction runs the menu item's action the way a tap on it does.
        conversions.toolbar.getMenu().performIdentifierAction(R.id.share_impact_conversion, 0);
        Intent share = shadowOf(conversions).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the start is checked, since the share text goes on after the first sentence.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "I have saved 4 kilowatt-hours of Energy saved with " + conversions.getString(R.string.app_name) + "!"));
    }

    @Test
    public void ownConversionsSuggestPinsThatOpenPinDetail() {
        logIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openOwnProfile();
        tile(profile, "Energy saved").performClick();
        ImpactConversionsActivity conversions = TestSupport.follow(profile, ImpactConversionsActivity.class);
        // Energy pins Ana has not buzzed yet come first, the one worth most points first
        tapPin(conversions, "Take a shorter shower");
        // Peeked before follow so the Pin extra can be read from the intent follow then starts.
        Intent detail = shadowOf(conversions).peekNextStartedActivity();
        assertEquals("pin-short-shower", ((Pin) detail.getSerializableExtra("pinData")).id);
        TestSupport.follow(conversions, PinDetailActivity.class);
    }

    @Test
    public void unitsScreenSwitchesImpactToImperial() {
        logIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = tapSetting("prefs_impact_units");
        ImpactStatsUnitsActivity units = TestSupport.follow(settings, ImpactStatsUnitsActivity.class);
        // Tapping the imperial row unchecks the metric checkbox, as the two choices exclude each
        // other.
        units.findViewById(R.id.imperial_units_row).performClick();
        assertFalse(((CheckBox) units.findViewById(R.id.metric_units_checkbox)).isChecked());

        // A profile built after the switch reads the new units, so the same 6.6 saved shows
        // unconverted in pounds.
        ProfileActivity profile = openOwnProfile();
        View carbon = tile(profile, "CO2 avoided");
        assertEquals("6.6", text(carbon, R.id.impact_stat_amount));
        assertEquals("POUNDS", text(carbon, R.id.impact_stat_unit_label));
    }

    @Test
    public void homeEnergyFormSavesToTheProfile() {
        logIn("ana@example.com", "greenleaf1");
        AppManager.setActiveUserId("JB");
        EnergyActivity energy = TestSupport.follow(tapSetting("prefs_energy_settings"), EnergyActivity.class);
        ((EditText) energy.findViewById(R.id.zip_text)).setText("30301");
        // choose picks by the item's text, so it fails when the option is not offered.
        choose(energy, R.id.occup_list, "4");
        choose(energy, R.id.fuel_list, "Electricity");
        choose(energy, R.id.system_list, "Electric Heat Pump");
        // This menu item is the form's save action.
        shadowOf(energy).clickMenuItem(R.id.challenge_team_join_edit);
        // The screen finishes once the save succeeds, and the saved toast confirms it.
        TestSupport.waitFor("the save", energy::isFinishing);
        assertEquals(energy.getString(R.string.energy_settings_saved), ShadowToast.getTextOfLatestToast());

        // A fresh session reads the home back from the server
        TestSupport.restart();
        logIn("ana@example.com", "greenleaf1");
        AppManager.setActiveUserId("JB");
        EnergyActivity again = TestSupport.follow(tapSetting("prefs_energy_settings"), EnergyActivity.class);
        // Running the looper applies the loaded home to the form before it is read.
        idle();
        assertEquals("30301", ((EditText) again.findViewById(R.id.zip_text)).getText().toString());
        assertEquals("4", selected(again, R.id.occup_list));
        assertEquals("Electricity", selected(again, R.id.fuel_list));
        assertEquals("Electric Heat Pump", selected(again, R.id.system_list));
    }

    @Test
    public void buzzQuantityIsSentInPinUnitsAndShownInTheUsersUnits() {
        logIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openOwnProfile();
        tile(profile, "CO2 avoided").performClick();
        ImpactConversionsActivity conversions = TestSupport.follow(profile, ImpactConversionsActivity.class);
        tapPin(conversions, "Bike instead of driving");
        PinDetailActivity detail = TestSupport.follow(conversions, PinDetailActivity.class);
        // The buzz button is found by waiting, since it shows once the pin detail has loaded.
        find("the buzz button", detail.getWindow().getDecorView(), v -> v.getId() == R.id.buzz_button).performClick();
        ShareBuzzActivity share = TestSupport.follow(detail, ShareBuzzActivity.class);
        share.findViewById(R.id.buzz_quantity_edit).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) find("the picker", dialog.getWindow().getDecorView(), v -> v instanceof NumberPicker);
        // Index 7 is the eighth choice, which reads 8 km in the default metric units.
        assertEquals("8 km", picker.getDisplayedValues()[7]);
        picker.setValue(7);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The share screen's title includes the chosen quantity in the user's units.
        assertEquals("Biked 8 km instead of driving", text(share.getWindow().getDecorView(), R.id.share_buzz_pin_title));
        share.findViewById(R.id.share_the_buzz_btn).performClick();
        TestSupport.waitFor("the buzz", share::isFinishing);

        // 8 km went to the server as 4.97 miles; the feed shows them in the user's units
        ProfileActivity again = openOwnProfile();
        ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(2);
        showing(again, "Biked 8 km instead of driving");
        // Turning the metric preference off makes screens built afterwards show imperial units.
        AppManager.getPreferences().edit().putBoolean("unit_measurements_metric", false).apply();
        ProfileActivity imperial = openOwnProfile();
        ((ViewPager) imperial.findViewById(R.id.view_pager)).setCurrentItem(2);
        showing(imperial, "Biked 4.97 mi instead of driving");
    }

    /* Rules and error paths */

    @Test
    public void withoutConversionsThereIsNothingToShare() {
        logIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openOwnProfile();
        // Ana saved no water yet
        assertEquals("0", text(tile(profile, "Water saved"), R.id.impact_stat_amount));
        // A tile with a zero amount still opens the conversions screen, which shows its empty
        // message.
        tile(profile, "Water saved").performClick();
        ImpactConversionsActivity conversions = TestSupport.follow(profile, ImpactConversionsActivity.class);
        showing(conversions, conversions.getString(R.string.impact_conversion_empty));
        // The menu is rebuilt and the looper run so its visibility reflects that there is nothing
        // to share.
        conversions.invalidateOptionsMenu();
        idle();
        assertFalse(conversions.toolbar.getMenu().findItem(R.id.share_impact_conversion).isVisible());
    }

    @Test
    public void cachedConversionsLastTheirLifetime() throws Exception {
        logIn("ana@example.com", "greenleaf1");
        TestSupport.restart();
        // After the restart, setting up this screen reads the conversions back from the cache
        // file.
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        assertNotNull("read from the cache", AppManager.impactConversions);

        // A cache whose lifetime has passed is not used; the conversions screen loads them again
        File cache = AppUtils.getCacheFile("impactConversions.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // A lifetime of zero makes the cached conversions expire as soon as any time has passed
        // since they were stored.
        json.addProperty("lifetime", 0);
        Files.write(cache.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The short sleep lets the clock move past the stored time, so the zero lifetime has
        // surely passed.
        Thread.sleep(5);
        TestSupport.restart();
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        // The expired cache is not used, so the conversions are not loaded yet.
        assertNull(AppManager.impactConversions);
        ProfileActivity profile = openOwnProfile();
        tile(profile, "Energy saved").performClick();
        ImpactConversionsActivity conversions = TestSupport.follow(profile, ImpactConversionsActivity.class);
        find("a conversion card", conversions.getWindow().getDecorView(), v -> v.getId() == R.id.impact_conversion_value);
        // The conversions screen has loaded them from the server again.
        assertNotNull(AppManager.impactConversions);
    }

    @Test
    public void homeEnergyZipMustBeEmptyOrFiveDigitsAndLeavingAsksFirst() {
        logIn("ana@example.com", "greenleaf1");
        AppManager.setActiveUserId("JB");
        EnergyActivity energy = TestSupport.follow(tapSetting("prefs_energy_settings"), EnergyActivity.class);
        ((EditText) energy.findViewById(R.id.zip_text)).setText("3030");
        shadowOf(energy).clickMenuItem(R.id.challenge_team_join_edit);
        assertEquals(energy.getString(R.string.invalid_zip_code), ShadowToast.getTextOfLatestToast());
        // The progress layout stays hidden, showing no save request was sent.
        assertEquals(View.GONE, energy.findViewById(R.id.progress_layout).getVisibility());

        // Back with unsaved changes asks first, and the screen stays open while the dialog shows.
        energy.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(energy.isFinishing());
        // The negative button leaves without saving: the screen finishes and the profile still has
        // no residences.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(energy.isFinishing());
        assertTrue(AppManager.currentProfile.residences.isEmpty());
    }

    @Test
    public void homeEnergyFuelChangeAsksBeforeLeaving() {
        logIn("ana@example.com", "greenleaf1");
        AppManager.setActiveUserId("JB");
        EnergyActivity energy = TestSupport.follow(tapSetting("prefs_energy_settings"), EnergyActivity.class);
        // Changing only the fuel also counts as an unsaved change.
        choose(energy, R.id.fuel_list, "Electricity");
        energy.onBackPressed();
        assertFalse(energy.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeEnergySaveFailureKeepsTheForm() {
        logIn("ana@example.com", "greenleaf1");
        AppManager.setActiveUserId("JB");
        EnergyActivity energy = TestSupport.follow(tapSetting("prefs_energy_settings"), EnergyActivity.class);
        ((EditText) energy.findViewById(R.id.zip_text)).setText("30301");
        // With the server stopped the save fails; progress shows while the request is out.
        TestSupport.stopServer();
        shadowOf(energy).clickMenuItem(R.id.challenge_team_join_edit);
        assertEquals(View.VISIBLE, energy.findViewById(R.id.progress_layout).getVisibility());
        TestSupport.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After the error is dismissed the progress is hidden and the form stays open for another
        // try.
        assertEquals(View.GONE, energy.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(energy.isFinishing());
    }
}
