/*
 * Dialog button listener that logs out through SpotifyHelper; showPremiumDialog attaches it to the
 * positive button.
 */
package com.elvatro;

import android.content.DialogInterface;

import com.belmenix.micromusic.SpotifyHelper;

class LogoutClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        SpotifyHelper.logout();
    }
}
