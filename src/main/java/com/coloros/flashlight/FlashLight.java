package com.coloros.flashlight;

/**
 * The torch as the manager last saw it.
 */
public interface FlashLight {
    /**
     * @return true if the torch is on.
     */
    boolean isOn();

    /**
     * @return {@code 1} is on; {@code 0} is off.
     */
    int getState();
}
