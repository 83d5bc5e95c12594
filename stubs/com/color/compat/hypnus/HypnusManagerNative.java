/*
 * Stand-in for the maker's compat wrapper of the Hypnus daemon (a device).
 * The bench-mode state comes from a system property; an empty one is an API the ROM lacks.
 */
package com.color.compat.hypnus;

import android.os.SystemProperties;

import com.color.util.UnSupportedApiVersionException;

public class HypnusManagerNative {
    public String hypnusGetBenchModeState() throws UnSupportedApiVersionException {
        String state = SystemProperties.get("sys.hypnus.bench.state", "");
        if (state.isEmpty()) {
            throw new UnSupportedApiVersionException("hypnusGetBenchModeState");
        }
        return state;
    }
}
