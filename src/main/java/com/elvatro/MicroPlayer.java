/*
 * Abstract base for playback backends: subclasses supply play, pause, stop and the position
 * queries, while this class owns the state, the event listener, a wake lock and a ProgressUpdater
 * thread started in the constructor. setState is the hub: it notifies the listener, and on PLAYING
 * wakes the progress thread, requests audio focus and acquires a partial wake lock, while any
 * other state releases the lock. release stops the progress thread and frees the lock, so it has
 * to be called when a player is discarded.
 */
package com.elvatro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ViewGroup;

import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.players.MicroPlayerState;

public abstract class MicroPlayer {

	public abstract void play();

	public abstract void play(String url);

	public abstract void pause();
	
	public abstract void stop();
	
	/**
	 * The base seek only reports pos to the listener with the last duration read by
	 * ProgressUpdater.resume, which stays -1 until the first PLAYING, and returns false.
	 */
	public boolean seekTo(int pos){
		if(listener != null) {
			listener.onProgress(pos, progressUpdater.duration);
		}
		return false;		
	}
	
	public abstract int getDuration();
	
	public abstract int getPosition();

	/**
	 * Assigning this field directly skips the listener notification and wake lock handling that
	 * setState does.
	 */
	public MicroPlayerState state = MicroPlayerState.IDLE;
	protected ViewGroup container;
	protected ResultReceiver resultReceiver;
	/**
	 * Package-private so ProgressHandler can read it for each progress message.
	 */
	PlayerEventListener listener;
	
	public MicroPlayer(ViewGroup container) {
		this.container = container;
		// The progress thread starts here and then waits until a PLAYING state wakes it.
		progressUpdater = new ProgressUpdater(this);
		progressUpdater.startThread();
	}
	
	private ProgressUpdater progressUpdater;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Ends the progress thread first, then releases the wake lock; exceptions from the release are
	 * only printed.
	 */
	public void release() {
		if (progressUpdater != null) {
			progressUpdater.terminate();
		}
		if(wakeLock != null) {
			try {
				wakeLock.release();
				Log.d("n7.MicroPlayer", "Wakelock: release");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public MicroPlayerState getState() {
		return state;
	}
	
	public void setListener(PlayerEventListener listener) {
		this.listener = listener;
	}
	
	public void setResultReceiver(ResultReceiver resultReceiver) {
		this.resultReceiver = resultReceiver;
	}
	
	@SuppressLint("Wakelock")
	public void setState(MicroPlayerState state) {
		// The state is stored before the listener runs, so getState inside the callback already
		// returns the new value.
		this.state = state;
		
		if (listener != null) {
			listener.onStateChanged(state);
		}
		
		if ( state == MicroPlayerState.PLAYING) {
			// resume reads duration and position for the new playback and wakes the waiting
			// progress thread.
			progressUpdater.resume();
			// The lock is created on the first PLAYING and reused for every later one.
			if(wakeLock == null) {
				PowerManager pm = (PowerManager) ApplicationPlayer.getContext().
						getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElvaTroAudioWakeLock");
				// One release ends however many acquires came before it.
				wakeLock.setReferenceCounted(false);
			}
			Log.d("n7.MicroPlayer", "Wakelock: acquire");
			// Audio focus is requested before the lock is acquired, on each transition to PLAYING.
			AudioFocusManager.getInstance().requestFocus();
			wakeLock.acquire();
		} else {
			if(wakeLock != null) {
				try {
					// The isHeld check skips release when the lock was never acquired or is
					// already released.
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
					Log.d("n7.MicroPlayer", "Wakelock: release");
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
