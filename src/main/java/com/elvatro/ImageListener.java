/*
 * Callback for loads keyed by URL, where success gives the bitmap and its Source and failure gives
 * just the URL.
 */
package com.elvatro;

import android.graphics.Bitmap;

import com.handlerexploit.prime.utils.ImageManager.Source;

public interface ImageListener {
	public void onImageLoaded(String url, Bitmap bitmap, Source source);
	public void onLoadFailed(String url);
}
