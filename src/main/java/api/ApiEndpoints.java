/*
 * Builds one ApiRequest for each server endpoint through static factory methods. Most builders
 * join a relative path, the current AppManager.accessToken and the shared queryString of device
 * and locale details into a URL, then sometimes attach form params, a JSON body or a file.
 * initQueryString fills the static queryString, and every builder that uses it reads the field
 * when it is called, so initQueryString has to run first. Builders also read
 * AppManager.currentProfile, AppManager.idToken and the last known location at call time, so a
 * request reflects the app state at the moment it is built.
 */
package api;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.CreateChallengeRequest;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.NotificationSettings;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.Residences;
import com.lanretro.joulebug.data.UserMicro;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.AnalyticsEvent;
import app.analytics.LocationHelper;
import auth.AuthProvider;
import social.SocialConnector;
import app.util.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods to generate ApiRequest objects for all API endpoints.
 */
public class ApiEndpoints
{
    /**
     * Suffix of URL-encoded device, app and locale parameters, written only by initQueryString and
     * read by most builders. It has no leading "&" or "?", so every caller supplies its own
     * separator before it.
     */
    private static String queryString;

    /**
     * Wraps the tags under one key, for example {"messageTags":[{...},{...}]}, with each element
     * parsed from the tag's toString, which must therefore be JSON object text. The list must be
     * non-null because the for-each loop dereferences it. An empty list gives {"messageTags":[]}.
     * The array is attached only after the loop, so a JSONException on any tag is recorded and
     * leaves the returned object as {}.
     */
    private static JSONObject buildMessageTagsJson(ArrayList<MessageTag> messageTags)
    {
        JSONObject messageTagsJSON = new JSONObject();
        try
        {
            JSONArray messageTagsJSONArray = new JSONArray();
            for(MessageTag messageTag : messageTags)
            {
                messageTagsJSONArray.put(new JSONObject(messageTag.toString()));
            }
            messageTagsJSON.put("messageTags", messageTagsJSONArray);
        }
        catch(JSONException e)
        {
            AppManager.recordException(e);
        }
        return messageTagsJSON;
    }

    /**
     * Builds the shared query suffix from AppUtils values and the default time zone, URL-encoding
     * each value. Calling it again replaces the whole string, so later requests pick up changed
     * locale or time zone values.
     */
    public static void initQueryString()
    {
        String platform = "android="+ urlEncode(AppUtils.getOsVersion());
        final String version = "version="+ urlEncode(AppUtils.getAppVersion());
        final String deviceID = "deviceId="+ urlEncode(AppUtils.getDeviceId());
        final String device = "device="+ urlEncode(AppUtils.getDeviceName());

        String countryCode = AppUtils.getCountryCode();
        // The country piece carries its own trailing "&", so a null country code drops out without
        // leaving a doubled separator. The language piece below follows the same rule.
        String countryCodeString = ( countryCode != null ) ? ( "country=" + urlEncode(countryCode)+"&" ) : "";

		String langCode = AppUtils.getLanguageCode();
		String langCodeString = ( langCode != null ) ? ( "language=" + urlEncode(langCode)+"&" ) : "";

        // Time zone IDs such as "America/New_York" contain "/", which urlEncode turns into "%2F".
        String timezone = TimeZone.getDefault().getID();
        final String timezoneString = ("timezone=" + urlEncode(timezone));

        // With language "en" and country "US", the result reads
        // "language=en&country=US&android=...&version=...&deviceId=...&device=...&timezone=...".
        // It has no leading or trailing "&".
        queryString = concatenate(langCodeString, countryCodeString, platform, "&", version, "&", deviceID, "&", device, "&", timezoneString);
    }

    /**
     * Appends the arguments in order with no separator. A null argument is appended as the text
     * "null", as StringBuilder.append does.
     */
    private static String concatenate(String... args)
    {
        StringBuilder builder = new StringBuilder();

        for(String s : args)
        {
            builder.append(s);
        }

        return builder.toString();
    }

    /**
     * Applies form encoding in UTF-8, so a space becomes "+" and "/" becomes "%2F". Only
     * UnsupportedEncodingException is caught: it is recorded and the value becomes "". The input
     * must be non-null.
     */
    private static String urlEncode(String s)
    {
        try
        {
            s = URLEncoder.encode(s, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            AppManager.recordException(e);
            s = "";
        }
        return s;
    }

    /**
     * Returns "" or a fragment that starts with "&". Example: latitude 35.5, longitude -78.6 and
     * accuracy 12.0 give "&latlong=35.5,-78.6&latlongacc=12.0". With no last location all three
     * values stay at zero, and the method returns "".
     */
    private static String buildLocationParams()
    {
        double latitude = 0.0;
        double longitude = 0.0;
        float accuracy = 0.0f;

        Location location = LocationHelper.getLastLocation();
        if(location != null)
        {
            accuracy = location.getAccuracy();
            latitude  = location.getLatitude();
            longitude = location.getLongitude();
        }

        String params = "";

        // A coordinate that is exactly 0.0 on either axis counts as no location, so a fix on the
        // equator or the prime meridian sends no coordinates.
        if(latitude != 0.0 && longitude != 0.0)
        {
            params += "&latlong=" + latitude + "," + longitude;
        }

        // The params check ties accuracy to the coordinates: a non-zero accuracy without "latlong"
        // is never sent on its own.
        if(accuracy != 0.0 && !params.isEmpty())
        {
            params += "&latlongacc=" + accuracy;
        }

        return params;
    }

    /**
     * Shared builder behind loginOrSignUp and loginWithSocialProvider. Credentials, tokens and
     * optional ids go into form params, while the URL carries only the path and queryString. A
     * null or empty argument is simply left out of the params.
     */
    public static ApiRequest buildLoginRequest(String user, String pass, String desiredUserId, String organizationPassphrase, AuthProvider authProvider, String socialToken, String microsoftAccessToken)
    {
        boolean testEnvironment = AppManager.isTestEnvironment();

        // The client pair is chosen by AppManager.isTestEnvironment, and the same pair is passed
        // to setIdentifiers below.
        String thisClientId = ( testEnvironment ? "YOUR_TEST_CLIENT_ID" : "YOUR_CLIENT_ID" );
        String thisClientSecret = ( testEnvironment ? "YOUR_TEST_CLIENT_SECRET" : "YOUR_CLIENT_SECRET" );

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("client_id", thisClientId);
        params.put("client_secret", thisClientSecret);

        Community currentCommunity = OrganizationDataProvider.getCurrentCommunityData();
        if(currentCommunity != null && StringUtils.isNotEmpty(currentCommunity.getId()))
        {
            params.put("communityId", currentCommunity.getId());
        }

        // An access token that is already held is sent along, so the login runs in the context of
        // the current session.
        if(StringUtils.hasText(AppManager.accessToken))
        {
            params.put("access_token", AppManager.accessToken);
        }
        if(StringUtils.hasText(user))
        {
            params.put("username", user);
        }

        if(StringUtils.hasText(pass))
        {
            params.put("password", pass);
        }

        String path = "login?";

        // A null provider keeps the "login?" path and adds no token field. An enum value that no
        // case matches also falls through to the default and does the same.
        if(authProvider != null)
        {
            switch(authProvider)
            {
                case slack:
                    path = "login/slack?";
                    params.put("slackToken", socialToken);
                    break;
                case facebook:
                    path = "login/facebook?";
                    params.put("facebookToken", socialToken);
                    break;
                // This branch sends two tokens, the ID token from socialToken and the separate
                // microsoftAccessToken argument.
                case microsoft:
                    path = "login/microsoft?";
                    params.put("microsoftIdToken", socialToken);
                    params.put("microsoftAccessToken", microsoftAccessToken);
                    break;
                case okta:
                    path = "login/okta?";
                    params.put("authorizationCode", socialToken);
                    break;
                case google:
                    path = "login/google?";
                    params.put("googleIdToken", socialToken);
                    break;
                default:
                    break;
            }
        }

        if(StringUtils.hasText(desiredUserId))
        {
            params.put("desiredUserId", desiredUserId);
        }

        if(StringUtils.hasText(organizationPassphrase))
        {
            params.put("organizationPassphrase", organizationPassphrase);
        }

        // Provider logins use request id 18777 and all other logins use 2000. Example:
        // loginOrSignUp passes a null provider, so it gets 2000 and the path "login?".
        return new ApiRequest(authProvider != null ? 18777 : 2000).setIdentifiers(thisClientId, thisClientSecret).setUrl(path, queryString).setParams(params, null);
    }

    /**
     * The token appears both as an identifier and in the URL. The URL reads
     * "logout?access_token=TOKEN&" followed by queryString.
     */
    public static ApiRequest logout()
    {
        return new ApiRequest(645).setIdentifiers(AppManager.accessToken).setUrl("logout?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * Delegates with a null provider and null tokens, so only the username, password, passphrase
     * and desired id can differ from a bare login.
     */
    public static ApiRequest loginOrSignUp(String emailOrUserId, String password, String organizationPassphrase, String desiredUserId)
    {
        return buildLoginRequest(emailOrUserId, password, desiredUserId, organizationPassphrase, null, null, null);
    }

    /**
     * Unlike buildLoginRequest, this always uses the non-test client pair, whatever
     * AppManager.isTestEnvironment returns. Email and password are always put, and each other
     * field is added only when present.
     */
    public static ApiRequest signUpPerClientId(String email, String password, String accessToken, String organizationPassphrase)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("email", email);
        params.put("password", password);

        Log.e("client_id", "YOUR_CLIENT_ID");

        if(StringUtils.hasText(accessToken))
        {
            params.put("access_token", accessToken);
        }

        if(StringUtils.isNotEmpty(organizationPassphrase))
        {
            params.put("organizationPassphrase", organizationPassphrase);
        }

        // Organization id and token come from the current organization data, while communityId
        // below comes from the separate current community data.
        Community currentCommunity = OrganizationDataProvider.getCurrentOrganizationData();
        if(currentCommunity != null)
        {
            if(StringUtils.isNotEmpty(currentCommunity.getOrgId()))
            {
                params.put("organizationId", currentCommunity.getOrgId());
            }

            if(StringUtils.isNotEmpty(currentCommunity.getOrgToken()))
            {
                params.put("organizationToken", currentCommunity.getOrgToken());
            }
        }

        // The variable is reused for the community lookup because the organization fields have
        // already been copied into params.
        currentCommunity = OrganizationDataProvider.getCurrentCommunityData();
        if(currentCommunity != null && StringUtils.isNotEmpty(currentCommunity.getId()))
        {
            params.put("communityId", currentCommunity.getId());
        }

        return new ApiRequest(92948).setIdentifiers(email, password, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").setUrl("signup?", queryString).setParams(params, null);
    }

    /**
     * themeIds is joined with commas, so ["a","b"] is sent as "a,b" and an empty list as "". The
     * organization name is passed both as a param and as an identifier.
     */
    public static ApiRequest signUpOrganization(String email, String password, ArrayList<String> themeIds, String name)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("email", email);
        params.put("password", password);
        params.put("themeIds", TextUtils.join(",", themeIds));
        params.put("organization",name);

        return new ApiRequest(92949).setIdentifiers(email, password, name, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").setUrl("signup/organization/email?", queryString).setParams(params, null);
    }

    /**
     * Passes no username, password or passphrase, so the request carries the provider token
     * fields, the client pair and any current community id and access token. A non-null provider
     * gives request id 18777.
     */
    public static ApiRequest loginWithSocialProvider(AuthProvider authProvider, String socialToken, String microsoftAccessToken, String desiredUserId)
    {
        return buildLoginRequest(null,null, desiredUserId, null, authProvider, socialToken, microsoftAccessToken);
    }

    /**
     * Sends the stored access token and AppManager.idToken as form params. desiredUserId and the
     * client pair are inserted into the URL as given, with no urlEncode and no queryString.
     * Request id 699 is shared with loginWithGoogleIdToken.
     */
    public static ApiRequest loginWithGoogle(String desiredUserId, String clientId, String clientSecret)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("googleIdToken", AppManager.idToken);
        return new ApiRequest(699).setIdentifiers(AppManager.accessToken, desiredUserId, AppManager.idToken).setUrl("login/google?desiredUserId=" + desiredUserId + "&client_id=" + clientId + "&client_secret=" + clientSecret).setParams(params, null);
    }

    /**
     * Puts every value into the URL and attaches no params or queryString. The three values also
     * serve as the identifiers.
     */
    public static ApiRequest loginWithGoogleIdToken(String googleIdToken, String clientId, String clientSecret)
    {
        return new ApiRequest(699).setIdentifiers(googleIdToken, clientId, clientSecret).setUrl("login/google?googleIdToken=" + googleIdToken + "&client_id=" + clientId + "&client_secret=" + clientSecret);
    }

    /**
     * The email is inserted into the URL as given, followed by the non-test client pair and then
     * queryString.
     */
    public static ApiRequest forgotPassword(String email)
    {
        return new ApiRequest(25091).setIdentifiers(email).setUrl("forgotpassword?email=", email, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET", "&", queryString);
    }

    /**
     * Sends the messaging token to the update endpoint of the current user. Request id 12498 is
     * shared with the profile update builders.
     */
    public static ApiRequest updateFirebaseToken(String firebaseToken)
    {
        FirebaseMessaging.getInstance();

        // With no current profile, userID stays "" and the path becomes "user//update?".
        String userID = "";
        UserMicro currentUser = AppManager.currentProfile;
        if(currentUser != null)
        {
            userID = currentUser.id;
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("firebaseToken", firebaseToken);

        return new ApiRequest(12498).setIdentifiers(AppManager.accessToken, firebaseToken, userID).setUrl("user/", userID, "/update?", queryString).setParams(params, null);
    }

    /**
     * Picks the endpoint by requestID: 105 is the organization community leaderboard, 200 is the
     * user's own, 301 is a team, 504 is a challenge, and any other id is the community named by
     * targetId. timeBack is in seconds and is subtracted from the current epoch second. Example:
     * at second 1000000 with timeBack 3600, afterTimestamp is "996400".
     */
    public static ApiRequest getLeaderboard(int requestID, String criteria, String skip, String limit, String includeUser, String targetId, DeepLink deepLink, int timeBack, String challengeUnit)
    {
        ApiRequest ret;

        switch(requestID)
        {
            case 105:
            {
                long current = System.currentTimeMillis() / 1000L;
                String leaderboardPeriodStringStart = "" + (current - timeBack);
                // Uses the current profile's organization id, or "nation" when there is no profile
                // or no organization.
                ret = buildLeaderboardRequest("community/" + (AppManager.currentProfile != null && AppManager.currentProfile.organization != null ? AppManager.currentProfile.organization.id : "nation") + "/leaderboard?access_token=", requestID, limit, skip, leaderboardPeriodStringStart, criteria, includeUser);
                break;
            }
            case 200:
            {
                // Start of the period: 30 days ago, in seconds
                long current = System.currentTimeMillis() / 1000L;
                String leaderboardPeriodStringStart = "" + (current - 2592000L);
                ret = buildLeaderboardRequest("user/self/leaderboard?access_token=", requestID, limit, skip, leaderboardPeriodStringStart, criteria, includeUser);
                break;
            }
            // The team and challenge cases call buildFeedRequest directly, so they pass deepLink,
            // ignore timeBack and includeUser, and send no afterTimestamp. Only 504 adds criteria
            // and challengeUnit.
            case 301:
                ret = buildFeedRequest("teams/" + targetId + "/leaderboard?access_token=", requestID, limit, skip, null, null, null, null, null, deepLink, null, null, null);
                break;
            case 504:
                ret = buildFeedRequest("challenges/" + targetId + "/leaderboard?access_token=", requestID, limit, skip, null, null, null, null, null, deepLink, criteria, null, challengeUnit);
                break;
            default:
            {
                long current = System.currentTimeMillis() / 1000L;
                String leaderboardPeriodStringStart = "" + (current - timeBack);
                ret = buildLeaderboardRequest("community/" + targetId + "/leaderboard?access_token=", requestID, limit, skip, leaderboardPeriodStringStart, criteria, includeUser);
                break;
            }
        }

        return ret;
    }

    /**
     * Common builder for feed and leaderboard URLs. baseUrl must end in "access_token=", because
     * the token is appended right after it. Each optional value becomes "&name=value" or "",
     * inserted as given with no encoding. Example: "teams/t1/leaderboard?access_token=", limit
     * "20", skip "" gives "teams/t1/leaderboard?access_token=TOKEN&" followed by queryString and
     * "&limit=20".
     */
    public static ApiRequest buildFeedRequest(String baseUrl, int requestId, String limit, String skip, String afterTimestamp, String beforeTimestamp, String group, String photosOnly, String sort, DeepLink deepLink, String criteria, String includeUser, String challengeUnit)
    {
        String limitParameter = StringUtils.hasText(limit) ? "&limit=" + limit : "";
        String skipParameter = StringUtils.hasText(skip) ? "&skip=" + skip : "";
        String afterParameter = StringUtils.hasText(afterTimestamp) ? "&afterTimestamp=" + afterTimestamp : "";
        String beforeParameter = StringUtils.hasText(beforeTimestamp) ? "&beforeTimestamp=" + beforeTimestamp : "";
        String photosOnlyParameter = StringUtils.hasText(photosOnly) ? "&photosOnly=" + photosOnly : "";
        String sortParameter = StringUtils.hasText(sort) ? "&sort=" + sort : "";
        String groupParameter = StringUtils.hasText(group) ? "&group=" + group : "";
        String criteriaParameter = StringUtils.isNotEmpty(criteria) ? "&criteria=" + criteria : "";
        String includeUserParameter = StringUtils.isNotEmpty(includeUser) ? "&includeUser=" + includeUser : "";
        String challengeUnitParameter = StringUtils.isNotEmpty(challengeUnit) ? "&challengeUnit=" + challengeUnit : "";

        // Deep-link parameters get a leading "&" only when they have text, which is the same rule
        // as buildDeepLinkQuery.
        String deepLinkParameters = "";
        if(deepLink != null)
        {
            String dlParams = deepLink.getQueryParameters();

            if(StringUtils.hasText(dlParams))
            {
                deepLinkParameters = "&" + dlParams;
            }
        }

        return new ApiRequest(requestId).setIdentifiers(AppManager.accessToken, baseUrl).setUrl(baseUrl, AppManager.accessToken, "&", queryString, limitParameter, skipParameter, afterParameter, beforeParameter, photosOnlyParameter, sortParameter, groupParameter, deepLinkParameters, criteriaParameter, includeUserParameter,challengeUnitParameter);
    }

    /**
     * Fills only the afterTimestamp, criteria and includeUser slots. The remaining filters, the
     * deep link and challengeUnit are passed as null.
     */
    public static ApiRequest buildLeaderboardRequest(String baseUrl, int requestId, String limit, String skip, String afterTimestamp, String criteria, String includeUser)
    {
        return buildFeedRequest(baseUrl, requestId, limit, skip, afterTimestamp, null, null, null, null, null, criteria, includeUser, null);
    }

    /**
     * Passes every paging and filter option but no deep link, criteria, includeUser or
     * challengeUnit.
     */
    public static ApiRequest getFeed(String baseUrl, int requestId, String limit, String skip, String afterTimestamp, String beforeTimestamp, String group, String photosOnly, String sort)
    {
        return buildFeedRequest(baseUrl, requestId, limit, skip, afterTimestamp, beforeTimestamp, group, photosOnly, sort, null, null, null, null);
    }

    /**
     * Creates the buzz through the URL alone. The message is URL-encoded, and a photo that exists
     * is represented only by its MD5 here, since no file is attached to this request. Location
     * parameters follow pinId directly because they start with "&".
     */
    public static ApiRequest createBuzz(String pinID, String message, File postPhotoFile, ArrayList<String> audience, String quantityValue, String quantityId)
    {
        String messageParameter = message != null && !message.isEmpty() ? "&message=" + urlEncode(message) : "";
        String photoMD5Parameter = postPhotoFile != null && postPhotoFile.exists() ? "&photoMD5="+ AppUtils.getFileMd5(postPhotoFile.getPath()) : "";
        String audienceParameter = audience != null && !audience.isEmpty() ? "&audience=" + AppUtils.joinList(audience) : "";

        String quantityValueParam = "";
        String quantityIdParam = "";

        // Quantity is sent only as a pair. If only one of the two values is set, both are dropped.
        if(StringUtils.isNotEmpty(quantityValue) && StringUtils.isNotEmpty(quantityId))
        {
            quantityValueParam = "&quantityValue=" + quantityValue;
            quantityIdParam = "&quantityId=" + quantityId;
        }

        return new ApiRequest(109).setIdentifiers(AppManager.accessToken, pinID).setUrl("buzz/create?access_token=", AppManager.accessToken, "&pinId=", pinID, buildLocationParams(), messageParameter, photoMD5Parameter, audienceParameter, quantityValueParam, quantityIdParam, "&", queryString);
    }

    /**
     * Sends the buzz fields as form params and attaches mPostPhotoFile. pinId is put
     * unconditionally, while message, audience and buzz id are put only when non-empty.
     * messageEntities is always present, as {"messageTags":[]} when there are no tags.
     */
    public static ApiRequest postBuzz(BuzzResponse buzz)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        if(buzz.mMessage != null && !buzz.mMessage.isEmpty())
        {
            params.put("message", buzz.mMessage);
        }
        params.put("pinId", buzz.mPinID);
        if(buzz.mConnectors != null && !buzz.mConnectors.isEmpty())
        {
            params.put("audience", AppUtils.joinList(buzz.mConnectors));
        }
        if(buzz.mBuzzID != null && !buzz.mBuzzID.isEmpty())
        {
            params.put("buzz", buzz.mBuzzID);
        }
        params.put("messageEntities", buildMessageTagsJson(buzz.messageTags).toString());
        return new ApiRequest(110).setIdentifiers(AppManager.accessToken).setUrl("buzz/", buzz.mBuzzID, "/post?access_token=", AppManager.accessToken, "&", queryString).setParams(params, null).setFile(buzz.mPostPhotoFile);
    }

    /**
     * removePhoto is a boxed Boolean and is unboxed twice, so it must be non-null. It is sent as
     * "1" or "0".
     */
    public static ApiRequest updateBuzz(String pinID, String message, ArrayList<MessageTag> messageTags, File postPhotoFile, Boolean removePhoto, String quantityValue, String quantityId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        if(message != null && !message.isEmpty())
        {
            params.put("message", message);
        }

        if(StringUtils.isNotEmpty(quantityValue) && StringUtils.isNotEmpty(quantityId))
        {
            params.put("quantityValue", quantityValue);
            params.put("quantityId", quantityId);
        }

        params.put("removePhoto", removePhoto ? "1" : "0");
        params.put("messageEntities", buildMessageTagsJson(messageTags).toString());
        ApiRequest apiRequest = new ApiRequest(111).setIdentifiers(AppManager.accessToken, pinID).setUrl("buzz/", pinID, "/update?access_token=", AppManager.accessToken, buildLocationParams(), "&", queryString).setParams(params, null);
        // A file is attached only when the photo is kept or replaced. When removing it, the server
        // is told through removePhoto and no upload is sent.
        if(!removePhoto)
        {
            apiRequest.setFile(postPhotoFile); //If uploading a new photo.
        }
        return apiRequest;
    }

    /**
     * Request id 374 is also used by markNotification.
     */
    public static ApiRequest getBuzz(String buzzId)
    {
        return new ApiRequest(374).setIdentifiers(AppManager.accessToken, buzzId).setUrl("buzz/" + buzzId + "?access_token=" + AppManager.accessToken + "&" + queryString);
    }

    /**
     * The caller chooses the request id, so several screens can load a pin and tell their
     * responses apart.
     */
    public static ApiRequest getPin(String pinId, int requestId)
    {
        return new ApiRequest(requestId).setIdentifiers(AppManager.accessToken, pinId).setUrl("pins/" + pinId + "?access_token=" + AppManager.accessToken + "&" + queryString);
    }

    /**
     * Replies to an existing comment, whose id sits in the path. "&" and queryString are joined
     * into one argument here, which yields the same text as passing them separately.
     */
    public static ApiRequest commentOnBuzz(String buzzId, String commentId, String comment, ArrayList<MessageTag> messageTags)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("comment", comment);
        params.put("messageEntities", buildMessageTagsJson(messageTags).toString());
        return new ApiRequest(778).setIdentifiers(AppManager.accessToken, buzzId, commentId, comment).setUrl("buzz/", buzzId, "/comment/", commentId, "?access_token=", AppManager.accessToken, "&" + queryString).setParams(params, null);
    }

    /**
     * Adds a top-level comment with request id 777. The comment text goes both into params and
     * into the identifiers.
     */
    public static ApiRequest addComment(String buzzId, String comment, ArrayList<MessageTag> messageTags)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("comment", comment);
        params.put("messageEntities", buildMessageTagsJson(messageTags).toString());
        return new ApiRequest(777).setIdentifiers(AppManager.accessToken, buzzId, comment).setUrl("buzz/", buzzId, "/addcomment?access_token=", AppManager.accessToken, "&" + queryString).setParams(params, null);
    }

    /**
     * A null or empty commentId is replaced by the literal "message", which is then sent as
     * "&commentId=message".
     */
    public static ApiRequest deleteComment(String buzzId, String commentId)
    {
        if(TextUtils.isEmpty(commentId))
        {
            commentId = "message";
        }
        return new ApiRequest(888).setIdentifiers(AppManager.accessToken, buzzId, commentId).setUrl("buzz/", buzzId, "/deletecomment?access_token=", AppManager.accessToken, "&", queryString, "&commentId=", commentId);
    }

    /**
     * The request id is offset from type, so type 3 gives 803. like is inserted as given.
     */
    public static ApiRequest likeBuzz(int type, String pinId, String like)
    {
        return new ApiRequest(type + 800).setIdentifiers(AppManager.accessToken, pinId).setUrl("buzz/", pinId, "/like?", "access_token=", AppManager.accessToken, "&", queryString, "&like=", like);
    }

    public static ApiRequest deleteBuzz(String buzzId)
    {
        return new ApiRequest(27).setIdentifiers(AppManager.accessToken, buzzId).setUrl("buzz/", buzzId, "/delete?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * The path uses the pin id in the buzz position, the same way updateBuzz does.
     */
    public static ApiRequest deleteBuzzPhoto(String pinID)
    {
        return new ApiRequest(26).setIdentifiers(AppManager.accessToken, pinID).setUrl("buzz/", pinID, "/deletephoto?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * A buzz flag uses request id 22. Giving a commentId switches the id to 24 and appends
     * "&commentId=...", so the same endpoint flags a comment.
     */
    public static ApiRequest flagBuzz(String buzzId, String commentId)
    {
        int requestCode = 22;
        String commentIdString = "";
        if(!TextUtils.isEmpty(commentId))
        {
            requestCode = 24;
            commentIdString = "&commentId="+commentId;
        }

        return new ApiRequest(requestCode).setIdentifiers(AppManager.accessToken, buzzId).setUrl("buzz/", buzzId, "/flag?access_token=", AppManager.accessToken, "&", queryString, commentIdString);
    }

    /**
     * The page size is fixed at 25. skip 0 is omitted and skip 50 adds "&skip=50".
     * transmissionType limits the results to notification-center items.
     */
    public static ApiRequest getNotifications(int skip)
    {
        String skipString = skip == 0 ? "" : "&skip=" + skip;
        return new ApiRequest(372).setIdentifiers(AppManager.accessToken).setUrl("notification?access_token=" + AppManager.accessToken + "&limit=25" + skipString + "&transmissionType=notificationCenter&" + queryString);
    }

    /**
     * notificationStatus is inserted as given after "&status=".
     */
    public static ApiRequest markNotification(String notificationId, String notificationStatus)
    {
        return new ApiRequest(374).setIdentifiers(AppManager.accessToken, notificationId, notificationStatus).setUrl("notification/", notificationId, "/mark?access_token=", AppManager.accessToken, "&status=", notificationStatus, "&", queryString);
    }

    /**
     * The cutoff is in epoch milliseconds, unlike the second-based leaderboard timestamps. This
     * URL carries no queryString.
     */
    public static ApiRequest markAllNotificationsRead()
    {
        String timestamp = Long.toString(System.currentTimeMillis());
        return new ApiRequest(373).setIdentifiers(AppManager.accessToken, timestamp).setUrl("notification/mark?access_token=", AppManager.accessToken, "&status=read&markBeforeTimestamp=", timestamp);
    }

    /**
     * Chooses the path segment and token fields from the connector's type string. Any type other
     * than the two named ones takes the default path and must supply a key at index 0 and a secret
     * at index 1 of getAccessToken.
     */
    public static ApiRequest connectSocial(int requestId, SocialConnector connector)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);

        String type = "twitter";

        if(connector.getType().equals("FacebookConnector"))
        {
            type = "facebook";
            params.put("token", connector.getAccessToken()[0]);
        }
        else if(connector.getType().equals("MicrosoftConnector"))
        {
            type = "microsoft";
            params.put("microsoftIdToken", connector.getAccessToken()[0]);
        }
        else
        {
            params.put("key", connector.getAccessToken()[0]);
            params.put("secret", connector.getAccessToken()[1]);
        }


        String url = "user/self/connectsocial/" + type + "?";
        url += queryString;

        return new ApiRequest(requestId).setIdentifiers(AppManager.accessToken).setUrl(url).setParams(params, null);
    }

    /**
     * Only the number of flag arguments matters: passing any value, even false, selects request id
     * 152, and passing none gives 151. "responseObjectType=full" asks for the full community
     * object.
     */
    public static ApiRequest getCommunity(String communityId, DeepLink deepLink, boolean... forOrganizationPicker)
    {
        String deepLinkParameters = "";
        if(deepLink != null)
        {
            String dlParams = deepLink.getQueryParameters();

            if(StringUtils.hasText(dlParams))
            {
                deepLinkParameters = "&" + dlParams;
            }
        }

        int apiRequestType = forOrganizationPicker.length > 0 ? 152 : 151;
        return new ApiRequest(apiRequestType).setIdentifiers(AppManager.accessToken, communityId).setUrl("community/", communityId, "?access_token=", AppManager.accessToken, deepLinkParameters, buildLocationParams(),"&responseObjectType=full&",queryString);
    }

    /**
     * Loads the community of the current profile's organization, or "nation" when there is no
     * profile or no organization, the same fallback as leaderboard case 105.
     */
    public static ApiRequest getOrganizationCommunity()
    {
        UserMicro currentOrganization = null;
        if(AppManager.currentProfile != null)
        {
            currentOrganization = AppManager.currentProfile.organization;
        }
        return new ApiRequest(1926).setIdentifiers(AppManager.accessToken).setUrl("community/" + (currentOrganization != null ? currentOrganization.id : "nation") + "?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * A negative skip or limit is omitted, while 0 is sent as "&skip=0". The challenge pins and
     * members builders omit 0 instead. A null groupBy is omitted.
     */
    public static ApiRequest getChallenges(int skip, int limit, String groupBy)
    {
        String skipString = skip < 0 ? "" : "&skip=" + skip;
        String limitString = limit < 0 ? "" : "&limit=" + limit;
        String groupByString = groupBy != null ? "&groupBy=" + groupBy : "";

        return new ApiRequest(501).setIdentifiers(AppManager.accessToken).setUrl("challenges?access_token=", AppManager.accessToken, skipString, limitString, groupByString, "&", queryString);
    }

    /**
     * The deep-link query goes between the token and queryString.
     */
    public static ApiRequest getChallenge(String challengeId, DeepLink deepLink)
    {
        return new ApiRequest(502).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/", challengeId, "?access_token=", AppManager.accessToken, buildDeepLinkQuery(deepLink), "&",queryString);
    }

    /**
     * Fetches a challenge template by id from the "kiosk" path, with request id 1018.
     */
    public static ApiRequest getChallengeTemplate(String id)
    {
        return new ApiRequest(1018).setIdentifiers(AppManager.accessToken, id).setUrl("kiosk/challenge-templates/", id, "?access_token=", AppManager.accessToken,"&",queryString);
    }

    /**
     * Returns "" or "&" followed by the deep link's query parameters. getChallenge and getTeam
     * call this, while other builders repeat the same steps inline.
     */
    public static String buildDeepLinkQuery(DeepLink deepLink)
    {
        StringBuilder query = new StringBuilder();
        if(deepLink != null)
        {
            String dlParams = deepLink.getQueryParameters();
            if(StringUtils.hasText(dlParams))
            {
                query.append("&").append(dlParams);
            }
        }
        return query.toString();
    }

    /**
     * action ends either in "?" or in "teamId=...&", so "access_token=" can follow without a
     * separator. Example: "challenges/c1/join?teamId=t1&access_token=...". The same request id
     * 5000 is used by joinChallenge.
     */
    public static ApiRequest setChallengeMembership(boolean isJoin, String challengeId, String teamId, String password, DeepLink deepLink)
    {
        String deepLinkQuery = "";
        if(deepLink != null)
        {
            String dlp = deepLink.getQueryParameters();
            if(StringUtils.hasText(dlp))
            {
                deepLinkQuery = "&" + dlp;
            }
        }

        // The action keeps its "?" so that "access_token=" can follow, and an optional teamId is
        // added with a trailing "&".
        String action = isJoin ? "/join?" : "/unjoin?";
        if(StringUtils.hasText(teamId))
        {
            action += "teamId="+teamId+"&";
        }

        // The challenge password is URL-encoded and placed before the deep-link query.
        String passwordParam = StringUtils.hasText(password) ? "&challengePassword="+urlEncode(password) : "";

        return new ApiRequest(5000).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/", challengeId, action, "access_token=", AppManager.accessToken, passwordParam, deepLinkQuery, "&", queryString);
    }

    /**
     * Shares request id 5000 with setChallengeMembership, but takes an invite code, which is
     * always placed in the URL after "&inviteCode=".
     */
    public static ApiRequest joinChallenge(boolean isJoin, String challengeId, String inviteCode, String teamId)
    {
        String action = isJoin ? "/join?" : "/unjoin?";
		return new ApiRequest(5000).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/", challengeId, action, "access_token=", AppManager.accessToken,"&inviteCode=",inviteCode, "&", queryString);
    }

    /**
     * skip or limit equal to 0 is left out, and both follow queryString rather than preceding it.
     */
    public static ApiRequest getChallengePins(String challengeId, int skip, int limit)
    {
        String skipString = skip == 0 ? "" : "&skip=" + skip;
        String limitString = limit == 0 ? "" : "&limit=" + limit;
        return new ApiRequest(505).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/", challengeId, "/pins", "?access_token=", AppManager.accessToken, "&", queryString, skipString, limitString);
    }

    /**
     * Follows the same paging rule as getChallengePins, with the "/members" path and request id
     * 506.
     */
    public static ApiRequest getChallengeMembers(String challengeId, int skip, int limit)
    {
        String skipString = skip == 0 ? "" : "&skip=" + skip;
        String limitString = limit == 0 ? "" : "&limit=" + limit;
        return new ApiRequest(506).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/", challengeId, "/members", "?access_token=", AppManager.accessToken, "&", queryString, skipString, limitString);
    }

    /**
     * Location parameters go at the end, after queryString, so nearby communities can be ranked.
     */
    public static ApiRequest getAvailableCommunities()
    {
        return new ApiRequest(1311).setIdentifiers(AppManager.accessToken).setUrl("community/available?access_token=" + AppManager.accessToken + "&" + queryString + buildLocationParams());
    }

    /**
     * The community password is encoded and sent only when joining. Join uses request id 383 and
     * unjoin 382. The token and community id appear both in the URL and in the form params.
     */
    public static ApiRequest joinCommunity(String communityId, boolean join, String communityPassword, DeepLink deepLink)
    {
        String deepLinkQuery = "";
        if(deepLink != null)
        {
            String dlp = deepLink.getQueryParameters();
            if(StringUtils.hasText(dlp))
            {
                deepLinkQuery = "&" + dlp;
            }
        }

        String password = "";
        if(join && StringUtils.hasText(communityPassword))
        {
            password = "&communityPassword="+urlEncode(communityPassword);
        }

        String action = join ? "join" : "unjoin";
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("id", communityId);

        return new ApiRequest(join ? 383 : 382).setIdentifiers(AppManager.accessToken, communityId).setUrl("community/", communityId, "/", action, "?access_token=", AppManager.accessToken, deepLinkQuery, password, buildLocationParams(),"&",queryString).setParams(params,null);
    }

    /**
     * Hides a community through the same params-plus-URL layout as joinCommunity, with request id
     * 384.
     */
    public static ApiRequest hideCommunity(String communityId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("id", communityId);

        return new ApiRequest(384).setIdentifiers(AppManager.accessToken, communityId).setUrl("community/", communityId, "/hide?access_token=", AppManager.accessToken, buildLocationParams(), "&", queryString).setParams(params, null);
    }

    /**
     * A missing or unreadable file produces an invalid request with id 0 instead of an upload, so
     * callers need to check validity before sending.
     */
    public static ApiRequest uploadProfilePhoto(String filePath)
    {
        ArrayMap<String, String> params;
        File photoFile = new File(filePath);

        if(photoFile.exists() && photoFile.canRead())
        {
            params = new ArrayMap<>();
            params.put("access_token", AppManager.accessToken);

            return new ApiRequest(12498).setIdentifiers(AppManager.accessToken).setUrl("user/self/update?", queryString).setParams(params, null).setFile(photoFile);
        }
        else
        {
            return new ApiRequest(0).setValid(false);
        }
    }

    /**
     * An empty fileName means no photo. A fileName that names a missing or unreadable file gives
     * an invalid request with id 0. name is always sent, and headline only when non-empty.
     */
    public static ApiRequest updateProfile(String fileName, String name, String headline)
    {
        File photoFile = null;
        ArrayMap<String, String> params;

        if(StringUtils.isNotEmpty(fileName))
        {
            photoFile = new File(fileName);
            if(!photoFile.exists() || !photoFile.canRead())
            {
                return new ApiRequest(0).setValid(false);
            }
        }

        params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        if(StringUtils.isNotEmpty(headline))
        {
            params.put("headline", headline);
        }

        params.put("name", name);

        // Both branches build the same request, and only the first attaches the photo.
        if(photoFile != null)
        {
            return new ApiRequest(12498).setIdentifiers(AppManager.accessToken).setUrl("user/self/update?", queryString).setParams(params, null).setFile(photoFile);
        }
        else
        {
            return new ApiRequest(12498).setIdentifiers(AppManager.accessToken).setUrl("user/self/update?", queryString).setParams(params, null);
        }
    }

    /**
     * Falls back to "" and the path "user//update?" when there is no current profile, like
     * updateFirebaseToken.
     */
    public static ApiRequest updateEmail(String val)
    {
        String userID = "";
        UserMicro currentUser = AppManager.currentProfile;
        if(currentUser != null)
        {
            userID = currentUser.id;
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("email", val);

        return new ApiRequest(12498).setIdentifiers(AppManager.accessToken, val, userID).setUrl("user/", userID, "/update?", queryString).setParams(params, null);
    }

    /**
     * Sends residence energy data and the current profile's notification settings as one JSON
     * body. settingsType fills the user segment of the path. residences, its address and
     * energyParameters, AppManager.currentProfile, its settings and pushTypeEnabled are all
     * dereferenced and must be non-null. On JSONException the error is recorded, and the body
     * holds whatever was put before it.
     */
    public static ApiRequest updateSettings(String settingsType, Residences residences)
    {
        JSONObject params = new JSONObject();
        JSONObject pushTypesObject;
        try
        {
            params.put("zip", residences.address.zip);
            params.put("waterHeatingFuel", residences.energyParameters.waterHeatingFuel);
            params.put("numOccupants", residences.energyParameters.numOccupants);
            params.put("homeSize", residences.energyParameters.homeSize);
            params.put("laundry", residences.energyParameters.laundry);
            params.put("yearBuilt", residences.energyParameters.yearBuilt);
            params.put("spaceHeatingFuel", residences.energyParameters.spaceHeatingFuel);
            params.put("spaceHeatingSystem", residences.energyParameters.spaceHeatingSystem);
            params.put("windowType", residences.energyParameters.windowType);
            params.put("acSystem", residences.energyParameters.acSystem);
            params.put("allowPush", AppManager.currentProfile.settings.allowPush);
            params.put("allowInfoAlerts", AppManager.currentProfile.settings.allowInfoAlerts);
            NotificationSettings.PushTypes pushTypes = AppManager.currentProfile.settings.pushTypeEnabled;
            // Push types are nested under "pushTypeEnabled" as their own object with four
            // boolean-style fields.
            pushTypesObject = new JSONObject();
            pushTypesObject.put("community", pushTypes.community);
            pushTypesObject.put("general", pushTypes.general);
            pushTypesObject.put("social", pushTypes.social);
            pushTypesObject.put("challenge", pushTypes.challenge);
            params.put("pushTypeEnabled", pushTypesObject);
        }
        catch(JSONException e)
        {
            AppManager.recordException(e);
        }

        return new ApiRequest(603).setIdentifiers(AppManager.accessToken).setUrl("user/", settingsType, "/update/settings?access_token=", AppManager.accessToken, "&", queryString).setBody(params.toString(), "application/json");
    }

    /**
     * Gson serializes the whole settings object, so every field Gson includes ends up in the JSON
     * body sent with request id 7.
     */
    public static ApiRequest updateNotificationSettings(String userId, NotificationSettings settings)
    {
        String notificationBody = new Gson().toJsonTree(settings).toString();
        return new ApiRequest(7).setIdentifiers(AppManager.accessToken, userId).setUrl("user/", userId, "/update?access_token=", AppManager.accessToken, "&", queryString).setBody(notificationBody, "application/json; charset=utf-8");
    }

    /**
     * The flag is sent as "true" or "false" through String.valueOf, with request id 8.
     */
    public static ApiRequest updateAllowInfoAlerts(String userID, boolean allowInfoAlerts)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("allowInfoAlerts", String.valueOf(allowInfoAlerts));

        return new ApiRequest(8).setIdentifiers(AppManager.accessToken, userID).setUrl("user/" + userID + "/update?access_token=" + AppManager.accessToken + "&" + queryString).setParams(params, null);
    }

    /**
     * Loads all impact conversions with request id 3592 and no other parameters.
     */
    public static ApiRequest getImpactConversions()
    {
        return new ApiRequest(3592).setIdentifiers(AppManager.accessToken).setUrl("impactconversions/all?access_token=", AppManager.accessToken,"&",queryString);
    }

    /**
     * The search text is URL-encoded, and location parameters are added so results can reflect
     * position.
     */
    public static ApiRequest searchCommunities(String search)
    {
        return new ApiRequest(730).setIdentifiers(AppManager.accessToken, search).setUrl("community/search?access_token=", AppManager.accessToken, "&searchString=", urlEncode(search), buildLocationParams(),"&",queryString);
    }

    /**
     * Searches users by name, with the text URL-encoded.
     */
    public static ApiRequest searchUsers(String search)
    {
        return new ApiRequest(729).setIdentifiers(AppManager.accessToken, search).setUrl("user/search?access_token=", AppManager.accessToken, "&name=", urlEncode(search),"&",queryString);
    }

    /**
     * field is used directly as the param name and the values are comma-joined, so field "email"
     * with two values sends email=a,b. Request id 729 is shared with searchUsers.
     */
    public static ApiRequest searchUsersByValues(String field, ArrayList<String> values)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(field, TextUtils.join(",", values.toArray()));
        return new ApiRequest(729).setIdentifiers(AppManager.accessToken, field).setUrl("user/search?access_token=", AppManager.accessToken, "&", queryString).setParams(params, null);
    }

    /**
     * No queryString is appended, and the token comes after the encoded search text.
     */
    public static ApiRequest searchChallenges(String searchString)
    {
        return new ApiRequest(17877).setIdentifiers(AppManager.accessToken, searchString).setUrl("challenges/search?searchString=" + urlEncode(searchString) + "&access_token=" + AppManager.accessToken);
    }

    /**
     * Builds the same URL layout as searchChallenges for pins, with request id 50.
     */
    public static ApiRequest searchPins(String searchString)
    {
        return new ApiRequest(50).setIdentifiers(AppManager.accessToken, searchString).setUrl("pins/search?searchString=" + urlEncode(searchString) + "&access_token=" + AppManager.accessToken);
    }

    /**
     * Carries no access token, only queryString and the non-test client pair in the URL.
     */
    public static ApiRequest getAppConfig()
    {
        return new ApiRequest(1927).setUrl("application/config", "?", queryString, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET");
    }

    /**
     * Same layout as getAppConfig, for the strings endpoint with request id 1928.
     */
    public static ApiRequest getAppStrings()
    {
        return new ApiRequest(1928).setUrl("application/strings", "?", queryString, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET");
    }

    /**
     * A null or empty id, or the current profile's own id, uses "user/self". Any other id appears
     * in the path and again as "&id=". The flag varargs follow the same rule as getCommunity.
     */
    public static ApiRequest getUser(String userID,  boolean... forOrganizationPicker)
    {
        String url;
        boolean isMyProfile = ( userID == null || userID.isEmpty() || ( AppManager.currentProfile != null && AppManager.currentProfile.id != null && AppManager.currentProfile.id.equals(userID) ) );
        int apiRequestType = forOrganizationPicker.length > 0 ? 152 : 151;
        if(isMyProfile)
        {
            url = concatenate("user/self?access_token=", AppManager.accessToken, "&", queryString);
        }
        else
        {
            url = concatenate("user/", userID, "?access_token=", AppManager.accessToken, "&", queryString, "&id=", userID);
        }
        return new ApiRequest(apiRequestType).setIdentifiers(AppManager.accessToken).setUrl(url);
    }

    /**
     * Posts to "user/self/update", while updateHeadline and updateEmail put the profile id in the
     * path.
     */
    public static ApiRequest updateName(String val)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("name", val);

        return new ApiRequest(12498).setIdentifiers(AppManager.accessToken, val).setUrl("user/self/update?", queryString).setParams(params, null);
    }

    /**
     * Uses the current profile id, or "" when there is none, like updateEmail.
     */
    public static ApiRequest updateHeadline(String val)
    {
        String userID = "";
        UserMicro currentUser = AppManager.currentProfile;
        if(currentUser != null)
        {
            userID = currentUser.id;
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("headline", val);

        return new ApiRequest(12498).setIdentifiers(AppManager.accessToken, val, userID).setUrl("user/", userID, "/update?", queryString).setParams(params, null);
    }

    /**
     * The password is URL-encoded, and it is omitted when it has no text.
     */
    public static ApiRequest verifyChallengePassword(String challengeId, String password)
    {
        String passwordParam = StringUtils.hasText(password) ? "&challengePassword="+urlEncode(password) : "";
        return new ApiRequest(5839).setIdentifiers(AppManager.accessToken, challengeId).setUrl("challenges/"+challengeId, "/verifypassword?", "access_token=", AppManager.accessToken, passwordParam, "&", queryString);
    }

    /**
     * Follow uses request id 208 and unfollow 209, and the path suffix switches with the same
     * flag.
     */
    public static ApiRequest setFollowing(boolean isFollowing, String userID)
    {
        return new ApiRequest(isFollowing ? 208 : 209).setIdentifiers(AppManager.accessToken, userID).setUrl("user/", userID, isFollowing ? "/follow" : "/unfollow", "?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * "fields=impactStats" comes first in the query, so the token follows with "&".
     */
    public static ApiRequest getFollowing(String userId)
    {
        return new ApiRequest(1924).setIdentifiers(AppManager.accessToken, userId).setUrl("user/", userId, "/following?fields=impactStats", "&access_token=", AppManager.accessToken,"&",queryString);
    }

    /**
     * The contents of args are ignored: any argument adds "&skip=0&limit=5". useLocation adds only
     * the distance sort, while coordinates are appended whenever a location is known.
     */
    public static ApiRequest getSuggestedCommunities(boolean useLocation, String... args)
    {
        String locationParams = useLocation ? "&sort=distance" : "";
        String skipAndLimitParams = "";
        if(args.length > 0)
        {
            skipAndLimitParams = "&skip=0&limit=5";
        }
        return new ApiRequest(2952).setIdentifiers(AppManager.accessToken).setUrl("community/suggested?access_token=", AppManager.accessToken, skipAndLimitParams, locationParams, buildLocationParams(), "&",queryString);
    }

    /**
     * skip and limit are always written into the URL as given, and impactType only when it has
     * text.
     */
    public static ApiRequest getSuggestedPins(String skip, String limit, String impactType)
    {
        String impactTypeParam = StringUtils.hasText(impactType) ? "&impactType=" + impactType : "";
        return new ApiRequest(2951).setIdentifiers(AppManager.accessToken).setUrl("pins/suggested?access_token=", AppManager.accessToken, "&skip=", skip, "&limit=", limit, impactTypeParam, "&", queryString);
    }

    /**
     * The page is fixed at skip 0 and limit 5, with location parameters.
     */
    public static ApiRequest getSuggestedChallenges()
    {
        return new ApiRequest(18778).setIdentifiers(AppManager.accessToken).setUrl("challenges/suggested?skip=0&limit=5&access_token=", AppManager.accessToken, buildLocationParams(), "&",queryString);
    }

    /**
     * Requests follow suggestions for the given user with request id 2953.
     */
    public static ApiRequest getSuggestedUsers(String userId)
    {
        return new ApiRequest(2953).setIdentifiers(AppManager.accessToken, userId).setUrl("user/", userId, "/suggestedfollow?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * Builds one comma-separated list, so ["u1","u2","u3"] becomes "&userIds=u1,u2,u3", and an
     * empty list adds nothing. teamId and inviteCode are added only when they have text.
     */
    public static ApiRequest inviteToChallenge(ArrayList<String> userIds, String challengeId, String teamId, String inviteCode)
    {
        String url = concatenate("challenges/", challengeId, "/invite?access_token=", AppManager.accessToken, "&", queryString);
        if(StringUtils.hasText(teamId))
        {
            url += "&teamId=" + teamId;
        }

        if(StringUtils.hasText(inviteCode))
        {
            url += "&inviteCode="+inviteCode;
        }

        for(int i = 0; i < userIds.size(); i++)
        {
            if(i == 0)
            {
                url += "&userIds=" + userIds.get(i);
            }
            else
            {
                url += "," + userIds.get(i);
            }
        }
        return new ApiRequest(5200).setIdentifiers(AppManager.accessToken, challengeId).setUrl(url);
    }

    /**
     * Same id list as inviteToChallenge and the same request id 5200, but with no queryString.
     */
    public static ApiRequest inviteToCommunity(ArrayList<String> userIds, String communityId)
    {
        String url = "community/" + communityId + "/invite?access_token=" + AppManager.accessToken;
        for(int i = 0; i < userIds.size(); i++)
        {
            if(i == 0)
            {
                url += "&userIds=" + userIds.get(i);
            }
            else
            {
                url += "," + userIds.get(i);
            }
        }
        return new ApiRequest(5200).setIdentifiers(AppManager.accessToken, communityId).setUrl(url);
    }

    /**
     * With a communityId, the organization-scoped path is used and the id is also sent as a param.
     * Without one, the user-level path is used. Only userId is an identifier.
     */
    public static ApiRequest deleteUser(String communityId, String userId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        String url;
        if(StringUtils.isNotEmpty(communityId))
        {
            params.put("communityId", communityId);
            url = "kiosk/organization/" + communityId + "/user/" + userId + "/deleteuser?";
        }
        else
        {
            url = "kiosk/user/" + userId + "/deleteuser?";
        }
        return new ApiRequest(666).setIdentifiers(userId).setUrl(url, queryString).setParams(params, null);
    }

    /**
     * Flags a user with request id 20.
     */
    public static ApiRequest flagUser(String userId)
    {
        return new ApiRequest(20).setIdentifiers(AppManager.accessToken, userId).setUrl("user/", userId, "/flag?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * teamId comes first in the query, so the token follows with "&".
     */
    public static ApiRequest flagTeam(String challengeId, String teamId)
    {
        return new ApiRequest(21).setIdentifiers(AppManager.accessToken, challengeId, teamId).setUrl("challenges/", challengeId, "/flagteam?teamId=", teamId, "&access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * Any type other than "facebook" uses the default disconnect path. type is also sent as a
     * param and must be non-null because equals is called on it.
     */
    public static ApiRequest disconnectSocial(int requestId, String type)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("type", type);
        String url;
        if(type.equals("facebook"))
        {
            url = "user/self/disconnectsocial/facebook?";
        }
        else
        {
            url = "user/self/disconnectsocial/twitter?";
        }

        return new ApiRequest(requestId).setIdentifiers(AppManager.accessToken, type).setUrl(url, queryString).setParams(params, null);
    }

    /**
     * Dereferences AppManager.currentProfile, so a profile must be loaded. The ID token and access
     * token are sent as form params.
     */
    public static ApiRequest connectGoogle()
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("googleIdToken", AppManager.idToken);
        return new ApiRequest(1213).setIdentifiers(AppManager.accessToken).setUrl("user/" + AppManager.currentProfile.id + "/connectsocial/google?" + queryString).setParams(params, null);
    }

    /**
     * The idToken argument is sent under the "access_token" key instead of AppManager.accessToken,
     * and userId is the only identifier.
     */
    public static ApiRequest disconnectGoogle(String idToken, String userId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", idToken);
        return new ApiRequest(112).setIdentifiers(userId).setUrl("user/" + userId + "/disconnectsocial/google?" + queryString).setParams(params, null);
    }

    /**
     * Appends location parameters so categories can reflect the user's position.
     */
    public static ApiRequest getCategoriesWithLocation()
    {
        return new ApiRequest(101).setIdentifiers(AppManager.accessToken).setUrl("categories?access_token=", AppManager.accessToken, buildLocationParams(), "&", queryString);
    }

    /**
     * The page size is fixed at 25, and skip 0 is omitted.
     */
    public static ApiRequest getCategoriesForChallenge(String categoryID, int skip)
    {
        String skipString = skip == 0 ? "" : "&skip=" + skip;
        return new ApiRequest(3822).setIdentifiers(AppManager.accessToken, categoryID).setUrl("categories/", categoryID, "?access_token=", AppManager.accessToken, "&limit=25", skipString, "&", queryString);
    }

    /**
     * Lists badges with request id 121.
     */
    public static ApiRequest getBadges()
    {
        return new ApiRequest(121).setIdentifiers(AppManager.accessToken).setUrl("badges?access_token=", AppManager.accessToken, "&", queryString);
    }

    /**
     * Redeems the badge named in the path, with request id 670.
     */
    public static ApiRequest redeemBadge(String badgeId)
    {
        return new ApiRequest(670).setIdentifiers(AppManager.accessToken, badgeId).setUrl("badges/", badgeId, "/redeem?", "access_token=", AppManager.accessToken, "&",queryString);
    }

    /**
     * Carries no access token, and location parameters come before the client pair.
     */
    public static ApiRequest getCountries()
    {
        return new ApiRequest(996).setUrl("application/countries", "?", queryString, buildLocationParams(), "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET");
    }

    public static ApiRequest getFamilies()
    {
        return new ApiRequest(997).setUrl("application/families?" + queryString, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET");
    }

    /**
     * With a null countryID the path ends in "?" and the next piece starts with "&", giving
     * "application/families/F?&..." followed by the rest.
     */
    public static ApiRequest getFamilyForCountry(String familyID, String countryID)
    {
        String query = "application/families/" + familyID + "?";
        if(countryID != null)
        {
            query += "country_id=" + countryID;
        }

        return new ApiRequest(999).setUrl(query, "&" + queryString, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET", buildLocationParams());
    }

    /**
     * An empty id requests "family" and any other id requests "family/<id>". familyID must be
     * non-null because length is called on it. The client pair travels as params, not in the URL.
     */
    public static ApiRequest getFamily(String familyID)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");

        familyID = familyID.length() > 0 ? "family/" + familyID : "family";
        return new ApiRequest(999).setParams(params, null).setUrl(familyID + "?" + queryString);
    }

    /**
     * Lists themes with the client pair in the URL and no access token.
     */
    public static ApiRequest getThemes()
    {
        return new ApiRequest(412).setUrl("themes?" + queryString, "&client_id=", "YOUR_CLIENT_ID", "&client_secret=", "YOUR_CLIENT_SECRET");
    }

    public static ApiRequest uploadImage(String photoPath)
    {
        ArrayMap<String, String> params;
        File photoFile = null;
        if(StringUtils.isNotEmpty(photoPath))
        {
            photoFile = new File(Uri.parse(photoPath).getPath());
            if(!photoFile.exists() || !photoFile.canRead())
            {
                return new ApiRequest(0).setValid(false);
            }
        }

        params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("widths", "228,320,800,1280,1920,");
        params.put("makeJpeg", "true");
        return new ApiRequest(8110).setIdentifiers(AppManager.accessToken).setUrl("image?" + queryString).setParams(params, null).setFile(photoFile);
    }

    /**
     * Sets no identifiers, only the URL with the token and queryString.
     */
    public static ApiRequest leaveOrganization(String orgId)
    {
        return new ApiRequest(2011).setUrl("organization/"+orgId+"/leave?access_token=" + AppManager.accessToken, "&", queryString);
    }

    /**
     * maintain is written as "true" or "false". The passphrase is URL-encoded, while communityId
     * is inserted as given. These extras all follow queryString.
     */
    public static ApiRequest switchOrganization(String orgId, String passphrase, String communityId, boolean maintain)
    {
        String base = "&access_token=" + AppManager.accessToken + "&maintain="+maintain;

        if(!TextUtils.isEmpty(passphrase))
        {
            base += "&organizationPassphrase=" + urlEncode(passphrase);
        }

        if(!TextUtils.isEmpty(communityId))
        {
            base += "&communityId=" + communityId;
        }

        return new ApiRequest(2010).setUrl("organization/"+orgId+"/switch?", queryString + base);
    }

    /**
     * Uses the same varargs flag rule as getCommunity, with deep-link parameters from
     * buildDeepLinkQuery.
     */
    public static ApiRequest getTeam(String teamId, DeepLink deepLink, boolean... forOrganizationPicker)
    {
        String finalUrl = concatenate("teams/", teamId, "?access_token=", AppManager.accessToken, buildDeepLinkQuery(deepLink), "&", queryString);
        int apiRequestType = forOrganizationPicker.length > 0 ? 152 : 151;
        return new ApiRequest(apiRequestType).setIdentifiers(AppManager.accessToken, teamId).setUrl(finalUrl);
    }

    /**
     * challengeUnit is always "User". The community id appears in both the path and the params.
     */
    public static ApiRequest createMobileChallenge(CreateChallengeRequest createChallengeRequest)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("communityId", createChallengeRequest.getCommunityId());
        params.put("challengeUnit", "User");
        params.put("startDate", createChallengeRequest.getStartDate());
        params.put("endDate", createChallengeRequest.getEndDate());
        params.put("template", createChallengeRequest.getTemplate());
        params.put("challengeName", createChallengeRequest.getChallengeName());
        String createMobileUrl = "kiosk/organization/" + createChallengeRequest.getCommunityId() + "/challenges/createmobile?" + queryString;

        return new ApiRequest(1810).setIdentifiers(AppManager.accessToken).setUrl(createMobileUrl).setParams(params, null);
    }

    /**
     * The communityId argument is sent under the "orgId" key.
     */
    public static ApiRequest editMobileChallenge(String communityId, String challengeId, String cover)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        params.put("orgId", communityId);
        params.put("challengeId", challengeId);
        params.put("cover", cover);
        String editMobileUrl = "kiosk/organization/editmobilechallenge?" + queryString;

        return new ApiRequest(1801).setIdentifiers(AppManager.accessToken).setUrl(editMobileUrl).setParams(params, null);
    }

    /**
     * The path depends on teamId being null, while the request id depends on forCreate, and the
     * two are chosen independently. Example: teamId null with forCreate false gives "/createteam"
     * with request id 3500. A null photo URI attaches no file.
     */
    public static ApiRequest createOrEditTeam(String teamName, String captainNotes, String challengeId, String teamId, Uri photoFileUri, String password, boolean forCreate, DeepLink deepLink)
    {
        File photoFile = photoFileUri != null ? new File(photoFileUri.getPath()) : null;

        String deepLinkQuery = "";
        if(deepLink != null)
        {
            String dlp = deepLink.getQueryParameters();
            if(StringUtils.hasText(dlp))
            {
                deepLinkQuery = "&" + dlp;
            }
        }

        String passwordParam = "";
        if(StringUtils.hasText(password))
        {
            passwordParam = "&challengePassword="+urlEncode(password);
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("name", teamName);
        params.put("description", captainNotes);

        if(teamId != null)
        {
            params.put("teamId", teamId);
        }

        String subPath = teamId == null ? "/createteam" : "/editteam";

        return new ApiRequest(forCreate ? 3000 : 3500).setIdentifiers(AppManager.accessToken, teamName, challengeId).setUrl("challenges/", challengeId, subPath, "?access_token=", AppManager.accessToken, passwordParam, deepLinkQuery, "&", queryString).setParams(params, null).setFile(photoFile);
    }

    /**
     * Uses a full URL outside the API base: the YouTube Data API, whose address the System property
     * "joulebug.youtubeUrl" replaces (e.g. with a local server). Any exception during building is
     * recorded and turned into an invalid request with id 0.
     */
    public static ApiRequest getYoutubeVideo(String videoId, String key)
    {
        try
        {
            // The part list is already encoded, with "%2C+" standing for a comma and a space.
            // videoId and key are inserted as given, and setFullUrl is used because this address
            // is outside the API base.
            String url = concatenate(System.getProperty("joulebug.youtubeUrl", "https://www.googleapis.com/"), "youtube/v3/videos?part=player%2C+liveStreamingDetails%2C+contentDetails%2C+snippet&id=", videoId, "&key=", key);
            return new ApiRequest(583).setIdentifiers(videoId).setFullUrl(url);
        }
        catch(Exception e)
        {
            AppManager.recordException(e);
            return new ApiRequest(0).setValid(false);
        }

    }

    /**
     * Declines the community's terms with request id 668, and communityId is the only identifier.
     */
    public static ApiRequest declineCommunityTos(String communityId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        return new ApiRequest(668).setIdentifiers(communityId).setUrl("community/" + communityId + "/tos/decline?", queryString).setParams(params, null);
    }

    /**
     * Mirrors declineCommunityTos with the accept path and request id 669.
     */
    public static ApiRequest acceptCommunityTos(String communityId)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", AppManager.accessToken);
        return new ApiRequest(669).setIdentifiers(communityId).setUrl("community/" + communityId + "/tos/accept?", queryString).setParams(params, null);
    }

    /**
     * A bare path with no token, queryString or identifiers.
     */
    public static ApiRequest triggerErrorTest()
    {
        return new ApiRequest(204).setUrl("errortest");
    }

    /**
     * Sends the event name and the event's own JSON under "parameters" as a JSON body. On
     * JSONException the error is recorded and the partly filled payload is still sent. The token
     * follows queryString in the URL.
     */
    public static ApiRequest logAnalyticsEvent(String eventName, AnalyticsEvent analyticsEvent)
    {
        JSONObject payload = new JSONObject();
        try
        {
            payload.put("eventName", eventName);
            payload.put("parameters", analyticsEvent.toJson());
        }
        catch(JSONException e)
        {
            AppManager.recordException(e);
        }

        String url = "analytics/logevent?" + queryString + "&access_token=" + AppManager.accessToken;
        return new ApiRequest(5838).setIdentifiers(AppManager.accessToken).setUrl(url).setBody(payload.toString(), "application/json");
    }
}
