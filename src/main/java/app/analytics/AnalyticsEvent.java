/*
 * Gathers string parameters for one analytics event in a map and turns them into a JSON object;
 * the Pin constructor starts the map with the pin's content type, id and name.
 */
package app.analytics;

import com.lanretro.joulebug.data.Pin;

import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsEvent {
    private HashMap<String, String> params;

    public AnalyticsEvent() {
        this.params = new HashMap<>();
    }

    public JSONObject toJson() {
        return new JSONObject(this.params);
    }

    public void putParam(String paramName, String value) {
        // A null value is stored as an empty string, so the key stays in the map and in the JSON
        // built from it.
        if (value == null) {
            value = "";
        }
        this.params.put(paramName, value);
    }

    public AnalyticsEvent(Pin shareContent) {
        this();
        this.params.put("contentType", "Pin");
        this.params.put("contentID", shareContent.id);
        this.params.put("contentName", shareContent.name);
    }

}
