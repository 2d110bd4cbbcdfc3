// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

import android.content.Context;

/**
 * What a player is made with: the access token it logs in with and the app's client id.
 */
public class Config {

    final String oauthToken;
    final String clientId;

    public Config(Context context, String oauthToken, String clientId) {
        this.oauthToken = oauthToken;
        this.clientId = clientId;
    }
}
