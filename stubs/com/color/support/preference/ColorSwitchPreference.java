/*
 * Stand-in for the maker's UI library: its styled switch row, a plain SwitchPreference.
 */
package com.color.support.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

public class ColorSwitchPreference extends SwitchPreference {
    public ColorSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
