/*
 * Callback for queue index changes; PlayerController hands it to Queue.setListener.
 */
package com.elvatro;

public interface IndexChangeListener {

    public void onIndexChanged(int index);
}
