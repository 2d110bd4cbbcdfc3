package com.elvatro;

/**
 * The named thread that reports playback progress or refreshes the Spotify token.
 */
public class ProgressThread extends Thread {

	public ProgressThread(Runnable runnable, String name) {
		super(runnable, name);
	}
}
