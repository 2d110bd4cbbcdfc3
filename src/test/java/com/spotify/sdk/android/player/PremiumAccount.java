package com.spotify.sdk.android.player;

/**
 * Lets a test make the player stand-in's account Spotify Premium (or free again).
 */
public class PremiumAccount {
    public static void set(boolean premium) {
        Spotify.premium = premium;
    }
}
