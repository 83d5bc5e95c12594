/*
 * Shows PowerSaveFragment as the activity's whole content.
 */
package com.coloros.powermanager.fuelgaue;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.coloros.powermanager.fuelgaue.fragment.PowerSaveFragment;

/**
 * Hosts the power-save screen; the fragment gives the title.
 */
public class PowerSaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PowerSaveFragment()).commit();
        }
    }
}
