/*
 * Restarts the Spotify player given at construction when a connectivity broadcast does not report
 * lost connectivity, first hiding the no-internet snack bar.
 */
package com.elvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.belmenix.micromusic.players.SpotifyPlayer;

public class ConnectivityReceiver extends BroadcastReceiver {

	public ConnectivityReceiver(final SpotifyPlayer player) {
		this.player = player;
	}

	final SpotifyPlayer player;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A null intent, or one without the no-connectivity extra, counts as connected, because
		// the extra defaults to false.
		if (intent == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false) {
			Log.d("n7.SpotifyPlayer", "Got connectivity ON event. Trying to init spotify player.");
			Utils.hideNoInternetSnack();
			SpotifyPlayer.startPlayer(player);
		}
	}

}
