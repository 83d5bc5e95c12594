/*
 * Controls the device flash LED. Opening and closing first try a platform flash manager reached by
 * reflection, then fall back to a shell command that writes 1 or 0 to /proc/qcom_flash; the LED
 * state itself is read back from that file. A FileObserver on the file posts MSG_FILE_CHANGED to
 * the handler, which re-reads the state into the shared FlashLightInfo, registers or drops the
 * phone state listener, and notifies the state listener. While the LED is on, call state changes
 * arrive as MSG_CALL_STATE_CHANGED and may switch it off.
 */
package com.coloros.flashlight.impl;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.coloros.callandmessage.IncomingCallAndMessage;
import com.coloros.callandmessage.OppoPhoneStateListener;
import com.coloros.flashlight.FlashLight;
import com.coloros.flashlight.FlashLightManager;
import com.coloros.flashlight.Log;
import com.oppo.rutils.RUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Implement for {@link FlashLightManager}, it's contain open, close,
 * getState， etc,.<br/>
 *
 * write led status to "/proc/qcom_flash"
 *
 * {@link #MSG_CALL_STATE_CHANGED} to close led when phone ringing and off-hook
 * {@link #MSG_FILE_CHANGED} monitoring "/proc/qcom_flash" status
 */
public class FlashLightManagerImpl implements FlashLightManager {
    private static final String TAG = "FlashLightHandler";
    private static final boolean DEBUG = Log.isDevelopMode();
    /**
     * The same path is read by getLedState, watched by LedCtrlFileListener and written by the
     * fallback shell commands.
     */
    static final String LED_CONTRL_PATH = "/proc/qcom_flash";
    static final int MSG_FILE_CHANGED = 1;
    static final int MSG_CALL_STATE_CHANGED = 2;
    private static final String FEATURE_CAMERA_ROTATE = "oppo.camera.rotate.support";
    private static final String FEATURE_CAMERA_AUTO_ROTATE = "oppo.is.rotate.camera.supported";

    /**
     * Set only by destroy; once true, file modifications are no longer posted to the handler.
     */
    private boolean mDestroy;
    /**
     * Reset on every real open from whether all SIM slots are idle, so a LED switched on during a
     * call is not switched off by that same call.
     */
    private boolean mCloseOnCallState = true;
    /**
     * Guards register and unregister so the listener is added at most once and removed only when
     * added.
     */
    private boolean mRegisterPhoneStateListener;
    /**
     * These reflection results are looked up lazily on the first open or close and reused
     * afterwards; any failure along the way sends the call to the shell fallback.
     */
    private Class<?> mOppoFlashLightManager;
    private Method mGetOppoFlashLightManager;
    private Object mOppoFlashLightManagerInstance;
    private Method mOpenFlashLight;
    private Method mCloseFlashLight;
    /**
     * Becomes true the first time a state is stored; until then getFlashLight reads the file
     * itself.
     */
    private volatile boolean mInitFlashLight;
    private final FileObserver mFileObserver;
    private Context mContext;
    private final Handler mHandler;
    private final FlashLightInfo mFlashLight;
    private final OppoPhoneStateListener mOppoPhoneStateListener;
    private FlashLightStateListener mListener;

    /**
     * If neither the argument nor the calling thread has a Looper, one is prepared for the calling
     * thread, and messages are handled only while that looper runs.
     */
    public FlashLightManagerImpl(Context context, Looper looper) {
        mContext = context;
        if (looper == null) {
            looper = Looper.myLooper();
        }
        if (looper == null) {
            Looper.prepare();
            looper = Looper.myLooper();
        }
        mHandler = new CHandler(this, looper);
        mOppoPhoneStateListener = new OppoPhoneStateListener(context);
        mFlashLight = new FlashLightInfo();
        mFileObserver = new LedCtrlFileListener();
        // Watching starts in the constructor, so file changes reach the handler from then on.
        mFileObserver.startWatching();
    }

    public FlashLightManagerImpl(Context context) {
        this(context, null);
    }

    /**
     * The weak reference lets the manager be collected while messages are still queued; such
     * messages are then dropped.
     */
    private static class CHandler extends Handler {
        private final WeakReference<FlashLightManagerImpl> mRef;

        public CHandler(FlashLightManagerImpl flm, Looper looper) {
            super(looper);
            mRef = new WeakReference<FlashLightManagerImpl>(flm);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FlashLightManagerImpl fm = mRef.get();
            if (fm == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CALL_STATE_CHANGED:
                    // arg2 holds the phone state and arg1 the event type, as packed by
                    // PhoneStateCallBackImpl.
                    switch (msg.arg2) {
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // Only ringing or off-hook closes the LED, and only when auto-off is
                            // enabled and the cached state reports on.
                            if (fm.mCloseOnCallState && fm.getFlashLight().isOn()) {
                                fm.close();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_FILE_CHANGED:
                    // The new state is read from the file, not carried in the message.
                    int state = fm.getLedState();
                    if (DEBUG) {
                        Log.d(TAG, "file changed led state " + state);
                    }
                    fm.setFlashLightState(state);
                    // isOn is true only for state 1, so any other value, such as 5, counts as off
                    // here and drops the phone listener.
                    if (!fm.mFlashLight.isOn()) {
                        fm.unregisterPhoneStateListener();
                    } else {
                        fm.registerPhoneStateListener();
                    }
                    if (fm.mListener != null) {
                        fm.mListener.onStateChanged(fm.mFlashLight);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    void setFlashLightState(int state) {
        if (!mInitFlashLight) {
            mInitFlashLight = true;
        }
        mFlashLight.setState(state);
    }

    /**
     * Forwards call events as messages so that closing happens on the handler's looper thread.
     */
    private final class PhoneStateCallBackImpl implements OppoPhoneStateListener.StateCallBack {

        @Override
        public void callback(int eventType, int phoneState, String incomingNumber) {
            if (DEBUG) {
                Log.d(TAG, "phone state changed callback");
            }
            if (mHandler != null) {
                mHandler.sendMessage(mHandler
                        .obtainMessage(MSG_CALL_STATE_CHANGED, eventType, phoneState));
            }
        }
    }

    private class LedCtrlFileListener extends FileObserver {

        public LedCtrlFileListener() {
            super(LED_CONTRL_PATH);
        }

        @Override
        public void onEvent(int mask, String path) {
            switch (mask) {
                case FileObserver.MODIFY: {
                    if (DEBUG) {
                        Log.d(TAG, "file modified.");
                    }
                    if (mDestroy) {
                        return;
                    }
                    // Only a message is posted; the file is read later on the handler thread.
                    mHandler.sendEmptyMessage(MSG_FILE_CHANGED);
                    break;
                }
                // The mask is compared for equality, so this case only logs and changes nothing.
                case FileObserver.ALL_EVENTS: {
                    if (DEBUG) {
                        Log.d(TAG, "ALL_EVENTS= " + mask);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void open() {
        setLedState(true);
    }

    @Override
    public void close() {
        setLedState(false);
    }

    /**
     * Reads the file first and does nothing if the LED is already in the wanted state. For on,
     * only state 1 counts as on. For off, 0 and 5 count as off: a read of 2 still triggers a
     * close, while 5 skips it.
     */
    private void setLedState(boolean on) {
        int state = getLedState();
        if (on) {
            if (!(1 == state)) {
                // according to the status of call to set the auto-off
                closeOnCallState(isPhoneStateIdle(mContext));
                // opening the LED, you need to monitor the status of incoming calls
                registerPhoneStateListener();

                try {
                    Log.i(TAG, "setLedState on");
                    // Reflect
                    if (mOppoFlashLightManager == null) {
                        mOppoFlashLightManager = Class.forName("android.os.OppoFlashLightManager");
                    }
                    if (mGetOppoFlashLightManager == null) {
                        mGetOppoFlashLightManager = mOppoFlashLightManager
                                .getMethod("getOppoFlashLightManager");
                    }
                    if (mOppoFlashLightManagerInstance == null) {
                        mOppoFlashLightManagerInstance = mGetOppoFlashLightManager.invoke(null);
                    }
                    if (mOpenFlashLight == null) {
                        mOpenFlashLight = mOppoFlashLightManager.getMethod("openFlashLight");
                    }
                    // Runs openFlashLight on the instance that the static getOppoFlashLightManager
                    // returned.
                    mOpenFlashLight.invoke(mOppoFlashLightManagerInstance);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "setLedState on RUtils, e = " + e);
                    // Fallback when any step of the reflective call throws, including when the
                    // class is missing.
                    RUtils.RUtilsCmd("echo 1 > /proc/qcom_flash");
                }
            }
        } else {
            if (!(0 == state || 5 == state)) {
                try {
                    Log.i(TAG, "setLedState off");
                    // Reflect
                    if (mOppoFlashLightManager == null) {
                        mOppoFlashLightManager = Class.forName("android.os.OppoFlashLightManager");
                    }
                    if (mGetOppoFlashLightManager == null) {
                        mGetOppoFlashLightManager = mOppoFlashLightManager
                                .getMethod("getOppoFlashLightManager");
                    }
                    if (mOppoFlashLightManagerInstance == null) {
                        mOppoFlashLightManagerInstance = mGetOppoFlashLightManager.invoke(null);
                    }
                    if (mCloseFlashLight == null) {
                        mCloseFlashLight = mOppoFlashLightManager.getMethod("closeFlashLight");
                    }
                    mCloseFlashLight.invoke(mOppoFlashLightManagerInstance);
                } catch (Exception e) {
                    Log.i(TAG, "setLedState off RUtils, e = " + e);
                    RUtils.RUtilsCmd("echo 0 > /proc/qcom_flash");
                }

                // The listener is dropped after the close attempt, whichever path performed it.
                unregisterPhoneStateListener();
            }
        }

        if (DEBUG) {
            Log.d(TAG, "setLedState = " + on);
        }
    }

    /**
     * Get current led state by reading file "/proc/qcom_flash".
     */
    @Override
    public int getLedState() {
        // Parses only the first line of the file. An empty file gives a null line, and parseInt
        // rejects it with NumberFormatException, so a read error, a missing file or non-numeric
        // text all return 0.
        BufferedReader reader = null;
        int state = 0;
        try {
            reader = new BufferedReader(new FileReader(LED_CONTRL_PATH));
            state = Integer.parseInt(reader.readLine());
        } catch (IOException e) {
            Log.e(TAG, "getLedState read file error!" + e.getMessage());
        } catch (NumberFormatException e) {
            Log.e(TAG, "getLedState read file error!" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        // Because of this side effect, any read of 0, including the one at the start of
        // setLedState, also unregisters the phone listener.
        if (state == 0) {
            // need unregister
            unregisterPhoneStateListener();
        }
        return state;
    }

    /*
     * return true when every sim slot reports state 0
     * */
    private boolean isPhoneStateIdle(Context context) {
        // On a single-SIM phone the second slot is treated as 0, meaning idle.
        int firstSimState;
        int secondSimState;
        if (IncomingCallAndMessage.isDoubleSimCardPhone(context)) {
            firstSimState = IncomingCallAndMessage.getSimStateGemini(context, 0);
            secondSimState = IncomingCallAndMessage.getSimStateGemini(context, 1);
        } else {
            firstSimState = IncomingCallAndMessage.getSimStateGemini(context, 0);
            secondSimState = 0;
        }
        android.util.Log.d("stork", "sim1PhoneState: " + firstSimState + " sim2PhoneState: " + secondSimState);
        // Example: slot states 0 and 2 give false, so an open made during that call disables
        // auto-off.
        return firstSimState == 0 && secondSimState == 0;
    }

    @Override
    public FlashLight getFlashLight() {
        // Lazily syncs with the file on the first call if no file change has been handled yet;
        // later calls return the cached object.
        if (!mInitFlashLight) {
            setFlashLightState(getLedState());
        }
        return mFlashLight;
    }

    /**
     * Registers a new callback instance each time the listener is re-registered.
     */
    private void registerPhoneStateListener() {
        if (!mRegisterPhoneStateListener) {
            mOppoPhoneStateListener.register(new PhoneStateCallBackImpl());
            mRegisterPhoneStateListener = true;
            if (DEBUG) {
                Log.d(TAG, "registerPhoneStateListener");
            }
        }
    }

    private void unregisterPhoneStateListener() {
        if (mRegisterPhoneStateListener) {
            mOppoPhoneStateListener.unregister();
            mRegisterPhoneStateListener = false;
            if (DEBUG) {
                Log.d(TAG, "unregisterPhoneStateListener");
            }
        }
    }

    @Override
    public void closeOnCallState(boolean close) {
        mCloseOnCallState = close;
    }

    @Override
    public void destroy() {
        // Set before close, so a MODIFY event caused by that close is not posted to the handler.
        mDestroy = true;
        close();
        if (mFileObserver != null) {
            // After this the manager no longer follows external changes to the file.
            mFileObserver.stopWatching();
        }
    }

    @Override
    public void setStateListener(FlashLightStateListener listener) {
        mListener = listener;
    }

    /**
     * Reports only whether the control file exists, not whether it can be written.
     */
    public static boolean supportCtrlFormFile() {
        File file = new File(LED_CONTRL_PATH);
        boolean support = file.exists();
        if (DEBUG) {
            Log.d(TAG, "supportCtrlFormFile = " + support);
        }
        return support;
    }

    /**
     * Checks the named system feature through the PackageManager.
     */
    public static boolean isSupportCameraRotate(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_CAMERA_ROTATE);
    }

    public static boolean isSupportCameraAutoRotate(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_CAMERA_AUTO_ROTATE);
    }
}
