// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could or could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_DISABLED,
    DEVELOPER_KEY_INVALID
}
