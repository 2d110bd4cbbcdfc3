/*
 * Click listener that removes the clicked view from the WindowManager it was given;
 * showSourceTutorial uses it so a tap closes the overlay. Failures are printed, not thrown.
 */
package com.elvatro;

import android.view.View;
import android.view.WindowManager;

class RemoveViewClickListener implements View.OnClickListener {
	private final WindowManager windowManager;

	RemoveViewClickListener(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	@Override
	public void onClick(View v) {
		try {
			windowManager.removeView(v);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
