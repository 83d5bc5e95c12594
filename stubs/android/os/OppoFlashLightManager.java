/*
 * Stand-in for the device's torch service client (a device; android-all has no
 * class by this name, so this one is loaded). The LED level it was last told to set is kept in
 * the system property sys.flashlight.led ("1" on, "0" off), so a run can see what the device did.
 */
package android.os;

public class OppoFlashLightManager {
    private static final String LED_PROPERTY = "sys.flashlight.led";
    private static OppoFlashLightManager sInstance;

    public static synchronized OppoFlashLightManager getOppoFlashLightManager() {
        if (sInstance == null) {
            sInstance = new OppoFlashLightManager();
        }
        return sInstance;
    }

    public void openFlashLight() {
        SystemProperties.set(LED_PROPERTY, "1");
    }

    public void closeFlashLight() {
        SystemProperties.set(LED_PROPERTY, "0");
    }
}
