// Stand-in for the Facebook Android SDK's GraphResponse: the JSON body of a Graph answer, or its error.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final JSONObject error;

    GraphResponse(JSONObject jsonObject, JSONObject error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    static GraphResponse error(int code, String type, String message) throws JSONException {
        return new GraphResponse(null, new JSONObject().put("code", code).put("type", type)
                .put("message", message));
    }

    /**
     * Null when the request failed.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : "body: " + jsonObject) + "}";
    }
}
