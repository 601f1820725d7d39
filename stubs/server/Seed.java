// Stand-in for the app API server's game content: reads seed.json beside this file (categories, pins, badges, challenges, communities, onboarding config, strings, impact conversions, seed accounts).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed content, indexed by id. Lists keep the file's order.
 */
public class Seed {

    /** The file read when the system property "joulebug.seed" names none. */
    static final String DEFAULT_PATH = "stubs/server/seed.json";

    final JsonObject root;
    final Map<String, JsonObject> pins = new LinkedHashMap<>();
    final Map<String, JsonObject> categories = new LinkedHashMap<>();
    final Map<String, JsonObject> badges = new LinkedHashMap<>();
    final Map<String, JsonObject> challenges = new LinkedHashMap<>();
    final Map<String, JsonObject> templates = new LinkedHashMap<>();
    final Map<String, JsonObject> communities = new LinkedHashMap<>();
    final Map<String, JsonObject> families = new LinkedHashMap<>();
    final Map<String, JsonObject> countries = new LinkedHashMap<>();
    final Map<String, JsonObject> themes = new LinkedHashMap<>();
    final Map<String, JsonObject> impactTypes = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();

    private Seed(JsonObject root) {
        this.root = root;
        fillIndexes();
    }

    /**
     * Reads the file named by "joulebug.seed", else stubs/server/seed.json under the working
     * directory, else server/seed.json on the class path.
     */
    public static Seed load() {
        Path path = Paths.get(System.getProperty("joulebug.seed", DEFAULT_PATH));
        try {
            if (Files.isReadable(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    return new Seed(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
            InputStream in = Seed.class.getResourceAsStream("/server/seed.json");
            if (in == null) {
                throw new IllegalStateException("Seed data not found at " + path.toAbsolutePath());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Seed(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Seed data unreadable: " + path, e);
        }
    }

    private void fillIndexes() {
        fill(pins, "pins");
        fill(categories, "categories");
        fill(badges, "badges");
        fill(challenges, "challenges");
        fill(templates, "challengeTemplates");
        fill(communities, "communities");
        fill(families, "families");
        fill(countries, "countries");
        fill(themes, "themes");
        fill(impactTypes, "impactTypes");
        fill(users, "users");
    }

    private void fill(Map<String, JsonObject> map, String name) {
        for (JsonElement element : array(root, name)) {
            JsonObject item = element.getAsJsonObject();
            map.put(item.get("id").getAsString(), item);
        }
    }

    JsonObject object(String name) {
        return root.has(name) ? root.getAsJsonObject(name) : new JsonObject();
    }

    /* Reading helpers for seed and request objects */

    static JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    static List<String> strings(JsonObject object, String name) {
        List<String> list = new ArrayList<>();
        for (JsonElement element : array(object, name)) {
            list.add(element.getAsString());
        }
        return list;
    }

    static String str(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    static double num(JsonObject object, String name, double fallback) {
        return object != null && object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsDouble() : fallback;
    }

    static boolean flag(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).getAsBoolean();
    }

    /* Derived content */

    /** The category a pin is listed in, or null. */
    JsonObject categoryOfPin(String pinId) {
        for (JsonObject category : categories.values()) {
            if (strings(category, "pins").contains(pinId)) {
                return category;
            }
        }
        return null;
    }

    /** The organizations of a family, in file order. */
    List<JsonObject> organizationsOf(String familyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject community : communities.values()) {
            if (flag(community, "organization") && familyId.equals(str(community, "family"))) {
                list.add(community);
            }
        }
        return list;
    }

    /** The unit names for a symbol, or an empty object. */
    JsonObject unit(String symbol) {
        JsonObject units = object("units");
        return symbol != null && units.has(symbol) ? units.getAsJsonObject(symbol) : new JsonObject();
    }
}
