/*
 * Callback contract reporting whether an AutoImageView2 finished loading with a bitmap or failed.
 */
package com.elvatro;

import android.graphics.Bitmap;

import com.belmenix.common.AutoImageView2;

public interface AutoImageView2Listener {
	public void onView2Loaded(AutoImageView2 view, Bitmap bitmap);
	public void onView2Failed(AutoImageView2 view);
}
