/*
 * Stand-in for the device framework's per-uid network firewall (a vendor addition to android.net,
 * not in AOSP): it keeps the policy it is told for each uid, as the device would enforce it.
 * Policies: 0 none, 1 reject mobile data, 2 reject Wi-Fi, 4 reject all networks.
 */
package android.net;

import java.util.HashMap;

public class OppoNetworkingControlManager {
    private static final OppoNetworkingControlManager sInstance = new OppoNetworkingControlManager();
    private final HashMap<Integer, Integer> mUidPolicies = new HashMap<Integer, Integer>();

    public static OppoNetworkingControlManager getOppoNetworkingControlManager() {
        return sInstance;
    }

    public synchronized void setUidPolicy(int uid, int policy) {
        mUidPolicies.put(uid, policy);
    }

    public synchronized int getUidPolicy(int uid) {
        Integer policy = mUidPolicies.get(uid);
        return policy == null ? 0 : policy;
    }
}
