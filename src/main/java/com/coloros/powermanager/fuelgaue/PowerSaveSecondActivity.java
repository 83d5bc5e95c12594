package com.coloros.powermanager.fuelgaue;

import android.os.Bundle;

import com.coloros.oppoguardelf.R;
import com.coloros.safecenter.widget.BasePreferenceActivity;

/**
 * The default-optimization screen of power save: what turning power save on changes.
 */
public class PowerSaveSecondActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.power_save_default_optimization);
        addPreferencesFromResource(R.xml.power_save_default_optimization);
    }
}
