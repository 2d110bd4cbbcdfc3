/*
 * States a player reports, from idle through playback to destruction.
 */
package com.belmenix.micromusic.players;

public enum MicroPlayerState
{
   IDLE,
   PLAYING,
   PAUSED,
   ERROR,
   END_OF_TRACK, 
   DESTROYED
}
