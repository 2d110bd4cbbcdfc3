/*
 * Background loop that reports playback progress while the player is PLAYING. The thread waits on
 * this object's monitor until resume, called from MicroPlayer.setState on PLAYING, reads duration
 * and position and notifies it; it then posts the position every 300 ms through ProgressHandler
 * until position reaches duration, the state leaves PLAYING or the player throws. terminate stops
 * the loop, drops pending messages and waits up to three seconds for the thread.
 */
package com.elvatro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belmenix.micromusic.players.MicroPlayerState;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressUpdater implements Runnable {
	
	final MicroPlayer player;
	private int position;
	int duration;
	private Handler handler;
	/**
	 * Atomic because run reads it on the updater thread while terminate clears it from another.
	 */
	private AtomicBoolean running;
	private Thread thread;
	
	public ProgressUpdater(MicroPlayer player) {
		this.player = player;
		this.running = new AtomicBoolean(false); 
		// With both at -1 the report loop does not run until resume reads real values.
		duration = -1;
		position = -1;
		handler = new ProgressHandler(this,Looper.getMainLooper());
	}
	
	@Override
	public void run() {
		running.set(true);
	    while(running.get()) {
	    	
    		try {
				// Sleep until resume() notifies that playback started
				synchronized (this) {
					// The check sits inside the monitor that resume holds while notifying, so a
					// resume that lands after the check still wakes this wait.
					if(player.getState() != MicroPlayerState.PLAYING) {
						this.wait();
					}
				}
			} catch (InterruptedException e1) { continue; }
    			    		
	    	try {	    		
		    	// Position advancing in real time: duration 180000 from position 0 gives about 600
		    	// reports at 300 ms apart.
		    	while(position < duration){
			        sendProgress(position, duration);
					try {
						Thread.sleep(300);
						// Leaving PLAYING breaks out to the wait above.
						if (player.getState() != MicroPlayerState.PLAYING) {
							break;
						}
						try {
							// An IllegalStateException from the player ends this round like a
							// state change.
							position = player.getPosition();
						} catch(IllegalStateException e) {
							break;
						}
					} catch (InterruptedException e) {
						break;
					}
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    }
	   

	}

	
	private void sendProgress(int position, int duration) {
		// handler is null after terminate, so no further reports are posted.
		if (handler != null) {
			handler.sendMessage(
					handler.obtainMessage(0,position,duration));
		}
	}
	
	public synchronized void resume() {
		if(player.getState() == MicroPlayerState.PLAYING) {
			try {
				// Duration is read only here, so the report loop uses the value from the most
				// recent resume.
				duration = player.getDuration();
				position = player.getPosition();
				sendProgress(position, duration);
			} catch(IllegalStateException e) {
				Log.w("n7.MicroPlayer", "Cannot get duration! State invalid.");
			}
		}
		this.notify();
	}

	public void startThread() {
		thread = new Thread(this, "ProgressUpdateThread");
		thread.start();
	}
	
	public void terminate() {
		// Pending messages are removed and the handler cleared before the thread is stopped, so
		// sendProgress stops posting.
		handler.removeMessages(0);		
		handler = null;
		running.set(false);
		try {
			// The interrupt wakes the thread from wait or sleep; join waits at most 3000 ms.
			thread.interrupt();
		    thread.join(3000);
		} catch (InterruptedException e) {}
	}
		
}
