package com.elvatro;

import com.facebook.rebound.SpringSystem;

/**
 * Process-wide source of SpringValues. All of them are stepped together on the main thread's
 * frame callbacks, so the first call must come from the main thread.
 */
public class SpringValueSystem {

    private static SpringValueSystem instance;

    private final SpringSystem springSystem = SpringSystem.create();

    public static SpringValueSystem getInstance() {
        if (instance == null) instance = new SpringValueSystem();
        return instance;
    }

    private SpringValueSystem() {
    }

    public SpringValue createSpringValue() {
        return new SpringValue(springSystem.createSpring());
    }
}
