/*
 * Sends Android broadcasts that tell an installed scrobbler app when a track starts, when playback
 * pauses and when the play list completes. Each notify method checks the same preference, asks
 * detectScrobblerType which protocol to use, then builds an intent with that protocol's action and
 * extras and broadcasts it. The static lastTrack is the only state shared between calls: the
 * SimpleLastFm start message stores it, and the pause and completion messages reuse it, so those
 * two carry track metadata only after a start has been sent.
 */
package com.belmenix.micromusic.scrobbler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.model.Track;
import com.n7p.AppLog;
import com.n7p.PackageUtils;

/**
 * Implementation of different protocols of scrobble mechanisms. Protocols:
 * Last.fm, Simple Last.fm Scrobbler, Scrobble Droid.
 */
public class Scrobbler {

	/**
	 * Each value selects an intent action and extras layout inside the switch of every notify
	 * method.
	 */
	public enum ScrobblerType {
		LastFm, SimpleLastFm, ScrobbleDroid
	}

	private static Scrobbler instance = null;
	/**
	 * Stays null until notifyTrackStarted sends a SimpleLastFm message, and is written nowhere
	 * else; the pause and complete handlers read it back.
	 */
	private static Track lastTrack;

	private Scrobbler() {
	}

	public static Scrobbler getInstance() {
		// Created on first call; the object holds no fields of its own, so every caller shares the
		// static state.
		if (instance == null)
			instance = new Scrobbler();
		return instance;
	}

	/**
	 * An application notifies the Scrobbler that a track has started playing.
	 * 
	 * @param isPlaying
	 *            - selects the state reported to Simple Last.fm Scrobbler
	 *            (<tt>true</tt> sends state 1, <tt>false</tt> sends state 0).
	 */
	public void notifyTrackStarted(Context context, Track track,
			boolean isPlaying) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The preference defaults to false, so when it was never set nothing is broadcast; the
		// same gate opens the pause and complete methods.
		if (!prefs.getBoolean("pref_scrobbler_lastfm_key", false))
			return;

		ScrobblerType scrobblerType = detectScrobblerType(context);
		if (scrobblerType == null)
			return;

		Intent intent = null;
		switch (scrobblerType) {
		case LastFm:
			intent = new Intent("fm.last.android.metachanged");
			intent.putExtra("artist", track.artist);
			intent.putExtra("album", track.album);
			intent.putExtra("track", track.track);
			intent.putExtra("duration", track.duration);
			break;

		case SimpleLastFm:
			intent = new Intent("com.adam.aslfms.notify.playstatechanged");

			intent.putExtra("app-name", "BuMP Music Player");
			intent.putExtra("app-package", "com.belmenix.micromusic");

			intent.putExtra("artist", track.artist);
			intent.putExtra("album", track.album);
			intent.putExtra("track", track.track);
			// The cast binds before the division, and integer division drops the remainder, so
			// 215500 becomes 215.
			intent.putExtra("duration", (int) track.duration / 1000); // in seconds
			if (isPlaying)
				intent.putExtra("state", 1);
			else
				intent.putExtra("state", 0);
			
			// Stored only for this protocol, because only its pause and complete messages repeat
			// the track fields.
			Scrobbler.lastTrack = track;
			break;

		case ScrobbleDroid:
			intent = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
			// ScrobbleDroid is told playing=true here whatever isPlaying is.
			intent.putExtra("playing", true);
			intent.putExtra("artist", track.artist);
			intent.putExtra("track", track.track);
			intent.putExtra("secs", (int) track.duration / 1000);
			break;
		}

		AppLog.log("n7.BuMPScrobbler", "Sending 'start' to " + scrobblerType);
		// This broadcast goes through the application singleton, while the pause and complete
		// methods use the context passed in.
		ApplicationPlayer.getInstance().sendBroadcast(intent);
	}

	/**
	 * App notifies the scrobbler that the playback of current track has been
	 * paused.
	 */
	public void notifyPlaybackPaused(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (!prefs.getBoolean("pref_scrobbler_lastfm_key", false))
			return;

		ScrobblerType scrobblerType = detectScrobblerType(context);
		if (scrobblerType == null)
			return;

		Intent intent = null;
		switch (scrobblerType) {
		case LastFm:
			intent = new Intent("fm.last.android.playbackpaused");
			break;

		case SimpleLastFm:
			intent = new Intent("com.adam.aslfms.notify.playstatechanged");
			// Pause sends state 2; the track extras come from the last start message and are left
			// out if none was sent.
			intent.putExtra("state", 2);

			intent.putExtra("app-name", "BuMP Music Player");
			intent.putExtra("app-package", "com.belmenix.micromusic");

			if (Scrobbler.lastTrack != null) {
				intent.putExtra("artist", Scrobbler.lastTrack.artist);
				intent.putExtra("album", Scrobbler.lastTrack.album);
				intent.putExtra("track", Scrobbler.lastTrack.track);
				intent.putExtra("duration", (int) Scrobbler.lastTrack.duration / 1000); // in seconds
			}
			break;

		case ScrobbleDroid:
			intent = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
			intent.putExtra("playing", false);
			break;
		}
		
		AppLog.log("n7.BuMPScrobbler", "Sending 'pause' to " + scrobblerType);
		context.sendBroadcast(intent);
	}

	/**
	 * App notifies the scrobbler that it has finished playing all tracks from
	 * it's list.
	 */
	public void notifyPlaybackComplete(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (!prefs.getBoolean("pref_scrobbler_lastfm_key", false))
			return;

		ScrobblerType scrobblerType = detectScrobblerType(context);
		if (scrobblerType == null)
			return;
		
		Intent intent = null;
		switch (scrobblerType) {
		case LastFm:
			intent = new Intent("fm.last.android.playbackcomplete");
			break;

		case SimpleLastFm:
			// With no remembered track, the intent stays null and this protocol gets no completion
			// message.
			if (Scrobbler.lastTrack == null)
				break;
			
			intent = new Intent("com.adam.aslfms.notify.playstatechanged");
			intent.putExtra("state", 3);

			intent.putExtra("app-name", "BuMP Music Player");
			intent.putExtra("app-package", "com.belmenix.micromusic");
			
			if (Scrobbler.lastTrack != null) {
				// Each null text field is skipped on its own, so a track missing its album still
				// reports its artist and title.
				if (Scrobbler.lastTrack.artist != null)
					intent.putExtra("artist", Scrobbler.lastTrack.artist);
				if (Scrobbler.lastTrack.album != null)
					intent.putExtra("album", Scrobbler.lastTrack.album);
				if (Scrobbler.lastTrack.track != null)
					intent.putExtra("track", Scrobbler.lastTrack.track);
				intent.putExtra("duration", (int) Scrobbler.lastTrack.duration / 1000);
			}
			break;
		}

		// The intent is null for ScrobbleDroid, which has no case in this switch, and for
		// SimpleLastFm with no remembered track.
		if (intent != null)
			context.sendBroadcast(intent);
	}

	/**
	 * Detects which scrobbler is installed by checking for existence of Last.fm
	 * Scrobbler packages. If function can't detect any then it returns
	 * ScrobblerType.LastFm
	 * 
	 * @return type of installed scrobbler, ScrobblerType.LastFm if none
	 *         detected
	 */
	public static ScrobblerType detectScrobblerType(Context context) {
		// Packages are checked in a fixed order and the first one found wins: with both
		// fm.last.android and com.adam.aslfms installed, LastFm is chosen.
		if (PackageUtils.isPackageInstalled(context, "fm.last.android"))
			return ScrobblerType.LastFm;

		if (PackageUtils.isPackageInstalled(context, "com.adam.aslfms"))
			return ScrobblerType.SimpleLastFm;

		if (PackageUtils.isPackageInstalled(context,
				"net.jjc1138.android.scrobbler"))
			return ScrobblerType.ScrobbleDroid;

		return ScrobblerType.LastFm; // by default we send to 'last.fm'
	}
}
