/*
 * Runs the first-launch flow: a series of configured intro screens, then a choice of login
 * provider. onCreate fetches the app config, and its reply replaces screens and calls
 * showNextScreen. showNextScreen and showPreviousScreen then step a static index through screens,
 * and showScreenAt shows the matching view. Login results for Google, Okta, Microsoft and Facebook
 * arrive through onActivityResult and are sent to the server. The server replies come back through
 * onComplete or onError. A successful login saves the session and moves on to the pin screen, or
 * to profile creation when the profile needs an update.
 */
package com.lanretro.joulebug.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.OnboardingAudienceView;
import com.lanretro.joulebug.ui.OnboardingCreateOrganization;
import com.lanretro.joulebug.ui.OnboardingExplainerView;
import com.lanretro.joulebug.ui.OnboardingSelectCountryView;
import com.lanretro.joulebug.ui.OnboardingSelectLoginProvider;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analytics.DialogHelper;
import app.analytics.LocationHelper;

import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;
import app.account.AccountDialogs;

import auth.AuthProvider;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

public class OnboardingActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * This index is static, so it outlives the instance. onCreate resets it to -1, which
     * showNextScreen then raises to 0 for the first screen.
     */
    private static int currentScreenIndex = -1;
    /**
     * Set once a Facebook-path login response has been handled in onComplete.
     */
    public boolean facebookLoginDone;
    public GoogleApiClient googleApiClient;
    public FacebookConnector facebookConnector;
    /**
     * Empty until the app config answers. It is then replaced by that response's onboarding list.
     */
    private ArrayList<OnboardingScreen> screens = new ArrayList<>();
    private OnboardingAudienceView audienceView;
    private OnboardingExplainerView explainerView;

    private OnboardingSelectCountryView countryView;
    public OnboardingSelectLoginProvider loginProviderView;
    public OnboardingCreateOrganization createOrganizationView;

    /**
     * Requires AppManager.currentProfile to be set. A profile that needs an update opens
     * ProfileCreateActivity and keeps this activity. Otherwise goToPin replaces it.
     */
    private void routeAfterLogin() {
        if (AppManager.currentProfile.requiresProfileUpdate) {
            startActivity(new Intent(this, ProfileCreateActivity.class));
        } else {
            goToPin();
        }
    }

    private void showScreenAt(int index) {
        OnboardingScreen screen = screens.get(index);
        ViewGroup groupView = null;
        // Only these three types show a view. Any other type leaves groupView null, so no view is
        // shown and no back button is set up.
        switch (screen.screenType) {
            case screen_country:
                groupView = countryView;
                countryView.showCountries();
                break;
            case screen_audience:
                groupView = audienceView;
                audienceView.showAudience();
                break;
            case screen_privacy_policy:
                groupView = explainerView;
                explainerView.showExplainer();
                break;
        }

        if (groupView != null) {
            ImageView backButton = groupView.findViewById(R.id.onboarding_back_button);
            // The back button is hidden on the first screen, where showPreviousScreen would return
            // false.
            if (index == 0) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(this::onBackClicked);
            }
        }
    }

    private void onBackClicked(View view) {
        showPreviousScreen();
    }

    private void showFacebookLoginProgress() {
        DialogHelper.showLoadingMessage(R.string.logging_in_to_facebook, this);
    }

    private void showAuthorizationError(AuthorizationException exception) {
        Toast.makeText(this, exception.errorDescription, Toast.LENGTH_LONG).show();
    }

    private void onFacebookLoginSuccess(String resp) {
        // The parsed authentication is passed straight to saveAuthentication. The confirm dialog
        // appears only while the connector reports an open session.
        Authentication authentication = AppUtils.parseJson(Authentication.class, resp, true);
        AccountDialogs.saveAuthentication(this, authentication, null);

        if (facebookConnector != null
                && facebookConnector.isOpened()) {
            DialogHelper.showConfirmDialog(this, getString(R.string.facebook_account_added_title),
                    getString(R.string.facebook_account_added), "", null, null);
        }
    }

    private void saveAndContinue(String ssoAuth) {
        // The session is saved before the pin screen starts, and this activity is finished.
        AppUtils.saveSession(this, ssoAuth);
        goToPin();
    }

    private void loadOnboardingScreens() {
        // The config is fetched only while no screens are loaded, and its reply in onComplete
        // calls showNextScreen. Once screens are loaded, the next screen is shown at once.
        if (screens.isEmpty()) {
            ApiRequest request = ApiEndpoints.getAppConfig();
            AppManager.getRequestManager().getAsync(request, this);
        } else {
            showNextScreen();
        }
    }

    private void goToPin() {
        Intent intent = new Intent(this, PinActivity.class);
        startActivity(intent);
        finish();
    }

    public int indexOfScreen(OnboardingScreen.ScreenType type) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).screenType == type) {
                return i;
            }
        }
        // A type that is not found yields 0, so showNextScreen then shows the first screen.
        return 0;
    }

    public OnboardingScreen findScreen(OnboardingScreen.ScreenType type) {
        for (OnboardingScreen screen : screens) {
            if (screen.screenType == type) {
                return screen;
            }
        }
        return null;
    }

    public void showNextScreen() {
        // With 3 screens the index moves -1, 0, 1, 2, and at 2, which equals size - 1, the end
        // branch runs. With no screens, -1 equals size - 1, so the end branch runs at once and
        // shows the login providers because size is 0.
        if (currentScreenIndex >= screens.size() - 1) {

            // When organization selection is on and no organization is chosen, the flow returns to
            // the country screen if no country is set, or to the audience screen if one is. In
            // every other case the login providers appear.
            if (AppUtils.isOrganizationSelectionEnabled() && screens.size() > 0) {
                if (OrganizationDataProvider.getCurrentOrganizationData() == null) {
                    if (OrganizationDataProvider.getCurrentCountryData() == null) {
                        currentScreenIndex = indexOfScreen(OnboardingScreen.ScreenType.screen_country);
                    } else {
                        currentScreenIndex = indexOfScreen(OnboardingScreen.ScreenType.screen_audience);
                    }
                    showScreenAt(currentScreenIndex);
                } else {
                    loginProviderView.showLoginProviders();
                }
            } else {
                loginProviderView.showLoginProviders();
            }

        } else {
            showScreenAt(++currentScreenIndex);
        }
    }

    public boolean showPreviousScreen() {
        // Returns false at index 0 or -1, which lets onBackPressed fall back to the default back
        // handling.
        if (currentScreenIndex > 0) {
            showScreenAt(--currentScreenIndex);
            return true;
        } else {
            return false;
        }
    }

    public void requestLocation() {
        LocationHelper.initLocationClient();
    }

    void setupViews() {
        // These are the views this activity switches between. The action bar is hidden during
        // onboarding.
        switchableViewIds = new int[]{R.id.no_network, R.id.progress_layout, R.id.tab_layout, R.id.onboarding_select_login_provider,
                R.id.onboarding_select_organization, R.id.onboarding_explainer_screen, R.id.onboarding_select_country,
                R.id.onboarding_create_organization};

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook connector first, before the request code is examined.
        if (facebookConnector != null) {
            facebookConnector.onActivityResult(requestCode, resultCode, data);
        }

        // The Microsoft redirect is handed to the MSAL client. The switch below has no branch for
        // this code.
        if (requestCode == 1001) {
            DialogHelper.showLoadingMessage(R.string.logging_in_to_microsoft, this);
            AppManager.getMsalClient().handleInteractiveRequestRedirect(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 14:
                // Result code 7717 keeps onboarding open. Any other result for request 14 finishes
                // it.
                if (resultCode == 7717) {
                    break;
                }

                finish();
                break;
            case 697:
                GoogleSignInResult res = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(res, this);
                break;
            case 901:
                // Any returned data sets the update_categories preference. No data leaves the
                // preference unchanged.
                if (data != null) {
                    AppManager.getPreferences().edit().putBoolean("update_categories", true).apply();
                }
                break;
            case 700:
                AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
                AuthorizationException authExcept = AuthorizationException.fromIntent(data);

                // An Okta authorization code is sent to the server to log in, and the reply comes
                // back through onComplete. An error with a description is recorded and shown as a
                // toast. A result with neither does nothing.
                if (authResponse != null && authResponse.authorizationCode != null) {
                    DialogHelper.showLoadingMessage(R.string.logging_in, this);
                    AppManager.getRequestManager().postAsync(ApiEndpoints.loginWithSocialProvider(AuthProvider.okta, authResponse.authorizationCode, null, null), this);
                } else if (authExcept != null && authExcept.errorDescription != null) {
                    AppManager.recordException(new Throwable(authExcept.error + ": " + authExcept.errorDescription));
                    runOnUiThread(() -> showAuthorizationError(authExcept));
                }
                break;
            case 1000:
                // The connector above already sent the login for the chosen account. Without a
                // chosen account, the loading state is reset and the onboarding screens load
                // again. Otherwise the Facebook progress message is shown.
                if (facebookConnector != null
                        && (data == null || data.getStringExtra("chosenLoginID") == null)) {
                    DialogHelper.resetLoadingState(this);
                    loadOnboardingScreens();
                } else {
                    runOnUiThread(this::showFacebookLoginProgress);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        DialogHelper.resetLoadingState(this);

        if (!showPreviousScreen()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onComplete(int requestId, final String response) {
        // Handles request replies by id. super.onComplete runs after whichever branch is taken.
        switch (requestId) {
            case 151:
                // The session is saved and the loading state cleared before routing on the current
                // profile.
                AppUtils.saveSession(this, response);
                DialogHelper.resetLoadingState(this);

                routeAfterLogin();
                break;
            case 1927:
                // The parsed config must contain at least one application. The first application's
                // onboarding list becomes screens, and showNextScreen is posted to the UI thread.
                AppManager.onboardingScreen = AppUtils.parseJson(OnboardingScreen.class, response, true).response.applications.get(0);
                screens = AppManager.onboardingScreen.onboarding;
                runOnUiThread(this::showNextScreen);
                break;
            case 699:
            case 2000:
            case 18777:
                DialogHelper.resetLoadingState(this);
                // Three request ids share the Facebook path. The connector gets the raw response,
                // the success handling is posted to the UI thread, and facebookLoginDone is set.
                if (facebookConnector != null) {
                    facebookConnector.postLoginWithFacebook(response);
                }

                runOnUiThread(() -> onFacebookLoginSuccess(response));
                facebookLoginDone = true;

                break;
            case 1699:
                JsonParser jsonParser = new JsonParser();
                JsonObject authInfo = jsonParser.parse(response).getAsJsonObject();

                // The access_token field must be present. If it is missing, getAsJsonPrimitive
                // returns null and the call chain throws.
                String authToken = authInfo.getAsJsonPrimitive("access_token").getAsString();
                // The access token is kept in AppManager.accessToken and in preferences before it
                // is sent to the server.
                AppManager.accessToken = authToken;
                AppManager.getPreferences().edit().putString("microsoft_token", AppManager.accessToken).apply();

                AppManager.getRequestManager().postAsync(ApiEndpoints.loginWithSocialProvider(AuthProvider.microsoft,
                        authToken, null, null), this);

                // The loading message is shown after the login request is queued, and the reply
                // arrives through onComplete.
                DialogHelper.showLoadingMessage(R.string.logging_in, this);
                break;
            case 12498:
                DialogHelper.resetLoadingState(this);
                // Saving the session and moving to the pin screen both run on the UI thread.
                runOnUiThread(() -> saveAndContinue(response));
                break;
            case 2010:
                // This reply leads to a fetch of the current user.
                AppManager.getRequestManager().getAsync(ApiEndpoints.getUser(null), this);
                break;
        }

        super.onComplete(requestId, response);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, getString(R.string.google_sign_in_error), Toast.LENGTH_LONG).show();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, false, R.layout.activity_view_pager, 0, this.getString(R.string.onboarding_activity), "true");
        // The index is reset on each create, since the static field may still hold a value from an
        // earlier instance.
        currentScreenIndex = -1;

        // The Google sign-in client the Google button starts its sign-in with.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        audienceView = findViewById(R.id.onboarding_select_organization);
        explainerView = findViewById(R.id.onboarding_explainer_screen);
        countryView = findViewById(R.id.onboarding_select_country);
        loginProviderView = findViewById(R.id.onboarding_select_login_provider);
        createOrganizationView = findViewById(R.id.onboarding_create_organization);

        // Location is started only when permission is already granted. No permission request is
        // made here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }

        // The query string is set up before loadOnboardingScreens builds the first request.
        ApiEndpoints.initQueryString();
        setupViews();
        loadOnboardingScreens();
    }

    @Override
    public void onError(int requestId, String response, String errorMessage) {
        // The loading state is reset for every failed request, before the id is checked.
        DialogHelper.resetLoadingState(this);
        switch (requestId) {
            case 12498:
                Toast.makeText(getApplicationContext(), getString(R.string.problem_updating), Toast.LENGTH_LONG).show();
                break;
            case 3:
            case 18777:
                if (facebookConnector != null) {
                    facebookConnector.handleResponseError(errorMessage, requestId, response);
                }

                break;
            case 699:
                DialogHelper.resetLoadingState(this);
                break;
            case 1699:
                // A failed Microsoft login logs and records the error and shows a toast. It then
                // clears the MSAL account cache preferences and the stored ids and tokens, and
                // disposes the auth state.
                AppManager.logWithLevel(Log.ERROR, "MSALAuthenticationActivity", response);
                AppManager.recordException(new Exception(errorMessage));
                Toast.makeText(getApplicationContext(), "Something went wrong logging in with Microsoft, please try again.", Toast.LENGTH_LONG).show();

                SharedPreferences sharedPreferences = getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();

                AppManager.idToken = null;
                AppManager.accountId = null;
                AppManager.getPreferences().edit().putString("microsoft_id_token", "").apply();
                AppManager.getPreferences().edit().putString("microsoft_access_token", "").apply();
                AppManager.disposeAuth();

                break;
            case 999:
                DialogHelper.resetLoadingState(this);
                // Only this id shows the generic load-failure toast. Ids with no case only get the
                // loading reset above.
                Toast.makeText(getApplicationContext(), "Data can't be loaded, please try again.", Toast.LENGTH_LONG).show();
                AppManager.logWithTag("Error", response);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The search item opens PinSearchActivity, and super still receives the item afterwards.
        if (menuItem.getItemId() == R.id.search_actionbar_item) {
            Intent searchIntent = new Intent(this, PinSearchActivity.class);
            startActivity(searchIntent);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Permission results for request 1144 are forwarded to the explainer view. Other codes
            // are ignored.
            case 1144:
                explainerView.onPermissionsResult(grantResults);
        }
    }
}
