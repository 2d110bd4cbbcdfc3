/*
 * Callbacks about the track on show, playback progress and state changes;
 * NotificationPlayerListener implements it and ProgressHandler delivers onProgress on the main
 * looper.
 */
package com.elvatro;

import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.players.MicroPlayerState;

public interface PlayerEventListener {
	
	public void onTrackChanged(Track track);
	
	public void onProgress(int position, int duration);
	
	public void onStateChanged(MicroPlayerState state);

}
