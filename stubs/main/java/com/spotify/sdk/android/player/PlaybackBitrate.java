// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    BITRATE_NORMAL, BITRATE_HIGH
}
