/*
 * Contract for a bitmap-to-bitmap transformation that is identified by a string id.
 */
package com.elvatro;

import android.graphics.Bitmap;

public interface BitmapTransform {
	public Bitmap transform(Bitmap bitmap);
	public String getId();
}
