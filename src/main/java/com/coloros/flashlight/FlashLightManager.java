package com.coloros.flashlight;

/**
 * Opens and closes the torch, reads its LED state and tells a listener when it changes.
 */
public interface FlashLightManager {
    void open();

    void close();

    /**
     * @return the state read from the LED control file: {@code 1} is on; {@code 0} is off.
     */
    int getLedState();

    FlashLight getFlashLight();

    /**
     * @param close true to close the torch when a call rings or goes off-hook.
     */
    void closeOnCallState(boolean close);

    /**
     * Closes the torch and stops watching its state.
     */
    void destroy();

    void setStateListener(FlashLightStateListener listener);

    interface FlashLightStateListener {
        void onStateChanged(FlashLight flashLight);
    }
}
