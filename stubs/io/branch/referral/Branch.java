// Stand-in for the Branch SDK's Branch: keeps the user identity and reads referring parameters from the link the app was opened with.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Branch(Context context) {
        prefs = context.getSharedPreferences("branch_referral_shared_pref", Context.MODE_PRIVATE);
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The instance made by getInstance(Context), or null before that.
     */
    public static synchronized Branch getInstance() {
        return instance;
    }

    public void setIdentity(String userIdentity) {
        prefs.edit().putString("bnc_identity", userIdentity).apply();
    }

    /**
     * Calls back on the main thread with the link's query parameters, or with no link parameters
     * when the app was opened without one.
     */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            boolean firstSession = !prefs.getBoolean("bnc_session_started", false);
            prefs.edit().putBoolean("bnc_session_started", true).apply();
            params.put("+is_first_session", firstSession);
            String query = data != null && data.isHierarchical() ? data.getEncodedQuery() : null;
            params.put("+clicked_branch_link", query != null && !query.isEmpty());
            if (query != null && !query.isEmpty()) {
                params.put("~referring_link", data.toString());
                // read from the raw query: names such as $deeplink_path are not found by getQueryParameter
                for (String pair : query.split("&")) {
                    int split = pair.indexOf('=');
                    String name = Uri.decode(split < 0 ? pair : pair.substring(0, split));
                    params.put(name, split < 0 ? "" : Uri.decode(pair.substring(split + 1)));
                }
            }
            String identity = prefs.getString("bnc_identity", null);
            if (identity != null) {
                params.put("identity", identity);
            }
        } catch (JSONException e) {
            error = new BranchError("Trouble reading the link parameters: " + e.getMessage(),
                    BranchError.ERR_BRANCH_INIT_FAILED);
        }
        if (callback != null) {
            final JSONObject referringParams = error == null ? params : new JSONObject();
            final BranchError initError = error;
            handler.post(() -> callback.onInitFinished(referringParams, initError));
        }
        return error == null;
    }
}
