/*
 * Main-looper handler that passes progress messages from ProgressUpdater to the player's listener,
 * position in arg1 and duration in arg2, so the callback runs on that looper rather than on the
 * updater thread.
 */
package com.elvatro;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProgressHandler extends Handler {
	final ProgressUpdater owner;

	ProgressHandler(ProgressUpdater progressUpdater, Looper mainLooper) {
		super(mainLooper);
		this.owner = progressUpdater;
	}

	@Override
	public void handleMessage(Message msg) {
		// The listener is read for each message, so one set or cleared later is honoured.
		PlayerEventListener listener = owner.player.listener;
		if(listener != null) {
	        listener.onProgress(msg.arg1, msg.arg2);
		}
	}
}
