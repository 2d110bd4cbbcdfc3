// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

/**
 * A player's state at the moment it was reported.
 */
public class PlayerState {
    public boolean playing;
    public int positionInMs;
    public int durationInMs;
}
