package com.coloros.callandmessage;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Reports each call-state change of the phone to one callback, on the main thread, while
 * registered.
 */
public class OppoPhoneStateListener {
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public interface StateCallBack {
        /**
         * @param eventType      the event listened for, {@link PhoneStateListener#LISTEN_CALL_STATE}.
         * @param phoneState     the call state, e.g. {@link TelephonyManager#CALL_STATE_RINGING}.
         * @param incomingNumber the ringing number, or empty.
         */
        void callback(int eventType, int phoneState, String incomingNumber);
    }

    public OppoPhoneStateListener(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Replaces the callback registered before, if any.
     */
    public void register(final StateCallBack callBack) {
        unregister();
        mPhoneStateListener = new PhoneStateListener(mContext.getMainExecutor()) {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                callBack.callback(LISTEN_CALL_STATE, state, incomingNumber);
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void unregister() {
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }
}
