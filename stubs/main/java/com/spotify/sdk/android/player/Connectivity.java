// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

/**
 * The kind of network a player streams over.
 */
public enum Connectivity {
    OFFLINE, MOBILE, WIRELESS, WIRED;

    /**
     * Maps a connected network's ConnectivityManager type: the mobile types to MOBILE, Ethernet
     * to WIRED, any other (Wi-Fi, WiMAX, ...) to WIRELESS.
     */
    public static Connectivity fromNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return WIRED;
            default:
                return WIRELESS;
        }
    }
}
