// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

/**
 * Answer to Player.getPlayerState.
 */
public interface PlayerStateCallback {
    void onPlayerState(PlayerState state);
}
