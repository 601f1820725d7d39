package auth;

/**
 * The ways a user can sign in; the names are the ones the API and the app config use.
 */
public enum AuthProvider {
    email,
    facebook,
    twitter,
    google,
    microsoft,
    okta,
    anon,
    slack
}
