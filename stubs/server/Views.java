// Stand-in for the app API server's reply shapes: turns the store and seed content into the JSON the app's data classes (Profile, Pin, Challenge, BuzzData, NotificationResponse, ...) read.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds reply objects. Nested profiles (followers, leaderboard rows, authors) are compact so
 * replies never nest a profile inside itself.
 */
public class Views {

    private static final int[] WIDTHS = {228, 320, 800};
    private static final long YEAR = 365 * Store.DAY;

    final Seed seed;
    final Store store;
    final String baseUrl;

    Views(Seed seed, Store store, String baseUrl) {
        this.seed = seed;
        this.store = store;
        this.baseUrl = baseUrl;
    }

    /* Pictures and links */

    /** A path on this server as an absolute URL. */
    String url(String path) {
        return baseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** Sizes of a generated picture; each is drawn at its width by /images/NAME.png?w=. */
    JsonArray images(String name) {
        JsonArray sizes = new JsonArray();
        if (name == null) {
            return sizes;
        }
        String safe = name.toLowerCase().replaceAll("[^a-z0-9_-]+", "_");
        for (int width : WIDTHS) {
            JsonObject size = new JsonObject();
            size.addProperty("url", url("images/" + safe + ".png?w=" + width));
            size.addProperty("width", width);
            size.addProperty("height", width);
            sizes.add(size);
        }
        return sizes;
    }

    /** Sizes of an uploaded picture, all served from the same upload. */
    JsonArray uploadImages(String uploadId) {
        JsonArray sizes = new JsonArray();
        for (int width : WIDTHS) {
            JsonObject size = new JsonObject();
            size.addProperty("url", url("images/u/" + uploadId + "?w=" + width));
            size.addProperty("width", width);
            sizes.add(size);
        }
        return sizes;
    }

    /** A photo: an ImageSize holding its renditions. */
    JsonObject photo(JsonArray sizes) {
        JsonObject photo = new JsonObject();
        if (sizes.size() > 0) {
            JsonObject largest = sizes.get(sizes.size() - 1).getAsJsonObject();
            photo.add("url", largest.get("url"));
            photo.add("width", largest.get("width"));
        }
        photo.add("photoSizes", sizes);
        return photo;
    }

    /**
     * A copy of seed content for the app: "image" becomes imageSizes, "footerIcon" becomes
     * footerIconImageSizes, and paths in link fields become URLs on this server.
     */
    JsonElement expand(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(expand(item));
            }
            return copy;
        }
        if (!element.isJsonObject()) {
            return element.deepCopy();
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (key.equals("image")) {
                copy.add("imageSizes", images(value.getAsString()));
            } else if (key.equals("footerIcon")) {
                copy.add("footerIconImageSizes", images(value.getAsString()));
            } else if ((key.equals("domain") || key.equals("url")) && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
                copy.addProperty(key, url(value.getAsString()));
            } else {
                copy.add(key, expand(value));
            }
        }
        return copy;
    }

    JsonArray list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /* Impact */

    /** An ImpactUnit for a unit symbol; a unit of things counted carries their names and no symbol. */
    JsonObject unit(String symbol) {
        JsonObject unit = new JsonObject();
        if (symbol == null || symbol.isEmpty()) {
            return unit;
        }
        JsonObject names = seed.unit(symbol);
        if (!Seed.flag(names, "counted")) {
            unit.addProperty("symbol", symbol);
        }
        unit.addProperty("name", Seed.str(names, "name"));
        unit.addProperty("namePlural", Seed.str(names, "namePlural"));
        unit.addProperty("currencySymbol", Seed.str(names, "currencySymbol"));
        return unit;
    }

    /** ImpactStats with one stat per seeded impact type, zero where nothing was saved. */
    JsonObject impactStats(Map<String, Double> totals, int buzzCount) {
        JsonObject stats = new JsonObject();
        JsonArray types = new JsonArray();
        for (JsonObject type : seed.impactTypes.values()) {
            String id = type.get("id").getAsString();
            JsonObject stat = new JsonObject();
            stat.addProperty("id", id);
            stat.addProperty("impactType", id);
            stat.addProperty("name", Seed.str(type, "name"));
            stat.addProperty("description", Seed.str(type, "description"));
            stat.add("unit", unit(Seed.str(type, "unit")));
            stat.addProperty("value", Math.round(totals.getOrDefault(id, 0.0) * 100) / 100.0);
            stat.addProperty("themeColor", Seed.str(type, "themeColor"));
            stat.add("backgroundImageSizes", images(Seed.str(type, "image")));
            types.add(stat);
        }
        stats.add("impactStatTypes", types);
        stats.addProperty("infoMessage", "Estimated from " + buzzCount + (buzzCount == 1 ? " buzz." : " buzzes."));
        return stats;
    }

    JsonObject conversion(JsonObject seedConversion) {
        JsonObject conversion = new JsonObject();
        JsonArray sizes = images(Seed.str(seedConversion, "image"));
        conversion.add("photo", photo(sizes));
        conversion.add("imageSizes", sizes);
        conversion.addProperty("impactType", Seed.str(seedConversion, "impactType"));
        conversion.addProperty("leadingPhrase", Seed.str(seedConversion, "leadingPhrase"));
        conversion.addProperty("trailingPhrase", Seed.str(seedConversion, "trailingPhrase"));
        conversion.addProperty("value", Seed.num(seedConversion, "value", 1));
        conversion.add("unit", unit(Seed.str(seedConversion, "unit")));
        return conversion;
    }

    /* Pins, categories and badges */

    JsonObject pinCompact(JsonObject pin) {
        JsonObject view = new JsonObject();
        view.addProperty("id", pin.get("id").getAsString());
        view.addProperty("name", Seed.str(pin, "name"));
        view.addProperty("description", Seed.str(pin, "description"));
        view.add("imageSizes", images(Seed.str(pin, "image")));
        view.addProperty("maxVisibilityLevel", "full");
        return view;
    }

    /** A pin as the app lists and shows it; with detail, also its leaderboard and the viewer's yearly impact. */
    JsonObject pin(JsonObject pin, Store.Account viewer, boolean detail) {
        JsonObject view = pinCompact(pin);
        String id = pin.get("id").getAsString();
        for (String field : new String[]{"actionDefaultText", "actionLeadingText", "actionTrailingText"}) {
            view.addProperty(field, Seed.str(pin, field));
        }
        view.addProperty("contentURL", url("pins/" + id + "/page"));
        view.add("headlinePhoto", photo(images(Seed.str(pin, "image") + "_photo")));
        JsonObject eligibility = new JsonObject();
        int limit = (int) Seed.num(pin, "dailyLimit", 0);
        boolean eligible = viewer == null || limit <= 0 || store.buzzedToday(viewer, id, Store.now()) < limit;
        eligibility.addProperty("eligible", eligible);
        if (!eligible) {
            eligibility.addProperty("shortReason", "Come back tomorrow");
        }
        view.add("eligibility", eligibility);
        JsonArray bonuses = new JsonArray();
        for (JsonElement element : Seed.array(pin, "bonuses")) {
            JsonObject bonus = element.getAsJsonObject();
            JsonObject copy = new JsonObject();
            copy.addProperty("name", Seed.str(bonus, "name"));
            copy.addProperty("description", Seed.str(bonus, "description"));
            copy.addProperty("themeColor", Seed.str(bonus, "themeColor"));
            copy.addProperty("bonusValue", Seed.num(bonus, "bonusValue", 0));
            copy.add("backgroundImage", images("bonus_" + Seed.str(bonus, "trigger")));
            bonuses.add(copy);
        }
        view.add("contentBonuses", bonuses);
        JsonArray links = new JsonArray();
        for (JsonElement element : Seed.array(pin, "links")) {
            JsonObject link = element.getAsJsonObject();
            JsonObject copy = new JsonObject();
            copy.addProperty("url", url("pages/" + Seed.str(link, "page")));
            copy.addProperty("name", Seed.str(link, "name"));
            copy.addProperty("description", Seed.str(link, "description"));
            copy.add("imageSizes", images("page_" + Seed.str(link, "page")));
            JsonObject community = new JsonObject();
            community.addProperty("id", "");
            community.addProperty("name", "");
            copy.add("community", community);
            links.add(copy);
        }
        view.add("pinURLs", links);
        JsonArray videos = new JsonArray();
        for (JsonElement element : Seed.array(pin, "videos")) {
            JsonObject video = new JsonObject();
            video.addProperty("videoID", Seed.str(element.getAsJsonObject(), "id"));
            videos.add(video);
        }
        view.add("pinYouTubes", videos);
        JsonArray quantities = new JsonArray();
        if (pin.has("quantity")) {
            JsonObject quantity = pin.getAsJsonObject("quantity");
            JsonObject copy = new JsonObject();
            copy.addProperty("id", Seed.str(quantity, "id"));
            copy.add("unit", unit(Seed.str(quantity, "unit")));
            for (String field : new String[]{"increment", "defaultValue", "minValue", "maxValue"}) {
                copy.addProperty(field, Seed.num(quantity, field, 1));
            }
            quantities.add(copy);
        }
        view.add("quantities", quantities);
        // A sponsoring community shows as the pin's sponsor (logo, name, description).
        JsonObject sponsors = new JsonObject();
        JsonObject sponsor = store.communities.get(Seed.str(pin, "sponsor"));
        if (sponsor != null) {
            JsonObject copy = new JsonObject();
            copy.addProperty("name", Seed.str(sponsor, "name"));
            copy.addProperty("description", Seed.str(sponsor, "description"));
            copy.add("imageSizes", images(Seed.str(sponsor, "image")));
            sponsors.add(Seed.str(pin, "sponsor"), copy);
            view.addProperty("sponsorId", Seed.str(pin, "sponsor"));
        }
        view.add("sponsors", sponsors);
        if (detail) {
            view.add("pinLeaderboard", pinLeaderboard(id, viewer));
            List<Store.Buzz> yearly = new ArrayList<>();
            if (viewer != null) {
                for (Store.Buzz buzz : store.buzzesIn(viewer, Store.now() - YEAR, 0, null)) {
                    if (buzz.pinId.equals(id)) {
                        yearly.add(buzz);
                    }
                }
            }
            view.add("yearlyImpactStats", impactStats(store.impactOf(yearly), yearly.size()));
        }
        return view;
    }

    /** The people who buzzed a pin, most buzzes first; the viewer and the people they follow lead ties. */
    private JsonArray pinLeaderboard(String pinId, Store.Account viewer) {
        List<Object[]> rows = new ArrayList<>();
        for (Store.Account account : store.accounts.values()) {
            int count = store.pinCountsOf(account).getOrDefault(pinId, 0);
            if (count > 0) {
                boolean close = viewer != null && (viewer.id.equals(account.id) || viewer.following.contains(account.id));
                rows.add(new Object[]{account, count, close ? 1 : 0});
            }
        }
        rows.sort(Comparator.comparingInt((Object[] row) -> -(Integer) row[2]).thenComparingInt(row -> -(Integer) row[1]));
        JsonArray leaders = new JsonArray();
        for (Object[] row : rows) {
            JsonObject item = userCompact((Store.Account) row[0]);
            item.addProperty("score", (Integer) row[1]);
            leaders.add(leader(item));
        }
        return leaders;
    }

    JsonObject category(JsonObject category, Store.Account viewer) {
        JsonObject view = new JsonObject();
        view.addProperty("id", category.get("id").getAsString());
        view.addProperty("name", Seed.str(category, "name"));
        JsonArray pins = new JsonArray();
        for (String pinId : Seed.strings(category, "pins")) {
            pins.add(pin(seed.pins.get(pinId), viewer, false));
        }
        view.add("pins", pins);
        return view;
    }

    JsonObject badge(JsonObject badge) {
        JsonObject view = new JsonObject();
        view.addProperty("id", badge.get("id").getAsString());
        for (String field : new String[]{"name", "description", "modalTitle", "modalDescription", "modalConfirmText",
                "preRedemptionText", "postRedemptionText"}) {
            view.addProperty(field, Seed.str(badge, field));
        }
        view.add("imageSizes", images(Seed.str(badge, "image")));
        view.addProperty("contentURL", url("badges/" + badge.get("id").getAsString() + "/page"));
        JsonArray pins = new JsonArray();
        for (String pinId : Seed.strings(badge, "pins")) {
            pins.add(pinCompact(seed.pins.get(pinId)));
        }
        view.add("pins", pins);
        return view;
    }

    /* People */

    JsonArray avatar(Store.Account account) {
        return account.photo != null ? uploadImages(account.photo) : images("avatar_" + account.id);
    }

    JsonObject userCompact(Store.Account account) {
        JsonObject view = new JsonObject();
        List<Store.Buzz> buzzes = store.buzzesOf(account);
        view.addProperty("id", account.id);
        view.addProperty("name", account.name);
        view.addProperty("contentType", "User");
        view.add("imageSizes", avatar(account));
        view.addProperty("buzzes", buzzes.size());
        view.addProperty("score", store.score(buzzes));
        view.addProperty("pinTotal", store.pinCountsOf(account).size());
        view.addProperty("badgeTotal", store.badgeCounts(account).size());
        view.addProperty("medalTotal", medalsOf(account).size());
        view.addProperty("headline", account.headline);
        view.addProperty("activeStatus", "Active");
        view.addProperty("lastSeen", ApiServer.iso(account.lastSeen));
        view.addProperty("twitter", account.social.containsKey("twitter"));
        view.addProperty("facebook", account.social.containsKey("facebook"));
        view.addProperty("authProvider", account.authProvider);
        return view;
    }

    /** The full profile of a user as the viewer sees it; the email only shows to its owner. */
    JsonObject user(Store.Account account, Store.Account viewer) {
        JsonObject view = userCompact(account);
        boolean own = viewer != null && viewer.id.equals(account.id);
        JsonArray followers = new JsonArray();
        store.followersOf(account).forEach(other -> followers.add(userCompact(other)));
        view.add("followers", followers);
        JsonArray following = new JsonArray();
        store.followingOf(account).forEach(other -> following.add(userCompact(other)));
        view.add("following", following);
        List<Store.Buzz> buzzes = store.buzzesOf(account);
        view.add("impactStats", impactStats(store.impactOf(buzzes), buzzes.size()));
        JsonObject organization = account.organizationId != null ? store.communities.get(account.organizationId) : null;
        if (organization != null) {
            view.add("organization", communityCompact(organization));
        }
        JsonArray organizations = new JsonArray();
        for (String id : account.organizations) {
            if (store.communities.containsKey(id)) {
                JsonObject org = store.communities.get(id);
                JsonObject content = new JsonObject();
                content.addProperty("id", id);
                content.addProperty("name", Seed.str(org, "name"));
                content.addProperty("description", Seed.str(org, "description"));
                content.add("imageSizes", images(Seed.str(org, "image")));
                organizations.add(content);
            }
        }
        view.add("allOrganizations", organizations);
        JsonObject pins = new JsonObject();
        for (Map.Entry<String, Integer> entry : store.pinCountsOf(account).entrySet()) {
            JsonObject record = new JsonObject();
            record.addProperty("count", entry.getValue());
            record.add("content", pinCompact(seed.pins.get(entry.getKey())));
            pins.add(entry.getKey(), record);
        }
        view.add("pins", pins);
        JsonObject badges = new JsonObject();
        for (Map.Entry<String, Integer> entry : store.badgeCounts(account).entrySet()) {
            JsonObject record = new JsonObject();
            record.addProperty("count", entry.getValue());
            record.add("content", badge(seed.badges.get(entry.getKey())));
            if (account.redeemed.containsKey(entry.getKey())) {
                record.addProperty("redeemedAt", account.redeemed.get(entry.getKey()));
            }
            badges.add(entry.getKey(), record);
        }
        view.add("badges", badges);
        JsonObject medals = new JsonObject();
        for (JsonObject medal : medalsOf(account)) {
            JsonObject record = new JsonObject();
            record.addProperty("count", 1);
            record.add("content", medal);
            medals.add(medal.get("id").getAsString(), record);
        }
        view.add("medals", medals);
        JsonArray memberships = new JsonArray();
        for (JsonObject community : store.membershipsOf(account)) {
            JsonObject item = communityCompact(community);
            item.addProperty("membershipStatus", store.membership(account, community.get("id").getAsString()));
            item.add("activityFeedSettings", sectionEnabled());
            item.add("leaderboardSettings", leaderboardSettings());
            memberships.add(item);
        }
        view.add("communityMemberships", memberships);
        view.add("residences", new JsonArray());
        if (account.residence != null) {
            view.getAsJsonArray("residences").add(account.residence);
        }
        view.add("settings", account.settings);
        view.addProperty("username", own && account.email != null ? account.email : "");
        view.addProperty("isCredentialed", !"anon".equals(account.authProvider));
        view.addProperty("requiresProfileUpdate", own && account.requiresProfileUpdate);
        view.addProperty("description", account.headline);
        view.addProperty("maxVisibilityLevel", "full");
        view.addProperty("inviteURL", url("invite/profile/" + account.id));
        return view;
    }

    /** A medal per finished challenge the user placed in the top three of. */
    List<JsonObject> medalsOf(Store.Account account) {
        List<JsonObject> medals = new ArrayList<>();
        String[] names = {"Gold", "Silver", "Bronze"};
        for (JsonObject challenge : store.challenges.values()) {
            if (!Store.isFinished(challenge) || Store.isTeamChallenge(challenge)
                    || !account.challenges.containsKey(challenge.get("id").getAsString())) {
                continue;
            }
            List<JsonObject> ranking = scoreRanking(challenge);
            for (int i = 0; i < Math.min(3, ranking.size()); i++) {
                if (ranking.get(i).get("id").getAsString().equals(account.id) && ranking.get(i).get("score").getAsInt() > 0) {
                    JsonObject medal = new JsonObject();
                    medal.addProperty("id", challenge.get("id").getAsString() + "-" + names[i].toLowerCase());
                    medal.addProperty("name", names[i] + " in " + Seed.str(challenge, "name"));
                    medal.addProperty("description", "Placed " + (i + 1) + " of " + ranking.size() + ".");
                    medal.add("imageSizes", images("medal_" + names[i].toLowerCase()));
                    medal.addProperty("numberEarned", 1);
                    medals.add(medal);
                }
            }
        }
        return medals;
    }

    /* Communities and teams */

    JsonObject sectionEnabled() {
        JsonObject settings = new JsonObject();
        settings.addProperty("sectionEnabled", true);
        return settings;
    }

    JsonObject leaderboardSettings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("sectionEnabled", true);
        settings.addProperty("detailText", "Points from the last 30 days");
        settings.addProperty("dateRangeType", "rolling");
        settings.addProperty("secondsBeforeNow", 30 * 24 * 60 * 60);
        settings.addProperty("startDate", ApiServer.iso(Store.now() - 30 * Store.DAY));
        settings.addProperty("endDate", ApiServer.iso(Store.now()));
        return settings;
    }

    JsonObject communityCompact(JsonObject community) {
        JsonObject view = new JsonObject();
        view.addProperty("id", community.get("id").getAsString());
        view.addProperty("name", Seed.str(community, "name"));
        view.addProperty("contentType", "Community");
        view.add("imageSizes", images(Seed.str(community, "image")));
        return view;
    }

    JsonObject eligibility(boolean eligible, boolean passwordRequired, String shortReason, String detailedReason) {
        JsonObject view = new JsonObject();
        view.addProperty("eligible", eligible);
        view.addProperty("passwordRequired", passwordRequired);
        view.addProperty("shortReason", shortReason);
        view.addProperty("detailedReason", detailedReason);
        return view;
    }

    /** A community (or organization, or "nation": everyone) as a Profile, with the viewer's membership. */
    JsonObject community(JsonObject community, Store.Account viewer) {
        String id = community.get("id").getAsString();
        JsonObject view = communityCompact(community);
        List<Store.Account> members = store.membersOf(id);
        List<Store.Buzz> buzzes = new ArrayList<>();
        for (Store.Account member : members) {
            buzzes.addAll(store.buzzesIn(member, Store.now() - 30 * Store.DAY, 0, null));
        }
        boolean organization = store.isOrganization(community);
        String status = store.membership(viewer, id);
        boolean locked = Seed.str(community, "password") != null && "NotJoined".equals(status);
        view.addProperty("description", Seed.str(community, "description"));
        view.addProperty("headline", Seed.str(community, "description"));
        view.addProperty("membersCount", members.size());
        view.addProperty("buzzes", buzzes.size());
        view.addProperty("score", store.score(buzzes));
        view.addProperty("membershipStatus", status);
        view.add("joinEligibility", organization || id.equals("nation")
                ? eligibility(false, false, "Organization", "Organizations are joined by signing up with them.")
                : eligibility(true, locked, null, null));
        view.add("unjoinEligibility", eligibility("ManuallyJoined".equals(status) && !organization, false, null, null));
        JsonObject hide = new JsonObject();
        hide.addProperty("eligible", "AutoJoined".equals(status));
        hide.addProperty("passwordRequired", false);
        view.add("hideEligibility", hide);
        view.add("activityFeedSettings", sectionEnabled());
        view.add("leaderboardSettings", leaderboardSettings());
        view.add("impactStats", impactStats(store.impactOf(buzzes), buzzes.size()));
        view.addProperty("maxVisibilityLevel", locked ? "limited" : "full");
        view.addProperty("inviteURL", url("invite/community/" + id));
        view.addProperty("privateInviteURL", url("invite/community/" + id + "?member=true"));
        String parent = Seed.str(community, "parent");
        if (parent != null && store.communities.containsKey(parent)) {
            view.add("organization", communityCompact(store.communities.get(parent)));
        }
        return view;
    }

    /** An organization as the onboarding picker lists it (the app's Community class). */
    JsonObject organizationOption(JsonObject organization) {
        JsonObject view = new JsonObject();
        String id = organization.get("id").getAsString();
        view.addProperty("id", id);
        view.addProperty("communityLocation", Seed.str(organization, "name"));
        view.add("imageSizes", images(Seed.str(organization, "image")));
        view.addProperty("orgId", id);
        view.addProperty("userType", "member");
        view.addProperty("isRussia", Seed.strings(organization, "countries").contains("ru"));
        view.addProperty("visibility", "Joinable");
        view.addProperty("isUserCreatedChallenge", true);
        view.addProperty("userCreatedChallengeAvailability", "members");
        view.add("authTypes", Seed.array(organization, "authTypes").deepCopy());
        return view;
    }

    /** A team as a Profile and as a ChallengeTeam, with the viewer's place in it. */
    JsonObject team(Store.Team team, Store.Account viewer) {
        JsonObject challenge = store.challenge(team.challengeId);
        JsonObject view = new JsonObject();
        view.addProperty("id", team.id);
        view.addProperty("name", team.name);
        view.addProperty("contentType", "Team");
        view.add("imageSizes", team.photo != null ? uploadImages(team.photo) : images(team.image != null ? team.image : "team_" + team.id));
        view.addProperty("description", team.description);
        view.addProperty("headline", team.description);
        view.addProperty("membersCount", team.members.size());
        view.addProperty("captainId", team.captainId);
        int buzzes = 0;
        for (Store.Account member : store.teamMembers(team)) {
            buzzes += store.challengeBuzzes(member, challenge).size();
        }
        view.addProperty("buzzes", buzzes);
        view.addProperty("score", store.teamScore(team));
        boolean inTeam = viewer != null && team.members.contains(viewer.id);
        view.addProperty("participationStatus", inTeam ? "joined" : "");
        boolean finished = Store.isFinished(challenge);
        view.add("joinEligibility", eligibility(!finished && !inTeam, !inTeam && Seed.str(challenge, "password") != null
                        && (viewer == null || !viewer.challenges.containsKey(team.challengeId)),
                finished ? "Challenge ended" : inTeam ? "Your team" : null,
                finished ? Seed.str(challenge, "name") + " has ended." : inTeam ? "You are on " + team.name + "." : null));
        view.add("unjoinEligibility", eligibility(inTeam && !finished, false, null, null));
        view.add("activityFeedSettings", sectionEnabled());
        view.add("leaderboardSettings", leaderboardSettings());
        view.addProperty("maxVisibilityLevel", "full");
        JsonObject sponsor = new JsonObject();
        sponsor.addProperty("id", challenge.get("id").getAsString());
        sponsor.addProperty("name", Seed.str(challenge, "name"));
        view.add("organization", sponsor);
        return view;
    }

    /* Challenges */

    /** The members (or teams) of a challenge by points in it, best first, as leaderboard items. */
    List<JsonObject> challengeRanking(JsonObject challenge) {
        List<JsonObject> rows = new ArrayList<>();
        if (Store.isTeamChallenge(challenge)) {
            for (Store.Team team : store.teamsOf(challenge)) {
                rows.add(team(team, null));
            }
        } else {
            for (Store.Account member : store.challengeMembers(challenge)) {
                List<Store.Buzz> buzzes = store.challengeBuzzes(member, challenge);
                JsonObject item = userCompact(member);
                item.addProperty("score", store.score(buzzes));
                item.addProperty("buzzes", buzzes.size());
                rows.add(item);
            }
        }
        rows.sort(Comparator.comparingInt((JsonObject row) -> -row.get("score").getAsInt()));
        return rows;
    }

    /** The members' ids and scores, best first (no profiles, which count medals themselves). */
    private List<JsonObject> scoreRanking(JsonObject challenge) {
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Account member : store.challengeMembers(challenge)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", member.id);
            row.addProperty("score", store.score(store.challengeBuzzes(member, challenge)));
            rows.add(row);
        }
        rows.sort(Comparator.comparingInt((JsonObject row) -> -row.get("score").getAsInt()));
        return rows;
    }

    JsonObject leader(JsonObject item) {
        JsonObject leader = new JsonObject();
        leader.add("item", item);
        return leader;
    }

    private JsonObject info(String name, String description, String image, String url) {
        JsonObject info = new JsonObject();
        info.add("imageSizes", images(image));
        info.addProperty("name", name);
        info.addProperty("description", description != null ? description : "");
        info.addProperty("url", url);
        return info;
    }

    private JsonObject goal(int current, List<String> levels) {
        JsonObject item = new JsonObject();
        item.addProperty("currentValue", current);
        JsonArray values = new JsonArray();
        for (String level : levels) {
            JsonObject value = new JsonObject();
            value.addProperty("value", Integer.parseInt(level));
            values.add(value);
        }
        item.add("levels", values);
        return item;
    }

    /** A challenge with the viewer's participation, team, score, goals and the top of its leaderboard. */
    JsonObject challenge(JsonObject challenge, Store.Account viewer) {
        String id = challenge.get("id").getAsString();
        JsonObject view = new JsonObject();
        view.addProperty("id", id);
        view.addProperty("name", Seed.str(challenge, "name"));
        view.addProperty("shortName", Seed.str(challenge, "shortName"));
        view.addProperty("description", Seed.str(challenge, "description"));
        view.addProperty("startDate", ApiServer.iso(Store.start(challenge)));
        view.addProperty("endDate", ApiServer.iso(Store.end(challenge)));
        view.addProperty("contentType", "Challenge");
        view.addProperty("rulesType", Seed.str(challenge, "rulesType"));
        view.addProperty("challengeUnit", Store.isTeamChallenge(challenge) ? "Team" : "User");
        view.addProperty("teamCreation", Seed.str(challenge, "teamCreation") != null ? Seed.str(challenge, "teamCreation") : "disabled");
        view.addProperty("minimumTeamSize", (int) Seed.num(challenge, "minimumTeamSize", 1));
        view.addProperty("recruitmentBonus", (int) Seed.num(challenge, "recruitmentBonus", 0));
        view.addProperty("isOrgChallenge", Seed.flag(challenge, "isOrgChallenge"));
        view.addProperty("scoringType", Store.isTeamChallenge(challenge) ? "basicAverage" : "basicAggregate");
        view.addProperty("canDisplayLeaderboard", true);
        view.addProperty("prizeSelectionType", "topScore");
        JsonArray icon = challenge.has("cover") ? coverImages(Seed.str(challenge, "cover")) : images(Seed.str(challenge, "image"));
        view.add("imageSizes", icon);
        view.add("selectedIcon", icon);
        view.add("unselectedIcon", images(Seed.str(challenge, "image") + "_off"));
        view.add("headlinePhoto", photo(icon));
        for (String field : new String[]{"contentFilterType", "contentFilterText"}) {
            view.addProperty(field, Seed.str(challenge, field));
        }
        view.add("contentFilterPins", Seed.array(challenge, "contentFilterPins").deepCopy());
        view.add("contentFilterCategories", Seed.array(challenge, "contentFilterCategories").deepCopy());
        view.add("contentFilterIcon", images("filter_" + id));
        view.add("rulesInfo", info("Rules", Seed.str(challenge, "rules"), "rules_" + id, url("challenges/" + id + "/page")));
        view.add("howToWinInfo", info("How to win", Seed.str(challenge, "howToWin"), "win_" + id, url("challenges/" + id + "/page")));
        view.add("basicsInfo", info("The basics", Seed.str(challenge, "description"), "basics_" + id, url("challenges/" + id + "/page")));
        view.add("sponsorsInfo", new JsonArray());
        view.addProperty("infoURL", url("challenges/" + id + "/page"));
        view.addProperty("inviteCode", Seed.str(challenge, "inviteCode"));
        view.addProperty("inviteURL", url("invite/challenge/" + id));
        view.addProperty("privateInviteURL", url("invite/challenge/" + id + "?inviteCode=" + Seed.str(challenge, "inviteCode")));
        String sponsor = Seed.str(challenge, "sponsor");
        if (sponsor != null && store.communities.containsKey(sponsor)) {
            view.add("sponsoringCommunity", communityCompact(store.communities.get(sponsor)));
        }

        List<Store.Account> members = store.challengeMembers(challenge);
        List<Store.Buzz> buzzes = new ArrayList<>();
        for (Store.Account member : members) {
            buzzes.addAll(store.challengeBuzzes(member, challenge));
        }
        view.addProperty("membersCount", members.size());
        view.addProperty("buzzes", buzzes.size());
        view.add("impactStats", impactStats(store.impactOf(buzzes), buzzes.size()));
        int pinTotal = 0;
        for (String pinId : seed.pins.keySet()) {
            if (store.pinCounts(challenge, pinId)) {
                pinTotal++;
            }
        }
        view.addProperty("pinTotal", pinTotal);
        view.addProperty("badgeTotal", 0);

        boolean joined = viewer != null && viewer.challenges.containsKey(id);
        boolean finished = Store.isFinished(challenge);
        // An organization's own challenge is private: outsiders see it compact and can't join it.
        boolean outsider = !joined && store.isOutsider(viewer, challenge);
        view.addProperty("maxVisibilityLevel", outsider ? "compact" : "full");
        view.addProperty("participationStatus", joined ? "joined" : "");
        view.addProperty("isInvited", false);
        view.add("joinEligibility", eligibility(!finished && !outsider, !joined && Seed.str(challenge, "password") != null,
                finished ? "Challenge ended" : outsider ? "Members only" : null,
                finished ? Seed.str(challenge, "name") + " has ended." : outsider ? store.outsiderReason(challenge) : null));
        List<Store.Buzz> own = viewer != null && joined ? store.challengeBuzzes(viewer, challenge) : new ArrayList<>();
        view.addProperty("score", store.score(own));
        Store.Team team = store.teamOf(viewer, challenge);
        if (team != null) {
            view.add("joinedTeam", team(team, viewer));
        }
        JsonArray teams = new JsonArray();
        for (Store.Team item : store.teamsOf(challenge)) {
            teams.add(team(item, viewer));
        }
        view.add("teams", teams);

        List<JsonObject> ranking = challengeRanking(challenge);
        JsonArray leaderboard = new JsonArray();
        for (JsonObject row : ranking.subList(0, Math.min(10, ranking.size()))) {
            leaderboard.add(leader(row));
        }
        view.add("leaderboard", leaderboard);

        JsonArray prizes = new JsonArray();
        JsonArray prizeMessages = new JsonArray();
        boolean won = finished && !ranking.isEmpty() && viewer != null && ranking.get(0).get("id").getAsString()
                .equals(team != null ? team.id : viewer.id);
        for (JsonElement element : Seed.array(challenge, "prizes")) {
            prizes.add(new JsonObject());
            if (won) {
                JsonObject message = (JsonObject) expand(element);
                message.addProperty("contentType", "Prize");
                prizeMessages.add(message);
            }
        }
        view.add("prizes", prizes);
        view.add("prizeMessages", prizeMessages);
        view.addProperty("prizesAwarded", finished);
        JsonArray earned = new JsonArray();
        if (viewer != null && finished) {
            for (JsonObject medal : medalsOf(viewer)) {
                if (medal.get("id").getAsString().startsWith(id + "-")) {
                    earned.add(medal);
                }
            }
        }
        view.add("earnedMedals", earned);

        if (challenge.has("goals")) {
            JsonObject goals = challenge.getAsJsonObject("goals");
            JsonObject summary = new JsonObject();
            summary.add("challenge", goal(store.score(buzzes), Seed.strings(goals, "challenge")));
            summary.add("user", goal(store.score(own), Seed.strings(goals, "user")));
            summary.add("team", goal(team != null ? store.teamScore(team) : 0, Seed.strings(goals, "team")));
            summary.addProperty("comparisonUnitName", "points");
            view.add("goalSummary", summary);
        }
        return view;
    }

    private JsonArray coverImages(String coverUrl) {
        JsonArray sizes = new JsonArray();
        JsonObject size = new JsonObject();
        size.addProperty("url", coverUrl);
        size.addProperty("width", 800);
        sizes.add(size);
        return sizes;
    }

    /* Buzzes and notifications */

    private JsonObject activityContent(String id, String type, String name, String description, JsonArray images) {
        JsonObject content = new JsonObject();
        content.addProperty("id", id);
        content.addProperty("contentType", type);
        content.addProperty("name", name);
        content.addProperty("description", description);
        content.add("imageSizes", images);
        return content;
    }

    private JsonObject action(String name, String id, String title, String subtitle, String defaultText, JsonObject content) {
        JsonObject action = new JsonObject();
        action.addProperty("actionName", name);
        action.addProperty("actionId", id);
        action.addProperty("title", title);
        action.addProperty("subtitle", subtitle);
        action.addProperty("actionDefaultText", defaultText);
        action.addProperty("actionMultiplier", 1);
        action.add("content", content);
        action.add("imageSizes", content.get("imageSizes"));
        return action;
    }

    /** What a buzz earned: the pin with its points, then each bonus and each badge it completed. */
    JsonArray actions(Store.Buzz buzz) {
        JsonObject pin = seed.pins.get(buzz.pinId);
        JsonArray actions = new JsonArray();
        JsonObject pinContent = activityContent(buzz.pinId, "Pin", Seed.str(pin, "name"), Seed.str(pin, "description"),
                images(Seed.str(pin, "image")));
        int points = (int) Seed.num(pin, "points", 0);
        JsonObject first = action("buzzPin", buzz.pinId, Seed.str(pin, "name"), "+" + points + " points",
                Seed.str(pin, "actionDefaultText"), pinContent);
        first.addProperty("actionLeadingText", Seed.str(pin, "actionLeadingText"));
        first.addProperty("actionTrailingText", Seed.str(pin, "actionTrailingText"));
        if (buzz.quantity > 0 && pin.has("quantity")) {
            JsonObject quantity = new JsonObject();
            quantity.add("unit", unit(Seed.str(pin.getAsJsonObject("quantity"), "unit")));
            quantity.addProperty("value", buzz.quantity);
            first.add("quantityValue", quantity);
        }
        actions.add(first);
        for (JsonObject bonus : store.bonusesOf(buzz)) {
            int value = (int) Seed.num(bonus, "bonusValue", 0);
            actions.add(action("contentBonus", buzz.pinId, Seed.str(bonus, "name"), "+" + value + " bonus points",
                    Seed.str(bonus, "name") + " +" + value, pinContent));
        }
        for (String badgeId : buzz.badgesEarned) {
            JsonObject badge = seed.badges.get(badgeId);
            actions.add(action("earnedBadge", badgeId, "Earned Badge", Seed.str(badge, "name"),
                    "Earned the " + Seed.str(badge, "name") + " badge",
                    activityContent(badgeId, "Badge", Seed.str(badge, "name"), Seed.str(badge, "description"),
                            images(Seed.str(badge, "image")))));
        }
        return actions;
    }

    JsonObject buzz(Store.Buzz buzz) {
        JsonObject view = new JsonObject();
        Store.Account author = store.accounts.get(buzz.userId);
        view.addProperty("id", buzz.id);
        view.addProperty("message", buzz.message);
        view.addProperty("created", ApiServer.iso(buzz.created));
        view.addProperty("updated", ApiServer.iso(buzz.updated));
        view.add("user", author != null ? userCompact(author) : new JsonObject());
        JsonArray liked = new JsonArray();
        for (Map.Entry<String, Long> like : buzz.likes.entrySet()) {
            if (store.accounts.containsKey(like.getKey())) {
                JsonObject item = new JsonObject();
                item.add("user", userCompact(store.accounts.get(like.getKey())));
                item.addProperty("likedOn", ApiServer.iso(like.getValue()));
                liked.add(item);
            }
        }
        view.add("liked", liked);
        view.add("photoSizes", buzz.photo != null ? uploadImages(buzz.photo) : new JsonArray());
        view.add("actions", actions(buzz));
        JsonArray comments = new JsonArray();
        for (Store.Comment comment : buzz.comments) {
            JsonObject item = new JsonObject();
            item.addProperty("id", comment.id);
            item.addProperty("message", comment.message);
            item.addProperty("postedOn", ApiServer.iso(comment.postedOn));
            item.add("messageTags", comment.tags);
            Store.Account user = store.accounts.get(comment.userId);
            item.add("user", user != null ? userCompact(user) : new JsonObject());
            comments.add(item);
        }
        view.add("comments", comments);
        view.add("messageTags", buzz.tags);
        return view;
    }

    JsonObject notice(Store.Notice notice) {
        JsonObject view = new JsonObject();
        view.addProperty("id", notice.id);
        view.addProperty("status", notice.read ? "Read" : "Unread");
        view.addProperty("created", ApiServer.iso(notice.created));
        JsonObject content = (JsonObject) expand(notice.content);
        content.add("imageSizes", content.getAsJsonObject("subjectPictureData").get("imageSizes").deepCopy());
        view.add("content", content);
        return view;
    }

    /** The app's notification counters for a user. */
    JsonObject counts(Store.Account account) {
        JsonObject counts = new JsonObject();
        counts.addProperty("notificationCenter", store.unread(account));
        counts.addProperty("leaderboard", 0);
        return counts;
    }
}
