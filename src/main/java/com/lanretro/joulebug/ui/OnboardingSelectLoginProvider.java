/*
 * Builds the onboarding login screen or, when only one provider applies, skips the screen and
 * starts that login at once. showLoginProviders sets the activity from the context and asks
 * getAuthProvidersOrShowLogin for the providers. If that call returns null, a login has already
 * started and nothing more is shown. Otherwise it sets the titles, shows the create-organization
 * button when that is allowed, and makes one button visible per supported provider through
 * addAuthButtons. Each button starts its own flow, and Okta is reached only on the direct path,
 * through an OAuth authorization request built from the config's credentials.
 */
package com.lanretro.joulebug.ui;

import auth.AuthProvider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.TwitterConnector;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.microsoft.identity.client.PublicClientApplication;

import config.AppConstants;

import app.analytics.DialogHelper;

import api.ApiEndpoints;
import api.ApiRequest;

import java.util.ArrayList;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import app.account.AppManager;
import app.account.AppUtils;

public class OnboardingSelectLoginProvider extends LinearLayout {
    private OnboardingActivity activity;
    private Button facebookButton;

    public OnboardingSelectLoginProvider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the providers to list, or null once it has started a login itself. With no
     * organization or no auth types, the list is email followed by each config credential type not
     * already present. Otherwise it is the organization's own list, the same object and not a
     * copy. For example, authTypes [okta] has size 1, under the limit of 2, so startOAuthLogin
     * runs and null is returned; [google] reaches default and is listed.
     */
    private ArrayList<AuthProvider> getAuthProvidersOrShowLogin() {
        ArrayList<AuthProvider> providers = new ArrayList<>();
        Community organization = OrganizationDataProvider.getCurrentOrganizationData();
        // One provider goes straight to login where a case below has one. anon raises the limit
        // by one, so [anon, email] (size 2, limit 3) also skips the list. The direct path is
        // skipped when organization creation is allowed.
        int threshhold = 2;
        if (organization == null || organization.authTypes == null || organization.authTypes.isEmpty()) {
            String authProviders = "email";
            // Splitting the single name gives just [email]; valueOf needs the exact enum constant
            // name.
            String[] providersArr = authProviders.split(",");
            for (String s : providersArr) {
                providers.add(AuthProvider.valueOf(s));
            }
            // Duplicates are skipped. For example, config credentials okta and email give [email,
            // okta], size 2, which is not under 2, so the list is shown.
            for (OnboardingScreen.AuthCredentials authCredentials : AppManager.onboardingScreen.authCredentials) {
                if (!providers.contains(authCredentials.authType)) {
                    providers.add(authCredentials.authType);
                }
            }
        }
        else {
            providers = organization.authTypes;
            if (providers.contains(AuthProvider.anon)) {
                threshhold++;
            }
        }

        // providers is never empty here: the first branch always holds email, and the second
        // branch is taken only for a non-empty list, so get(0) has an element.
        if (providers.size() < threshhold && !AppUtils.canCreateOrganization()) {
            switch (providers.get(0)) {
                // anon as the only or first entry still opens email login.
                case anon:
                    startEmailLogin();
                    break;
                case okta:
                    startOAuthLogin(AuthProvider.okta);
                    break;
                case email:
                    startEmailLogin();
                    break;
                case microsoft:
                    AppManager.getMsalClient().acquireToken(activity, MICROSOFT_SCOPES, AppManager.createAuthCallback(activity));
                    break;
                default:
                    // A provider with no direct login here is offered on the screen instead.
                    return providers;
            }
            // Null tells showLoginProviders that a login was started and that the screen must not
            // be shown.
            return null;
        }
        return providers;
    }

    private void onEmailClicked(View view) {
        startEmailLogin();
    }

    /**
     * When already connected, a tap logs out, shows a loading message and posts a facebook
     * disconnect request. Otherwise it sets up the connector's login button and clicks it from
     * code.
     */
    private void onFacebookClicked(View view) {
        if (activity.facebookConnector.isOpened()) {
            activity.facebookConnector.logout();
            DialogHelper.showLoadingMessage(R.string.logging_out_of_facebook, activity);
            ApiRequest disconnectRequest = ApiEndpoints.disconnectSocial(6, "facebook");
            AppManager.getRequestManager().postAsync(disconnectRequest, activity);
        }
        else {
            activity.facebookConnector.setupFacebookLoginButton(0, AppConstants.READ_PERMISSIONS, null).performClick();
        }
    }

    private void onTwitterClicked(View view) {
        TwitterConnector twitterConnector = new TwitterConnector(activity);
        twitterConnector.restoreLegacySession();
    }

    /**
     * The scope requested for every Microsoft sign-in here, from both the button and the direct
     * path.
     */
    public final static String[] MICROSOFT_SCOPES = {"https://graph.microsoft.com/User.Read"};
    private void onMicrosoftClicked(View view) {
        PublicClientApplication msalClient = AppManager.getMsalClient();
        msalClient.acquireToken(activity, MICROSOFT_SCOPES, AppManager.createAuthCallback(this.activity));
    }

    private void onGoogleClicked(View view) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(activity.googleApiClient);
        // The sign-in result comes back to the activity with request code 697.
        activity.startActivityForResult(signInIntent, 697);
    }

    private void onCreateOrganizationClicked(View view) {
        activity.createOrganizationView.showCreateOrganization();
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void showCredentialsNotFound() {
        Toast.makeText(activity,
                AppManager.getLocalizedString(R.string.authCredentials_notFound,
                        activity),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Each supported provider makes its button visible and wires it. Any provider without a case,
     * such as anon or okta, gets no button. Returns the buttons in the order the providers appear.
     */
    public ArrayList<Object> addAuthButtons(ArrayList<AuthProvider> providers) {
        ArrayList<Object> buttons = new ArrayList<>();
        for (AuthProvider provider : providers) {
            switch (provider) {
                case email:
                {
                    Button emailButton = findViewById(R.id.email_auth_login);
                    emailButton.setVisibility(VISIBLE);
                    emailButton.setOnClickListener(view -> onEmailClicked(view));
                    buttons.add(emailButton);
                }
                break;
                case microsoft:
                {
                    Button msButton = findViewById(R.id.microsoft_auth_login);
                    msButton.setVisibility(VISIBLE);
                    // The cache is cleared when the button is set up, not when it is tapped.
                    SharedPreferences prefs = activity.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        // Clears the cached MSAL account credentials
                        prefs.edit().clear().apply();
                    }
                    msButton.setOnClickListener(view -> onMicrosoftClicked(view));
                    buttons.add(msButton);
                }
                break;
                case facebook:
                {
                    // Created on first need and stored on the activity, so onFacebookClicked uses
                    // the same connector.
                    if (activity.facebookConnector == null)
                        activity.facebookConnector = new FacebookConnector(activity);
                    facebookButton = findViewById(R.id.facebook_auth_login);
                    facebookButton.setVisibility(VISIBLE);
                    // On success with an unexpired token, the user is marked logged in. The app
                    // moves to the PIN screen and closes onboarding only if the activity's
                    // facebookLoginDone flag is already set. Cancel and error do nothing.
                    activity.facebookConnector.addCallback(new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (loginResult.getAccessToken() != null && !loginResult.getAccessToken().isExpired()) {
                                AppUtils.setLoggedIn(true);
                                if (activity.facebookLoginDone) {
                                    activity.startActivity(new Intent(activity, PinActivity.class));
                                    activity.finish();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException e) {

                        }
                    });
                    facebookButton.setOnClickListener((View view) -> {
                        onFacebookClicked(view);
                    });
                    buttons.add(facebookButton);
                }
                break;
                case twitter:
                {
                    Button twitterButton = findViewById(R.id.twitter_auth_login);
                    twitterButton.setVisibility(VISIBLE);
                    twitterButton.setOnClickListener(view -> onTwitterClicked(view));
                    buttons.add(twitterButton);
                }
                break;
                case google:
                {
                    Button googleButton = findViewById(R.id.google_auth_login);
                    googleButton.setVisibility(VISIBLE);
                    googleButton.setOnClickListener(view -> onGoogleClicked(view));
                    buttons.add(googleButton);
                }
                break;
            }
        }
        return buttons;
    }

    /**
     * Uses request code 14, the same code the create-organization step uses when it opens this
     * login screen.
     */
    public void startEmailLogin() {
        Intent loginIntent = new Intent(activity, EmailLoginActivity.class);
        loginIntent.putExtra("shouldHideSkip", false);
        loginIntent.putExtra("sign_up_mode", 1);
        loginIntent.putExtra("show_anon_login", false);

        activity.startActivityForResult(loginIntent, 14);
    }

    public void showCreateOrganizationButton() {
        LinearLayout createOrganization = findViewById(R.id.create_organization_container);
        createOrganization.setVisibility(VISIBLE);

        Button createButton = findViewById(R.id.create_organization_button);
        // Opens the create-organization step in the same activity.
        createButton.setOnClickListener(view -> onCreateOrganizationClicked(view));
    }

    public void setTitles() {
        TextView title = findViewById(R.id.log_in_title);
        title.setText(activity.getString(R.string.log_in));

        TextView subtitle = findViewById(R.id.log_in_subtitle);
        subtitle.setText(activity.getString(R.string.if_youve_been_invited));
    }

    /**
     * activity must be set first, because getAuthProvidersOrShowLogin and every handler use it.
     */
    public void showLoginProviders() {
        activity = (OnboardingActivity) getContext();
        ArrayList<AuthProvider> showProviders = getAuthProvidersOrShowLogin();
        if (showProviders == null) {
            return;
        }

        activity.showView(R.id.onboarding_select_login_provider);
        setTitles();

        // The same check that blocks the direct-login path, so whenever this button shows, the
        // list is shown as well.
        if (AppUtils.canCreateOrganization()) {
            showCreateOrganizationButton();
        }

        addAuthButtons(showProviders);

        ImageView backButton = findViewById(R.id.onboarding_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(view -> {
                onBackClicked(view);
            });
        }
    }

    /**
     * Uses the first config credential whose type matches provider. The authorize and token
     * endpoints are its domain followed by /v1/authorize and /v1/token, so a domain D gives
     * D/v1/authorize. The request asks for an authorization code with the openid, profile, email
     * and offline_access scopes and returns to the activity with request code 700.
     */
    public void startOAuthLogin(AuthProvider provider) {
        OnboardingScreen.AuthCredentials selectedCredentials = null;
        for (OnboardingScreen.AuthCredentials cred : AppManager.onboardingScreen.authCredentials) {
            if (cred.authType == provider) {
                selectedCredentials = cred;
                break;
            }
        }

        if (selectedCredentials != null) {
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    Uri.parse(selectedCredentials.domain + "/v1/authorize"),
                    Uri.parse(selectedCredentials.domain + "/v1/token")
            );

            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    selectedCredentials.clientId,
                    "code",
                    Uri.parse(selectedCredentials.redirectURI)
            );

            AuthorizationRequest authRequest = builder.setScope("openid profile email offline_access").setCodeVerifier(null).build();
            AuthorizationService authService = new AuthorizationService(activity);
            Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
            activity.startActivityForResult(authIntent, 700);
        }
        else {
            // Without matching credentials no request is made and only a long toast is shown,
            // posted to the UI thread.
            activity.runOnUiThread(() -> showCredentialsNotFound());
        }
    }
}
