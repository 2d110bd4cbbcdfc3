/*
 * Contract for a bitmap cache keyed by strings, with put, lookup and removal.
 */
package com.elvatro;

import android.graphics.Bitmap;

public interface ImageCache {
	public Bitmap put(String key, Bitmap value);
	public Bitmap get(String key);
	public void remove(String key);
}
