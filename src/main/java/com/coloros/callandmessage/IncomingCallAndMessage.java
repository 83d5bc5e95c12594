package com.coloros.callandmessage;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Call state of the phone's SIM slots, from the telephony service.
 */
public class IncomingCallAndMessage {

    public static boolean isDoubleSimCardPhone(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getActiveModemCount() > 1;
    }

    /**
     * @param slotId SIM slot, 0 or 1.
     * @return the call state of the subscription in that slot, one of
     * {@link TelephonyManager#CALL_STATE_IDLE}, {@link TelephonyManager#CALL_STATE_RINGING} and
     * {@link TelephonyManager#CALL_STATE_OFFHOOK}; an empty slot is idle.
     */
    public static int getSimStateGemini(Context context, int slotId) {
        int subId = SubscriptionManager.getSubscriptionId(slotId);
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.createForSubscriptionId(subId).getCallStateForSubscription();
    }
}
