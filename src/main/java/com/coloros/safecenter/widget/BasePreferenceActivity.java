/*
 * Does the same window setup as the plain base activity, but for preference screens and without
 * the fullscreen layout flags. It only acts when an action bar is showing.
 */
package com.coloros.safecenter.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.coloros.oppoguardelf.R;

@SuppressLint("Registered")
public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null && getActionBar().isShowing()) {
            int iconTint = getResources().getInteger(R.integer.theme_statusbar_icon_tint_boolean);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // When the theme integer is 1, the raw value 16 becomes the entire system UI
            // visibility, replacing whatever was set before.
            if (iconTint == 1) {
                getWindow().getDecorView().setSystemUiVisibility(16);
            }
        }
    }
}
