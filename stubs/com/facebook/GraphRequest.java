// Stand-in for the Facebook Android SDK's GraphRequest: answers Graph paths in-process from the local user's data.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {

    /**
     * The local user's friends who use the app (id to name); empty unless a test adds some.
     */
    public static final Map<String, String> LOCAL_FRIENDS =
            java.util.Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final AccessToken accessToken;
    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    /**
     * Runs the request on the calling thread.
     */
    public GraphResponse executeAndWait() {
        try {
            if (accessToken == null || accessToken.isExpired()
                    || !FacebookActivity.issuedTokens.containsKey(accessToken.getToken())) {
                return GraphResponse.error(190, "OAuthException", "Error validating access token.");
            }
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            if (path.equals("me/friends")) {
                return new GraphResponse(friends(), null);
            }
            return GraphResponse.error(2500, "OAuthException", "Unknown path components: /" + path);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    private static JSONObject friends() throws JSONException {
        JSONArray data = new JSONArray();
        synchronized (LOCAL_FRIENDS) {
            for (Map.Entry<String, String> friend : LOCAL_FRIENDS.entrySet()) {
                data.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()));
            }
        }
        return new JSONObject().put("data", data)
                .put("summary", new JSONObject().put("total_count", data.length()));
    }
}
