/*
 * Main-looper handler bound to one dialog that dismisses it when any message arrives;
 * Utils.dismissQuietly creates one per dialog and sends it a single empty message.
 */
package com.elvatro;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DismissHandler extends Handler {
	private final DialogInterface dialog;

	DismissHandler(Looper looper, DialogInterface dialog) {
		super(looper);
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// An IllegalArgumentException from dismiss is ignored, so it never propagates out of the
		// message handling.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) { }
	}
}
