package com.coloros.powermanager.fuelgaue.base;

import android.os.Bundle;
import android.view.View;

import com.color.support.preference.ColorPreferenceFragment;

/**
 * Base of the settings fragments that name their own screen: the host activity shows getTitle()
 * as its title once the fragment's view exists.
 */
public abstract class BasePreferenceFragment extends ColorPreferenceFragment {

    public abstract String getTitle();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(getTitle());
    }
}
