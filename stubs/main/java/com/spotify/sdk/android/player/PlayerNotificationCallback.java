// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

/**
 * Playback events and errors of a player.
 */
public interface PlayerNotificationCallback {

    enum EventType {
        PLAY, PAUSE, TRACK_START, END_OF_CONTEXT, LOST_PERMISSION
    }

    enum ErrorType {
        ERROR_NOT_LOGGED_IN
    }

    void onPlaybackEvent(EventType eventType, PlayerState state);

    void onPlaybackError(ErrorType errorType, String message);
}
