/*
 * Robolectric shadow of ServiceManager that keeps binders registered through addService in a
 * static map. getService and checkService answer from that map first and fall back to the parent
 * shadow. reset clears the map along with the parent's state, so entries do not carry over between
 * tests.
 */
package com.android.surfaceflinger;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's ServiceManager ignores addService; this shadow keeps the binders a run adds
 * (the SurfaceFlinger stand-in) and answers getService and checkService with them.
 * Use with {@code @Config(shadows = ShadowServiceManagerWithAdded.class)}.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManagerWithAdded extends ShadowServiceManager {
    /**
     * Shared by every shadowed call in a run; a later addService under the same name replaces the
     * earlier binder.
     */
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder added = sAdded.get(name);
        // A name added during the run wins over anything the parent shadow knows; only unknown
        // names reach it.
        return added != null ? added : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder added = sAdded.get(name);
        return added != null ? added : ShadowServiceManager.checkService(name);
    }

    /**
     * Robolectric invokes this between tests.
     */
    @Resetter
    public static synchronized void reset() {
        sAdded.clear();
        ShadowServiceManager.reset();
    }
}
