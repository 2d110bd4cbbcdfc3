package com.elvatro;

/**
 * Callbacks of a SpringValue: each step of its motion, the start of a motion, its coming to rest,
 * and a new end value.
 */
public interface SpringValueListener {

    void onValueUpdate(SpringValue spring);

    void onValueStarted(SpringValue spring);

    void onValueSettled(SpringValue spring);

    void onTargetChanged(SpringValue spring);

}
