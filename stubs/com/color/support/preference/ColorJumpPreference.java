/*
 * Stand-in for the maker's UI library: its styled row that opens another screen, a plain Preference.
 */
package com.color.support.preference;

import android.content.Context;

import androidx.preference.Preference;

public class ColorJumpPreference extends Preference {
    public ColorJumpPreference(Context context) {
        super(context);
    }
}
