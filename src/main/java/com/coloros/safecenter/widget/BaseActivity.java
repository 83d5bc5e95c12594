/*
 * Sets up window decoration only when an action bar exists and is showing. It lets the window draw
 * system bar backgrounds, lays content out under the system bars, and may then apply a system UI
 * visibility value chosen by a theme integer resource.
 */
package com.coloros.safecenter.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.coloros.oppoguardelf.R;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null && getActionBar().isShowing()) {
            int iconTint = getResources().getInteger(R.integer.theme_statusbar_icon_tint_boolean);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (iconTint == 1) {
                // setSystemUiVisibility replaces the whole visibility value, so this call drops
                // the fullscreen and stable layout flags set just above whenever the theme integer
                // is 1.
                getWindow().getDecorView().setSystemUiVisibility(16);
            }
        }
    }
}
