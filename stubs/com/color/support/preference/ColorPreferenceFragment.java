/*
 * Stand-in for the maker's UI library: its styled PreferenceFragmentCompat. Subclasses that build
 * their screen in code need no preferences resource, so onCreatePreferences is not abstract here.
 */
package com.color.support.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class ColorPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
