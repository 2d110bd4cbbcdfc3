package com.elvatro;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with empty callbacks; users override only the ones they need.
 */
public abstract class AnimatorEventAdapter extends AnimatorListenerAdapter {
}
