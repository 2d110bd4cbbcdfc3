/*
 * Image listener that also exposes a key identifying it.
 */
package com.elvatro;

public interface KeyedImageListener extends ImageListener {
	public String getKey();
}
