package config;

/**
 * App-wide constant values: preference keys, Facebook permissions, suggestion types and texts.
 */
public class AppConstants {

    /**
     * Whether crash reports are sent.
     */
    public static final boolean crashReportingEnabled = true;

    /**
     * Preference key holding the id of a challenge changed on another screen, so its detail
     * screen reloads it.
     */
    public static final String PREF_CHALLENGE_ID = "selected_challenge_id";

    /**
     * Facebook read permissions asked for at login and when connecting an account.
     */
    public static final String[] READ_PERMISSIONS = {"public_profile", "email", "user_friends"};

    /**
     * Facebook permission asked for before sharing a buzz.
     */
    public static final String[] PUBLISH_PERMISSIONS = {"publish_actions"};

    /**
     * Suggestions made for every screen, in order; types that need a challenge or community are
     * made where that data is loaded.
     */
    public static final String[] suggestionTypes = {
            "SuggestionGettingStarted",
            "SuggestionNeedMoreFriends",
            "SuggestionNeedsFriendsAndNotConnectedFacebook",
            "SuggestionNeedsFriendsAndNotConnectedTwtitter",
            "SuggestionProfileIncomplete",
            "SuggestionJoinIn",
            "SuggestionKeepInSync"};

    /**
     * Text found in every preference key that records when a suggestion was shown.
     */
    public static final String[] suggestionPaths = {"Suggestion"};

    public static final String unsavedChangesTitle = "Unsaved changes";
    public static final String unsavedChangesMessage = "You have unsaved changes. Save them before leaving?";
}
