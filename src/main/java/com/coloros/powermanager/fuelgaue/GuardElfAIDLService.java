/*
 * Hands clients an IGuardElfAIDLInterface binder that switches power-save mode and serves named
 * lists. onBind fetches the ColorOsPowerSaveMode, UploadDataUtil and GuardElfDataManager
 * singletons before returning mBinder, so binder calls find them non-null only after a bind. A
 * power-save change first uploads an enter or exit event and then sets the mode, all under
 * mPowerSaveSwitchThreadLock.
 */
package com.coloros.powermanager.fuelgaue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.coloros.oppoguardelf.GuardElfDataManager;
import com.coloros.oppoguardelf.IGuardElfAIDLInterface;
import com.coloros.oppoguardelf.UploadDataUtil;
import com.coloros.util.OppoLog;

import java.util.List;

public class GuardElfAIDLService extends Service {

    private UploadDataUtil mUploadUtil = null;
    private ColorOsPowerSaveMode mPowerSave;
    private GuardElfDataManager mGuardElfDataManager = null;
    /**
     * Guards the assignment of mUploadUtil and each power-save switch, so concurrent binder calls
     * change the mode one at a time.
     */
    private Object mPowerSaveSwitchThreadLock = new Object();

    @Override
    public IBinder onBind( Intent intent ) {
        mPowerSave = ColorOsPowerSaveMode.getInstance( this );
        synchronized ( mPowerSaveSwitchThreadLock ) {
            mUploadUtil = UploadDataUtil.getInstance( this );
        }
        mGuardElfDataManager = GuardElfDataManager.getInstance( this );
        return mBinder;
    }

    private IGuardElfAIDLInterface.Stub mBinder = new IGuardElfAIDLInterface.Stub() {
        @Override
        public void onChiefPrefChanged( boolean enabled ) {
            onPrefChanged( enabled );
        }

        @Override
        public List<String> getList( String lst ) {
            OppoLog.d( "AIDL" , "getList " + lst );
            // Passes the caller's key straight to GuardElfDataManager and returns its list as
            // given.
            return mGuardElfDataManager.getList( lst );
        }

    };

    private void onPrefChanged( boolean enabled ) {
        synchronized ( mPowerSaveSwitchThreadLock ) {
            OppoLog.v( "AIDL" , "power save mode " + enabled );
            if ( enabled ) {
                mUploadUtil.doUploadEnterPowerSave( "Battery" );
            } else {
                mUploadUtil.doUploadExitPowerSave( "Battery" , -1 );
            }
            mPowerSave.setPowerSaveMode( enabled , false , false );
        }
    }
}
