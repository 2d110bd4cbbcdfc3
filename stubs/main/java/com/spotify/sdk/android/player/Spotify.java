// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes and destroys the players, one per owner.
 */
public class Spotify {

    /**
     * Whether the account is Spotify Premium. Only code among the tests sets it.
     */
    static boolean premium;

    private static final Map<Object, Player> players = new HashMap<Object, Player>();

    /**
     * Returns a new player at once; the observer learns on the main thread that it is
     * initialised, after which the player logs in with the config's token.
     */
    public static Player getPlayer(final Config config, Object owner, final Player.InitializationObserver observer) {
        final Player player = new Player();
        players.put(owner, player);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(player);
                player.login(config.oauthToken);
            }
        });
        return player;
    }

    public static void destroyPlayer(Object owner) {
        Player player = players.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }
}
