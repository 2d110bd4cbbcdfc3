package com.elvatro;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

/**
 * One spring-driven value. Setting the end value starts it moving there by the physics of its
 * settings; setting the current value jumps there without motion.
 */
public class SpringValue {

    private final Spring spring;

    SpringValue(Spring spring) {
        this.spring = spring;
    }

    public SpringValue setSettings(SpringSettings settings) {
        spring.setSpringConfig(settings.config);
        return this;
    }

    public SpringValue addListener(final SpringValueListener listener) {
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring s) {
                listener.onValueUpdate(SpringValue.this);
            }

            @Override
            public void onSpringAtRest(Spring s) {
                listener.onValueSettled(SpringValue.this);
            }

            @Override
            public void onSpringActivate(Spring s) {
                listener.onValueStarted(SpringValue.this);
            }

            @Override
            public void onSpringEndStateChange(Spring s) {
                listener.onTargetChanged(SpringValue.this);
            }
        });
        return this;
    }

    public SpringValue setCurrentValue(double value) {
        spring.setCurrentValue(value);
        return this;
    }

    public SpringValue setEndValue(double value) {
        spring.setEndValue(value);
        return this;
    }

    public double getCurrentValue() {
        return spring.getCurrentValue();
    }
}
