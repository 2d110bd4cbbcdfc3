/*
 * Image listener that also decides by size whether to take an image, and how to transform, bound
 * and configure it.
 */
package com.elvatro;

import android.graphics.Bitmap;

public interface ImageProcessor extends KeyedImageListener {
	public boolean accepts(int size);
	public Bitmap transform(Bitmap bitmap);
	
	public String getId();
	
	public int getMaxWidth();
	public int getMaxHeight();
	
	public Bitmap.Config getConfig();
}
