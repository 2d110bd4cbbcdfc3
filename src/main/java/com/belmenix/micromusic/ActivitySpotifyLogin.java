package com.belmenix.micromusic;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the sign-in redirect micromusic://spotify-login?code=... from the browser, hands the
 * code to SpotifyHelper and closes.
 */
public class ActivitySpotifyLogin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpotifyHelper.onRedirect(this, getIntent().getData().getQueryParameter("code"));
        finish();
    }
}
