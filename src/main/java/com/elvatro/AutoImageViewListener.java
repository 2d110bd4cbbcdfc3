/*
 * Callback contract for an AutoImageView load, where success passes the bitmap and its Source and
 * failure passes only the view.
 */
package com.elvatro;

import android.graphics.Bitmap;

import com.handlerexploit.prime.utils.ImageManager.Source;
import com.belmenix.common.AutoImageView;

public interface AutoImageViewListener {
	public void onViewLoaded(AutoImageView view, Bitmap bitmap, Source source);
	public void onViewFailed(AutoImageView view);
}
