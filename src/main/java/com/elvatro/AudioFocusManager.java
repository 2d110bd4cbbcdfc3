package com.elvatro;

import android.content.Context;
import android.media.AudioManager;

import com.belmenix.micromusic.ApplicationPlayer;

/**
 * Holds the music audio focus for the player.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

	private static AudioFocusManager instance;

	private boolean hasFocus;
	private boolean lost;

	public static AudioFocusManager getInstance() {
		if (instance == null) {
			instance = new AudioFocusManager();
		}
		return instance;
	}

	/**
	 * Asks for music focus unless it is held.
	 */
	@SuppressWarnings("deprecation")
	public void requestFocus() {
		if (!hasFocus) {
			AudioManager audioManager = (AudioManager) ApplicationPlayer.getContext().
					getSystemService(Context.AUDIO_SERVICE);
			hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}

	/**
	 * Asks again only when the focus was lost since it was held.
	 */
	public void refresh() {
		if (lost) {
			requestFocus();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		hasFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
		lost = !hasFocus;
	}
}
