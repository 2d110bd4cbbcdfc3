/*
 * PlayerController's player listener: it mirrors track, progress and state onto the controller's
 * views and keeps the ongoing player notification current under one fixed id, so each notify
 * replaces the previous notification. It keeps the current track and the playing flag between
 * callbacks because every notification is rebuilt from both. On END_OF_TRACK it advances the queue
 * instead of forwarding the state to the switch listener.
 */
package com.elvatro;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.players.MicroPlayerState;

class NotificationPlayerListener implements PlayerEventListener {
	private Track currentTrack;
	/**
	 * Last playing flag; onTrackChanged reuses it so a track change does not alter the play or
	 * pause look of the notification.
	 */
	private boolean playing;
	final PlayerController owner;

	NotificationPlayerListener(PlayerController playerController) {
		this.owner = playerController;
	}

	@Override
	public void onTrackChanged(Track track) {
		if(track != null) {
			owner.titleView.setText(track.track);
			owner.artistView.setText(track.artist);
			owner.albumArt.setImageUrl(track.artworkPath);
		} else {
			owner.titleView.setText("");
			owner.artistView.setText("");
			owner.albumArt.setImageResource(R.drawable.ic_default);
			owner.albumArt.setPlayerState(MicroPlayerState.IDLE);
		}
		// Progress goes back to 0 on every track change, null included.
		owner.albumArt.animateProgress(0);
		currentTrack = track;
		owner.notificationManager.notify(12456421,
				Utils.createPlayerNotification(currentTrack, playing));
	}

	@Override
	public void onProgress(int position, int duration) {
		// Fraction of the track played: position 30000 with duration 120000 gives 0.25.
		owner.albumArt.animateProgress((float)position / (float)duration);
	}

	@Override
	public void onStateChanged(MicroPlayerState state) {
		owner.albumArt.setPlayerState(state);
		if(state == MicroPlayerState.PLAYING) {
			playing = true;
			owner.playPauseButton.setImageResource(R.drawable.ic_pause);
			// The start of currentTrack is reported each time PLAYING arrives, including a resume
			// after pause.
			TrackTracker.getInstance().onTrackStarted(currentTrack);
		} else {
			playing = false;
			owner.playPauseButton.setImageResource(R.drawable.ic_play);
		}
		owner.notificationManager.notify(12456421,
				Utils.createPlayerNotification(currentTrack, playing));
		// END_OF_TRACK goes only to playNext(true); when the queue runs out, playNext calls back
		// here with IDLE, which then reaches switchListener.
		if(state == MicroPlayerState.END_OF_TRACK) {
			owner.playNext(true);
		} else {
			owner.switchListener.onStateChanged(state);
		}
		
	}

}
