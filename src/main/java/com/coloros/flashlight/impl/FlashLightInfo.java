package com.coloros.flashlight.impl;

import com.coloros.flashlight.FlashLight;

/**
 * Flash light info class corresponding to {@link com.coloros.flashlight.FlashLight}
 */
public class FlashLightInfo implements FlashLight {
    private int state;

    /**
     * Flash light is on or not.
     *
     * @return true if on.
     */
    @Override
    public boolean isOn() {
        // Only state 1 counts as on; any other value read from the file, including 0, reports off.
        return state == 1;
    }

    /**
     * Get current flash light's state.
     *
     * @return {@code 1} is on; {@code 0} is off.
     */
    @Override
    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }
}
