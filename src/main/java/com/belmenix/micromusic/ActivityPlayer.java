package com.belmenix.micromusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry: starts the bubble service and closes at once, since the player lives in the
 * service's overlay windows.
 */
public class ActivityPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, ServicePlayer.class));
        finish();
    }
}
