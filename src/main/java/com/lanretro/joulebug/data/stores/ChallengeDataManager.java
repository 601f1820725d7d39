package com.lanretro.joulebug.data.stores;

import com.lanretro.joulebug.data.Challenge;

import java.util.ArrayList;

import app.account.AppUtils;

/**
 * Keeps the challenges the app has loaded, in memory and in a cache file, so screens can use them
 * without a request.
 */
public class ChallengeDataManager {
    private static final String CACHE_FILE_NAME = "challenges.json";
    private static ArrayList<Challenge> challenges = new ArrayList<>();

    /**
     * Loads the challenges saved by the last run.
     */
    public static synchronized void initCache() {
        Challenge cached = AppUtils.readJsonFile(Challenge.class, AppUtils.getCacheFile(CACHE_FILE_NAME));
        challenges.clear();
        if (cached != null && cached.response != null && cached.response.challenges != null) {
            challenges.addAll(cached.response.challenges);
        }
    }

    /**
     * Stores the challenges of a response and saves them. With replaceAll the response holds the
     * full list; otherwise each challenge replaces the cached one with its id, or is added.
     */
    public static synchronized void updateChallengeData(String json, boolean replaceAll) {
        Challenge parsed = AppUtils.parseJson(Challenge.class, json, false);
        if (parsed == null || parsed.response == null || parsed.response.challenges == null) {
            return;
        }
        if (replaceAll) {
            challenges.clear();
        }
        for (Challenge challenge : parsed.response.challenges) {
            int index = challenges.indexOf(challenge);
            if (index >= 0) {
                challenges.set(index, challenge);
            } else {
                challenges.add(challenge);
            }
        }
        Challenge cache = new Challenge();
        cache.response.challenges = new ArrayList<>(challenges);
        AppUtils.writeToFile(cache.toString(), CACHE_FILE_NAME);
    }

    /**
     * The cached challenge with this id, or null.
     */
    public static synchronized Challenge getChallenge(String challengeId) {
        for (Challenge challenge : challenges) {
            if (challenge.id != null && challenge.id.equals(challengeId)) {
                return challenge;
            }
        }
        return null;
    }

    /**
     * The running challenges the user has joined in which this pin counts.
     */
    public static synchronized ArrayList<Challenge> activeChallengesForPinId(String pinId) {
        ArrayList<Challenge> active = new ArrayList<>();
        for (Challenge challenge : challenges) {
            if (challenge.isUserInChallenge() && !challenge.isChallengeFinished() && challenge.isAvailableForPinId(pinId)) {
                active.add(challenge);
            }
        }
        return active;
    }
}
