package com.coloros.powermanager.fragment;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

import com.coloros.oppoguardelf.R;

/**
 * Battery level picker of the power-save screen: the level at which power save turns on, stored
 * in Settings.System power_save_open_level (user 0), which PowerSaveFragment reads.
 */
public class PowerSaveLevelPicker extends SeekBarPreference {
    private static final String KEY_OPEN_LEVEL = "power_save_open_level";
    private static final int DEFAULT_LEVEL = 15;

    private volatile boolean mOnRemove = false;

    public PowerSaveLevelPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_widget_seekbar_material);
        setTitle(R.string.power_save_open_level_title);
        setShowSeekBarValue(true);
        setDefaultValue(DEFAULT_LEVEL);
    }

    /**
     * A picker that is being removed stores no more changes. The next add clears the flag.
     */
    public void onRemove(boolean onRemove) {
        mOnRemove = onRemove;
    }

    @Override
    protected boolean persistInt(int value) {
        if (mOnRemove) {
            return false;
        }
        return Settings.System.putIntForUser(getContext().getContentResolver(), KEY_OPEN_LEVEL, value, 0);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return Settings.System.getIntForUser(getContext().getContentResolver(), KEY_OPEN_LEVEL,
                defaultReturnValue, 0);
    }
}
