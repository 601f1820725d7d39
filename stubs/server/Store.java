// Stand-in for the app API server's database: keeps in memory what the app sends (accounts, sessions, buzzes, comments, likes, follows, memberships, teams, challenges, notifications, uploads) and works out scores, impact and badges from it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The server's state. Every method runs on the server's single request thread.
 */
public class Store {

    static final long DAY = 24L * 60 * 60 * 1000;
    static final long HOUR = 60L * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        String id;
        String name;
        String email;
        String password;
        String headline = "";
        String authProvider = "email";
        String photo;
        String organizationId;
        String firebaseToken;
        boolean requiresProfileUpdate;
        long created;
        long lastSeen;
        final Set<String> organizations = new LinkedHashSet<>();
        /** Community id to "ManuallyJoined"; hidden communities map to "Hidden". */
        final Map<String, String> communities = new LinkedHashMap<>();
        final Set<String> following = new LinkedHashSet<>();
        /** Provider name to the id (or token) that account signs in with. */
        final Map<String, String> social = new HashMap<>();
        /** Challenge id to team id ("" without a team). */
        final Map<String, String> challenges = new LinkedHashMap<>();
        final Map<String, String> redeemed = new HashMap<>();
        final Set<String> acceptedTos = new HashSet<>();
        JsonObject settings = defaultSettings();
        JsonObject residence;
    }

    public static class Buzz {
        String id;
        String userId;
        String pinId;
        String message = "";
        long created;
        long updated;
        double quantity;
        String quantityId;
        String photo;
        boolean photoPending;
        boolean deleted;
        JsonArray tags = new JsonArray();
        final List<String> audience = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        final Map<String, Long> likes = new LinkedHashMap<>();
        final List<String> badgesEarned = new ArrayList<>();
        final Set<String> flags = new HashSet<>();
    }

    public static class Comment {
        String id;
        String userId;
        String message;
        long postedOn;
        JsonArray tags = new JsonArray();
        final Set<String> flags = new HashSet<>();
    }

    public static class Team {
        String id;
        String challengeId;
        String name;
        String description = "";
        String captainId;
        String photo;
        String image;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> flags = new HashSet<>();
    }

    public static class Notice {
        String id;
        String userId;
        long created;
        boolean read;
        JsonObject content;
    }

    public static class Upload {
        byte[] data;
        String type;
    }

    final Seed seed;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Buzz> buzzes = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    /** Challenge definitions (seed copies and created ones) with "start" and "end" in ms. */
    final Map<String, JsonObject> challenges = new LinkedHashMap<>();
    final Map<String, JsonObject> communities = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Set<String>> flaggedUsers = new HashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    private int nextId = 1;

    Store(Seed seed) {
        this.seed = seed;
        long now = now();
        for (JsonObject community : seed.communities.values()) {
            communities.put(community.get("id").getAsString(), community.deepCopy());
        }
        for (JsonObject definition : seed.challenges.values()) {
            JsonObject challenge = definition.deepCopy();
            challenge.addProperty("start", now + (long) (Seed.num(definition, "startDays", -1) * DAY));
            challenge.addProperty("end", now + (long) (Seed.num(definition, "endDays", 30) * DAY));
            challenge.addProperty("inviteCode", Integer.toHexString(challenge.get("id").getAsString().hashCode() & 0xffffff));
            challenges.put(challenge.get("id").getAsString(), challenge);
            for (JsonElement element : Seed.array(definition, "teams")) {
                JsonObject seedTeam = element.getAsJsonObject();
                Team team = new Team();
                team.id = Seed.str(seedTeam, "id");
                team.challengeId = Seed.str(definition, "id");
                team.name = Seed.str(seedTeam, "name");
                team.description = Seed.str(seedTeam, "description");
                team.captainId = Seed.str(seedTeam, "captain");
                team.image = Seed.str(seedTeam, "image");
                team.members.addAll(Seed.strings(seedTeam, "members"));
                teams.put(team.id, team);
            }
        }
        loadSeedAccounts(now);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    /* Seed accounts: accounts first, then their follows, then buzzes, likes and comments in time order */

    private void loadSeedAccounts(long now) {
        for (JsonObject user : seed.users.values()) {
            Account account = new Account();
            account.id = Seed.str(user, "id");
            account.name = Seed.str(user, "name");
            account.email = Seed.str(user, "email");
            account.password = Seed.str(user, "password");
            account.headline = user.has("headline") ? Seed.str(user, "headline") : "";
            account.created = now - 90 * DAY;
            account.lastSeen = now - DAY;
            String organization = Seed.str(user, "organization");
            if (organization != null) {
                joinOrganization(account, organization);
            }
            for (String community : Seed.strings(user, "communities")) {
                account.communities.put(community, "ManuallyJoined");
            }
            if (user.has("challenges")) {
                for (Map.Entry<String, JsonElement> entry : user.getAsJsonObject("challenges").entrySet()) {
                    account.challenges.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            if (user.has("social")) {
                for (Map.Entry<String, JsonElement> entry : user.getAsJsonObject("social").entrySet()) {
                    account.social.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            accounts.put(account.id, account);
        }
        List<Object[]> seedBuzzes = new ArrayList<>();
        for (JsonObject user : seed.users.values()) {
            accounts.get(Seed.str(user, "id")).following.addAll(Seed.strings(user, "following"));
            for (JsonElement element : Seed.array(user, "buzzes")) {
                seedBuzzes.add(new Object[]{accounts.get(Seed.str(user, "id")), element.getAsJsonObject()});
            }
        }
        seedBuzzes.sort(Comparator.comparingDouble(item -> -Seed.num((JsonObject) item[1], "hoursAgo", 0)));
        for (Object[] item : seedBuzzes) {
            JsonObject definition = (JsonObject) item[1];
            long time = now - (long) (Seed.num(definition, "hoursAgo", 1) * HOUR);
            Buzz buzz = createBuzz((Account) item[0], Seed.str(definition, "pin"), Seed.str(definition, "message"),
                    Seed.num(definition, "quantity", 0), null, false, time);
            if (definition.has("photo")) {
                buzz.photo = saveUpload(ApiServer.png(Seed.str(definition, "photo"), 320), "image/png");
            }
            long reaction = time + HOUR / 2;
            for (String liker : Seed.strings(definition, "likes")) {
                like(accounts.get(liker), buzz, true, reaction);
            }
            for (JsonElement element : Seed.array(definition, "comments")) {
                JsonObject comment = element.getAsJsonObject();
                addComment(accounts.get(Seed.str(comment, "user")), buzz, Seed.str(comment, "message"), new JsonArray(), reaction);
            }
        }
    }

    static JsonObject defaultSettings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("allowPush", true);
        settings.addProperty("allowInfoAlerts", true);
        JsonObject types = new JsonObject();
        for (String type : new String[]{"community", "general", "social", "challenge"}) {
            types.addProperty(type, true);
        }
        settings.add("pushTypeEnabled", types);
        return settings;
    }

    /* Accounts and sessions */

    static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    Account byToken(String token) {
        String userId = token != null ? sessions.get(token) : null;
        return userId != null ? accounts.get(userId) : null;
    }

    String openSession(Account account) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("tok");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), account.id);
        account.lastSeen = now();
        return token.toString();
    }

    List<Account> byEmail(String email) {
        List<Account> list = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email.trim())) {
                list.add(account);
            }
        }
        return list;
    }

    Account bySocial(String provider, String externalId) {
        for (Account account : accounts.values()) {
            if (externalId != null && externalId.equals(account.social.get(provider))) {
                return account;
            }
        }
        return null;
    }

    Account createAccount(String name, String email, String password, String provider) {
        Account account = new Account();
        account.id = newId("u");
        account.name = name != null ? name : "";
        account.email = email;
        account.password = password;
        account.authProvider = provider;
        account.created = now();
        account.lastSeen = account.created;
        accounts.put(account.id, account);
        return account;
    }

    /** Removes an account with its sessions, posts and reactions. */
    void deleteAccount(Account account) {
        accounts.remove(account.id);
        sessions.values().removeIf(account.id::equals);
        for (Buzz buzz : buzzes.values()) {
            if (buzz.userId.equals(account.id)) {
                buzz.deleted = true;
            }
            buzz.likes.remove(account.id);
            buzz.comments.removeIf(comment -> comment.userId.equals(account.id));
        }
        for (Account other : accounts.values()) {
            other.following.remove(account.id);
        }
        for (Team team : teams.values()) {
            team.members.remove(account.id);
        }
        notices.removeIf(notice -> notice.userId.equals(account.id));
    }

    /* Communities and organizations */

    boolean isOrganization(JsonObject community) {
        return Seed.flag(community, "organization");
    }

    void joinOrganization(Account account, String organizationId) {
        account.organizations.add(organizationId);
        if (account.organizationId == null || !account.organizations.contains(account.organizationId)) {
            account.organizationId = organizationId;
        }
    }

    void leaveOrganization(Account account, String organizationId) {
        account.organizations.remove(organizationId);
        if (organizationId.equals(account.organizationId)) {
            account.organizationId = account.organizations.isEmpty() ? null : account.organizations.iterator().next();
        }
    }

    /**
     * "ManuallyJoined" for the user's organizations and joined communities, "AutoJoined" for the
     * communities of the user's organizations that were not hidden, else "NotJoined".
     */
    String membership(Account account, String communityId) {
        JsonObject community = communities.get(communityId);
        if (account == null || community == null) {
            return "NotJoined";
        }
        if (isOrganization(community)) {
            return account.organizations.contains(communityId) ? "ManuallyJoined" : "NotJoined";
        }
        String status = account.communities.get(communityId);
        if ("ManuallyJoined".equals(status)) {
            return status;
        }
        String parent = Seed.str(community, "parent");
        if (!"Hidden".equals(status) && parent != null && account.organizations.contains(parent)) {
            return "AutoJoined";
        }
        return "NotJoined";
    }

    boolean isMember(Account account, String communityId) {
        return !"NotJoined".equals(membership(account, communityId));
    }

    /** The communities the user belongs to: organizations first. */
    List<JsonObject> membershipsOf(Account account) {
        List<JsonObject> list = new ArrayList<>();
        for (String organization : account.organizations) {
            if (communities.containsKey(organization)) {
                list.add(communities.get(organization));
            }
        }
        for (JsonObject community : communities.values()) {
            if (!isOrganization(community) && isMember(account, community.get("id").getAsString())) {
                list.add(community);
            }
        }
        return list;
    }

    /** The members of a community; "nation" is everyone. */
    List<Account> membersOf(String communityId) {
        List<Account> list = new ArrayList<>();
        for (Account account : accounts.values()) {
            if ("nation".equals(communityId) || isMember(account, communityId)) {
                list.add(account);
            }
        }
        return list;
    }

    void joinCommunity(Account account, JsonObject community, String password) {
        String id = community.get("id").getAsString();
        if (isOrganization(community)) {
            throw new ApiServer.ApiError(400, 6, "Organizations are joined when you sign up with them.");
        }
        String required = Seed.str(community, "password");
        if (required != null && !isMember(account, id) && !required.equals(password)) {
            throw new ApiServer.ApiError(401, 4, password == null || password.isEmpty()
                    ? community.get("name").getAsString() + " needs a password to join."
                    : "That password is not right for " + community.get("name").getAsString() + ".");
        }
        account.communities.put(id, "ManuallyJoined");
    }

    void leaveCommunity(Account account, JsonObject community) {
        String id = community.get("id").getAsString();
        if (isOrganization(community)) {
            throw new ApiServer.ApiError(400, 6, "Leave an organization from Settings.");
        }
        String parent = Seed.str(community, "parent");
        if (parent != null && account.organizations.contains(parent)) {
            account.communities.put(id, "Hidden");
        } else {
            account.communities.remove(id);
        }
    }

    JsonObject createOrganization(Account account, String name, List<String> themeIds) {
        JsonObject organization = new JsonObject();
        organization.addProperty("id", newId("org"));
        organization.addProperty("name", name);
        organization.addProperty("organization", true);
        organization.addProperty("family", "workplaces");
        organization.addProperty("description", "Created by " + account.email + ".");
        organization.addProperty("image", "org_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"));
        JsonArray themes = new JsonArray();
        themeIds.forEach(themes::add);
        organization.add("themes", themes);
        JsonArray authTypes = new JsonArray();
        authTypes.add("email");
        organization.add("authTypes", authTypes);
        communities.put(organization.get("id").getAsString(), organization);
        joinOrganization(account, organization.get("id").getAsString());
        return organization;
    }

    /* Follows */

    List<Account> followersOf(Account account) {
        List<Account> list = new ArrayList<>();
        for (Account other : accounts.values()) {
            if (other.following.contains(account.id)) {
                list.add(other);
            }
        }
        return list;
    }

    List<Account> followingOf(Account account) {
        List<Account> list = new ArrayList<>();
        for (String id : account.following) {
            if (accounts.containsKey(id)) {
                list.add(accounts.get(id));
            }
        }
        return list;
    }

    void follow(Account account, Account target, boolean follow) {
        if (account.id.equals(target.id)) {
            throw new ApiServer.ApiError(400, 6, "You can't follow yourself.");
        }
        if (follow && account.following.add(target.id)) {
            notify(target, now(), "New follower", account.name + " started following you.", "follow", "profile/" + account.id,
                    "User", account.name, null);
        } else if (!follow) {
            account.following.remove(target.id);
        }
    }

    /* Buzzes, points and impact */

    JsonObject pin(String pinId) {
        JsonObject pin = pinId != null ? seed.pins.get(pinId) : null;
        if (pin == null) {
            throw new ApiServer.ApiError(400, 6, "There is no pin " + pinId + ".");
        }
        return pin;
    }

    List<Buzz> buzzesOf(Account account) {
        List<Buzz> list = new ArrayList<>();
        for (Buzz buzz : buzzes.values()) {
            if (!buzz.deleted && buzz.userId.equals(account.id)) {
                list.add(buzz);
            }
        }
        return list;
    }

    /** Times the user buzzed the pin since the start of the current day. */
    int buzzedToday(Account account, String pinId, long time) {
        long dayStart = time - Math.floorMod(time, DAY);
        int count = 0;
        for (Buzz buzz : buzzesOf(account)) {
            if (buzz.pinId.equals(pinId) && buzz.created >= dayStart) {
                count++;
            }
        }
        return count;
    }

    Buzz createBuzz(Account account, String pinId, String message, double quantity, String quantityId, boolean withPhoto, long time) {
        JsonObject pin = pin(pinId);
        int limit = (int) Seed.num(pin, "dailyLimit", 0);
        if (limit > 0 && buzzedToday(account, pinId, time) >= limit) {
            throw new ApiServer.ApiError(400, 6, "You can buzz " + pin.get("name").getAsString() + " " + limit
                    + " times a day. Come back tomorrow!");
        }
        Map<String, Integer> before = badgeCounts(account);
        Buzz buzz = new Buzz();
        buzz.id = newId("b");
        buzz.userId = account.id;
        buzz.pinId = pinId;
        buzz.message = message != null ? message : "";
        buzz.quantity = quantity;
        buzz.quantityId = quantityId;
        buzz.photoPending = withPhoto;
        buzz.created = time;
        buzz.updated = time;
        buzzes.put(buzz.id, buzz);
        Map<String, Integer> after = badgeCounts(account);
        for (Map.Entry<String, Integer> entry : after.entrySet()) {
            if (entry.getValue() > before.getOrDefault(entry.getKey(), 0)) {
                buzz.badgesEarned.add(entry.getKey());
            }
        }
        return buzz;
    }

    /** The quantity a buzz was posted with, relative to the pin's default amount. */
    double scale(Buzz buzz) {
        JsonObject pin = seed.pins.get(buzz.pinId);
        JsonObject quantity = pin.has("quantity") ? pin.getAsJsonObject("quantity") : null;
        if (quantity == null || buzz.quantity <= 0) {
            return 1;
        }
        return buzz.quantity / Seed.num(quantity, "defaultValue", 1);
    }

    /** The pin's content bonuses this buzz earned. */
    List<JsonObject> bonusesOf(Buzz buzz) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : Seed.array(seed.pins.get(buzz.pinId), "bonuses")) {
            JsonObject bonus = element.getAsJsonObject();
            String trigger = Seed.str(bonus, "trigger");
            if (("photo".equals(trigger) && (buzz.photo != null || buzz.photoPending))
                    || ("message".equals(trigger) && !buzz.message.trim().isEmpty())) {
                list.add(bonus);
            }
        }
        return list;
    }

    int points(Buzz buzz) {
        int points = (int) Seed.num(seed.pins.get(buzz.pinId), "points", 0);
        for (JsonObject bonus : bonusesOf(buzz)) {
            points += (int) Seed.num(bonus, "bonusValue", 0);
        }
        return points;
    }

    /** Impact type to amount saved by one buzz. */
    Map<String, Double> impactOf(Buzz buzz) {
        Map<String, Double> impact = new LinkedHashMap<>();
        JsonObject pin = seed.pins.get(buzz.pinId);
        if (pin.has("impact")) {
            for (Map.Entry<String, JsonElement> entry : pin.getAsJsonObject("impact").entrySet()) {
                impact.put(entry.getKey(), entry.getValue().getAsDouble() * scale(buzz));
            }
        }
        return impact;
    }

    Map<String, Double> impactOf(List<Buzz> list) {
        Map<String, Double> total = new LinkedHashMap<>();
        for (Buzz buzz : list) {
            impactOf(buzz).forEach((type, value) -> total.merge(type, value, Double::sum));
        }
        return total;
    }

    /** A user's buzzes in a time window (ms, either end may be 0 for open) that pass the filter. */
    List<Buzz> buzzesIn(Account account, long from, long to, JsonObject challenge) {
        List<Buzz> list = new ArrayList<>();
        for (Buzz buzz : buzzesOf(account)) {
            if ((from <= 0 || buzz.created >= from) && (to <= 0 || buzz.created <= to)
                    && (challenge == null || pinCounts(challenge, buzz.pinId))) {
                list.add(buzz);
            }
        }
        return list;
    }

    int score(List<Buzz> list) {
        int score = 0;
        for (Buzz buzz : list) {
            score += points(buzz);
        }
        return score;
    }

    int score(Account account) {
        return score(buzzesOf(account));
    }

    Map<String, Integer> pinCountsOf(Account account) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Buzz buzz : buzzesOf(account)) {
            counts.merge(buzz.pinId, 1, Integer::sum);
        }
        return counts;
    }

    /** Badge id to times earned: each time counts a buzz of every one of the badge's pins. */
    Map<String, Integer> badgeCounts(Account account) {
        Map<String, Integer> pins = pinCountsOf(account);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject badge : seed.badges.values()) {
            int count = Integer.MAX_VALUE;
            for (String pinId : Seed.strings(badge, "pins")) {
                count = Math.min(count, pins.getOrDefault(pinId, 0));
            }
            if (count > 0 && count != Integer.MAX_VALUE) {
                counts.put(badge.get("id").getAsString(), count);
            }
        }
        return counts;
    }

    void redeemBadge(Account account, String badgeId) {
        JsonObject badge = seed.badges.get(badgeId);
        if (badge == null) {
            throw new ApiServer.ApiError(400, 6, "There is no badge " + badgeId + ".");
        }
        if (!badgeCounts(account).containsKey(badgeId)) {
            throw new ApiServer.ApiError(400, 6, "Earn the " + badge.get("name").getAsString() + " badge before redeeming it.");
        }
        if (account.redeemed.containsKey(badgeId)) {
            throw new ApiServer.ApiError(409, 6, "You already redeemed the " + badge.get("name").getAsString() + " badge.");
        }
        account.redeemed.put(badgeId, ApiServer.iso(now()));
    }

    Buzz buzz(String buzzId) {
        Buzz buzz = buzzId != null ? buzzes.get(buzzId) : null;
        if (buzz == null || buzz.deleted) {
            throw new ApiServer.ApiError(400, 6, "That post is no longer available.");
        }
        return buzz;
    }

    void requireOwner(Account account, Buzz buzz) {
        if (!buzz.userId.equals(account.id)) {
            throw new ApiServer.ApiError(403, 6, "Only the author can change this post.");
        }
    }

    void like(Account account, Buzz buzz, boolean like, long time) {
        if (like && !buzz.likes.containsKey(account.id)) {
            buzz.likes.put(account.id, time);
            Account author = accounts.get(buzz.userId);
            if (author != null && !author.id.equals(account.id)) {
                notify(author, time, "New like", account.name + " liked your buzz: " + pinName(buzz) + ".", "like",
                        "feed/" + buzz.userId, "Pin", pinName(buzz), buzz.pinId);
            }
        } else if (!like) {
            buzz.likes.remove(account.id);
        }
    }

    Comment addComment(Account account, Buzz buzz, String text, JsonArray tags, long time) {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiServer.ApiError(400, 6, "A comment needs some text.");
        }
        Comment comment = new Comment();
        comment.id = newId("c");
        comment.userId = account.id;
        comment.message = text;
        comment.postedOn = time;
        comment.tags = tags;
        buzz.comments.add(comment);
        buzz.updated = time;
        Set<String> told = new HashSet<>();
        told.add(account.id);
        Account author = accounts.get(buzz.userId);
        if (author != null && told.add(author.id)) {
            notify(author, time, "New comment", account.name + " commented on your buzz: \"" + text + "\"", "comment",
                    "feed/" + buzz.userId, "Pin", pinName(buzz), buzz.pinId);
        }
        for (JsonElement tag : tags) {
            Account mentioned = accounts.get(Seed.str(tag.getAsJsonObject(), "id"));
            if (mentioned != null && told.add(mentioned.id)) {
                notify(mentioned, time, "You were mentioned", account.name + " mentioned you: \"" + text + "\"", "mention",
                        "feed/" + buzz.userId, "Pin", pinName(buzz), buzz.pinId);
            }
        }
        return comment;
    }

    Comment comment(Buzz buzz, String commentId) {
        for (Comment comment : buzz.comments) {
            if (comment.id.equals(commentId)) {
                return comment;
            }
        }
        throw new ApiServer.ApiError(400, 6, "That comment is no longer available.");
    }

    String pinName(Buzz buzz) {
        return seed.pins.get(buzz.pinId).get("name").getAsString();
    }

    /* Challenges and teams */

    JsonObject challenge(String challengeId) {
        JsonObject challenge = challengeId != null ? challenges.get(challengeId) : null;
        if (challenge == null) {
            throw new ApiServer.ApiError(400, 6, "There is no challenge " + challengeId + ".");
        }
        return challenge;
    }

    static long start(JsonObject challenge) {
        return challenge.get("start").getAsLong();
    }

    static long end(JsonObject challenge) {
        return challenge.get("end").getAsLong();
    }

    static boolean isFinished(JsonObject challenge) {
        return end(challenge) < now();
    }

    static boolean isTeamChallenge(JsonObject challenge) {
        return "Team".equalsIgnoreCase(Seed.str(challenge, "challengeUnit"));
    }

    /** Whether buzzes of the pin count in the challenge (its content filter). */
    boolean pinCounts(JsonObject challenge, String pinId) {
        String filter = Seed.str(challenge, "contentFilterType");
        if ("pins".equalsIgnoreCase(filter)) {
            return Seed.strings(challenge, "contentFilterPins").contains(pinId);
        }
        if ("categories".equalsIgnoreCase(filter)) {
            JsonObject category = seed.categoryOfPin(pinId);
            return category != null && Seed.strings(challenge, "contentFilterCategories").contains(category.get("id").getAsString());
        }
        return true;
    }

    List<Account> challengeMembers(JsonObject challenge) {
        List<Account> list = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.challenges.containsKey(challenge.get("id").getAsString())) {
                list.add(account);
            }
        }
        return list;
    }

    List<Team> teamsOf(JsonObject challenge) {
        List<Team> list = new ArrayList<>();
        for (Team team : teams.values()) {
            if (team.challengeId.equals(challenge.get("id").getAsString())) {
                list.add(team);
            }
        }
        return list;
    }

    Team team(String teamId) {
        Team team = teamId != null ? teams.get(teamId) : null;
        if (team == null) {
            throw new ApiServer.ApiError(400, 6, "There is no team " + teamId + ".");
        }
        return team;
    }

    Team teamOf(Account account, JsonObject challenge) {
        String teamId = account != null ? account.challenges.get(challenge.get("id").getAsString()) : null;
        return teamId != null ? teams.get(teamId) : null;
    }

    List<Buzz> challengeBuzzes(Account account, JsonObject challenge) {
        return buzzesIn(account, start(challenge), end(challenge), challenge);
    }

    List<Account> teamMembers(Team team) {
        List<Account> list = new ArrayList<>();
        for (String id : team.members) {
            if (accounts.containsKey(id)) {
                list.add(accounts.get(id));
            }
        }
        return list;
    }

    /** A team's points in its challenge: the members' average, rounded. */
    int teamScore(Team team) {
        List<Account> members = teamMembers(team);
        if (members.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (Account member : members) {
            total += score(challengeBuzzes(member, challenge(team.challengeId)));
        }
        return Math.round((float) total / members.size());
    }

    void checkChallengePassword(Account account, JsonObject challenge, String password, String inviteCode) {
        String required = Seed.str(challenge, "password");
        boolean member = account != null && account.challenges.containsKey(challenge.get("id").getAsString());
        boolean invited = inviteCode != null && inviteCode.equals(Seed.str(challenge, "inviteCode"));
        if (required != null && !member && !invited && !required.equals(password)) {
            throw new ApiServer.ApiError(401, 4, password == null || password.isEmpty()
                    ? challenge.get("name").getAsString() + " needs a password to join."
                    : "That password is not right for " + challenge.get("name").getAsString() + ".");
        }
    }

    /** Whether the challenge is an organization's own one and the account is not in that organization. */
    boolean isOutsider(Account account, JsonObject challenge) {
        return Seed.flag(challenge, "isOrgChallenge") && (account == null || !account.organizations.contains(Seed.str(challenge, "sponsor")));
    }

    String outsiderReason(JsonObject challenge) {
        JsonObject sponsor = communities.get(Seed.str(challenge, "sponsor"));
        return "Only members of " + (sponsor != null ? Seed.str(sponsor, "name") : "its organization") + " can join "
                + challenge.get("name").getAsString() + ".";
    }

    void joinChallenge(Account account, JsonObject challenge, String teamId, String password, String inviteCode) {
        if (isFinished(challenge)) {
            throw new ApiServer.ApiError(400, 6, challenge.get("name").getAsString() + " has ended.");
        }
        if (!account.challenges.containsKey(challenge.get("id").getAsString()) && isOutsider(account, challenge)) {
            throw new ApiServer.ApiError(403, 6, outsiderReason(challenge));
        }
        checkChallengePassword(account, challenge, password, inviteCode);
        String id = challenge.get("id").getAsString();
        if (teamId != null) {
            Team team = team(teamId);
            if (!team.challengeId.equals(id)) {
                throw new ApiServer.ApiError(400, 6, team.name + " is not a team of " + challenge.get("name").getAsString() + ".");
            }
            leaveTeam(account, challenge);
            team.members.add(account.id);
            account.challenges.put(id, team.id);
        } else if (!account.challenges.containsKey(id)) {
            account.challenges.put(id, "");
        }
    }

    void leaveChallenge(Account account, JsonObject challenge) {
        leaveTeam(account, challenge);
        account.challenges.remove(challenge.get("id").getAsString());
    }

    /** Leaves the user's team; a captain who leaves hands the team to its next member. */
    private void leaveTeam(Account account, JsonObject challenge) {
        Team team = teamOf(account, challenge);
        if (team != null) {
            team.members.remove(account.id);
            if (account.id.equals(team.captainId)) {
                team.captainId = team.members.isEmpty() ? null : team.members.iterator().next();
            }
            account.challenges.put(challenge.get("id").getAsString(), "");
        }
    }

    Team saveTeam(Account account, JsonObject challenge, String teamId, String name, String description, String photo) {
        if (name == null || name.trim().isEmpty()) {
            throw new ApiServer.ApiError(400, 6, "A team needs a name.");
        }
        for (Team other : teamsOf(challenge)) {
            if (other.name.equalsIgnoreCase(name.trim()) && !other.id.equals(teamId)) {
                throw new ApiServer.ApiError(409, 6, "There is already a team called " + other.name + ".");
            }
        }
        Team team;
        if (teamId == null) {
            if (isFinished(challenge)) {
                throw new ApiServer.ApiError(400, 6, challenge.get("name").getAsString() + " has ended.");
            }
            if (!"enabled".equals(Seed.str(challenge, "teamCreation"))) {
                throw new ApiServer.ApiError(400, 6, "New teams can't be made in " + challenge.get("name").getAsString() + ".");
            }
            team = new Team();
            team.id = newId("team");
            team.challengeId = challenge.get("id").getAsString();
            team.captainId = account.id;
            teams.put(team.id, team);
            joinChallenge(account, challenge, team.id, null, null);
            team.captainId = account.id;
        } else {
            team = team(teamId);
            if (!account.id.equals(team.captainId)) {
                throw new ApiServer.ApiError(403, 6, "Only the team captain can edit " + team.name + ".");
            }
        }
        team.name = name.trim();
        team.description = description != null ? description : "";
        if (photo != null) {
            team.photo = photo;
        }
        return team;
    }

    JsonObject createChallenge(Account account, String communityId, String templateId, String name, long start, long end) {
        JsonObject template = templateId != null ? seed.templates.get(templateId) : null;
        if (template == null) {
            throw new ApiServer.ApiError(400, 6, "There is no challenge template " + templateId + ".");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new ApiServer.ApiError(400, 6, "A challenge needs a name.");
        }
        if (end <= start) {
            throw new ApiServer.ApiError(400, 6, "A challenge must end after it starts.");
        }
        JsonObject challenge = template.deepCopy();
        challenge.addProperty("id", newId("ch"));
        challenge.addProperty("name", name.trim());
        challenge.addProperty("shortName", name.trim());
        challenge.addProperty("challengeUnit", "User");
        challenge.addProperty("sponsor", communityId);
        challenge.addProperty("isOrgChallenge", true);
        challenge.addProperty("createdBy", account.id);
        challenge.addProperty("start", start);
        challenge.addProperty("end", end);
        challenge.addProperty("inviteCode", Integer.toHexString(challenge.get("id").getAsString().hashCode() & 0xffffff));
        challenges.put(challenge.get("id").getAsString(), challenge);
        account.challenges.put(challenge.get("id").getAsString(), "");
        return challenge;
    }

    /* Notifications */

    /**
     * Adds a notification for the user; subjectId names the pin whose picture it shows, else the
     * subject's own picture is made from its name.
     */
    void notify(Account to, long time, String title, String message, String icon, String targetView, String subjectType,
                String subjectName, String subjectId) {
        Notice notice = new Notice();
        notice.id = newId("n");
        notice.userId = to.id;
        notice.created = time;
        JsonObject content = new JsonObject();
        content.addProperty("title", title);
        content.addProperty("message", message);
        content.addProperty("headerText", title.toUpperCase(Locale.ROOT));
        content.addProperty("button1Text", "View");
        content.addProperty("button2Text", "Dismiss");
        content.addProperty("iconName", icon);
        content.addProperty("targetView", targetView);
        JsonObject subject = new JsonObject();
        subject.addProperty("contentType", subjectType);
        subject.addProperty("name", subjectName);
        subject.addProperty("image", subjectId != null && seed.pins.containsKey(subjectId)
                ? Seed.str(seed.pins.get(subjectId), "image") : "avatar_" + subjectName);
        content.add("subjectPictureData", subject);
        notice.content = content;
        notices.add(notice);
    }

    List<Notice> noticesOf(Account account) {
        List<Notice> list = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i).userId.equals(account.id)) {
                list.add(notices.get(i));
            }
        }
        return list;
    }

    int unread(Account account) {
        int count = 0;
        for (Notice notice : noticesOf(account)) {
            if (!notice.read) {
                count++;
            }
        }
        return count;
    }

    /* Uploads */

    String saveUpload(byte[] data, String type) {
        Upload upload = new Upload();
        upload.data = data;
        upload.type = type != null ? type : "application/octet-stream";
        String id = newId("img");
        uploads.put(id, upload);
        return id;
    }
}
