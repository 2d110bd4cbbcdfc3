package com.belmenix.micromusic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import com.belmenix.micromusic.providers.spotify.SpotifyWebApi;
import com.elvatro.LoginCallback;
import com.elvatro.MainThreadRunner;
import com.elvatro.Utils;

/**
 * Spotify sign-in by authorization code. The accounts service's authorize page opens in the
 * browser, which redirects to REDIRECT_URI; ActivitySpotifyLogin receives that and hands the code
 * back here. The overlay is hidden (result code 0) while the browser is in front and shown again
 * (code 1) once the code has been exchanged.
 */
public class SpotifyHelper {

    public static final String REDIRECT_URI = "micromusic://spotify-login";

    // The sign-in waiting for its redirect
    private static ResultReceiver resultReceiver;
    private static LoginCallback loginCallback;

    /**
     * With an access token already stored this answers success at once. Otherwise it opens the
     * authorize page; the accounts address is the pref_spotify_accounts preference, defaulting to
     * the one SpotifyWebApi has written.
     */
    public static void login(Context context, ResultReceiver receiver, LoginCallback callback) {
        if (Utils.getSpotifyAuth(context) != null) {
            callback.onLoginResult(true);
            return;
        }
        resultReceiver = receiver;
        loginCallback = callback;
        Uri uri = Uri.parse(SpotifyWebApi.accountsAddress() + "/authorize").buildUpon()
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", "user-library-read playlist-read-private streaming")
                .build();
        receiver.send(0, null);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Stores the code from the redirect (null when the user refused), exchanges it off the main
     * thread, then shows the overlay and tells the callback whether an access token now exists.
     */
    static void onRedirect(Context context, String code) {
        Utils.setSpotifyCode(context, code);
        final ResultReceiver receiver = resultReceiver;
        final LoginCallback callback = loginCallback;
        MainThreadRunner.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SpotifyWebApi.refreshToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.send(1, null);
                        callback.onLoginResult(Utils.getSpotifyAuth(ApplicationPlayer.getContext()) != null);
                    }
                });
            }
        }, "SpotifyLogin-Thread");
    }

    /**
     * Forgets the stored access token, refresh token and code.
     */
    public static void logout() {
        Context context = ApplicationPlayer.getContext();
        Utils.setSpotifyAuth(context, null);
        Utils.setSpotifyRefreshAuth(context, null);
        Utils.setSpotifyCode(context, null);
    }
}
