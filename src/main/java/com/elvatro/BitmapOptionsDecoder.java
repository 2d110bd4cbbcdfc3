/*
 * Contract for choosing BitmapFactory decode options from a stream or byte array and a target
 * width and height.
 */
package com.elvatro;

import android.graphics.BitmapFactory;

import java.io.InputStream;

public interface BitmapOptionsDecoder {
	public BitmapFactory.Options decodeOptions(InputStream is, int width, int height, byte[] data);
}
