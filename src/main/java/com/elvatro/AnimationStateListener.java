/*
 * Callbacks fired when an animated element is shown, hidden or dismissed.
 */
package com.elvatro;

public interface AnimationStateListener {

    void onShown();

    void onHidden();

    void onDismissed();

}
