/*
 * Receives the new player class after a successful switchPlayer and each state other than
 * END_OF_TRACK.
 */
package com.elvatro;

import com.belmenix.micromusic.players.MicroPlayerState;

public interface PlayerSwitchListener {
	
	public void onPlayerSwitched(Class<? extends MicroPlayer> playerClass);
	
	public void onStateChanged(MicroPlayerState state);

}
