/*
 * Callback that receives a status message as a single string.
 */
package com.elvatro;

public interface StatusListener {

    void onMessage(String data);

}
