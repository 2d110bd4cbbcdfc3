package com.elvatro;

import com.facebook.rebound.SpringConfig;

/**
 * Tension and friction of a spring, given in Origami units.
 */
public class SpringSettings {

    public static final SpringSettings DEFAULT = new SpringSettings(SpringConfig.defaultConfig);

    final SpringConfig config;

    private SpringSettings(SpringConfig config) {
        this.config = config;
    }

    public static SpringSettings of(double tension, double friction) {
        return new SpringSettings(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
    }
}
