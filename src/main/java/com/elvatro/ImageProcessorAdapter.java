/*
 * Turns a plain KeyedImageListener into an ImageProcessor that forwards callbacks and the key to
 * it and otherwise does nothing. It accepts every size, returns bitmaps unchanged, and reports a
 * null id, zero size limits and ARGB_8888.
 */
package com.elvatro;

import android.graphics.Bitmap;

import com.handlerexploit.prime.utils.ImageManager.Source;

public class ImageProcessorAdapter implements ImageProcessor {
	private KeyedImageListener delegate;
	
	/**
	 * The listener is not null-checked, so a null one fails only when a callback or getKey runs.
	 */
	public ImageProcessorAdapter(KeyedImageListener listener) {
		this.delegate = listener;
	}
	
	@Override
	public void onImageLoaded(String url, Bitmap bitmap, Source source) {
		this.delegate.onImageLoaded(url, bitmap, source);
	}

	@Override
	public void onLoadFailed(String url) {
		this.delegate.onLoadFailed(url);
	}

	@Override
	public String getKey() {
		return this.delegate.getKey();
	}

	@Override
	public boolean accepts(int size) {
		return true;
	}
	
	@Override
	public Bitmap transform(Bitmap bitmap) {
		return bitmap;
	}

	@Override
	public int getMaxWidth() {
		return 0;
	}

	@Override
	public int getMaxHeight() {
		return 0;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public Bitmap.Config getConfig() {
		return Bitmap.Config.ARGB_8888;
	}
}
