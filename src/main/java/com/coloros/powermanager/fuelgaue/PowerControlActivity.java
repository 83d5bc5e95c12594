/*
 * Builds the usage detail screen from the launching intent's extras, setting each TextView once in
 * onCreate. The times line depends on drainType. An app shows its active, foreground and
 * background times. A small app shows only its active time. Any other type shows its foreground
 * time.
 */
package com.coloros.powermanager.fuelgaue;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.util.BatteryPowerHelper;
import com.coloros.powermanager.util.PowerUtils;
import com.coloros.safecenter.widget.BaseActivity;

/**
 * The battery usage detail of one row of the usage lists, from the extras the lists send: the
 * row's title, its day (callingSource 0 today, 1 yesterday, 2 the day before), its power and its
 * times.
 */
public class PowerControlActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_control_activity);
        Intent intent = getIntent();
        // The caller may pass its own title resource. Without one, the generic usage detail title
        // is used.
        setTitle(intent.getIntExtra("navigate_title_id", R.string.power_usage_details));

        // Indexed by callingSource, which must be 0, 1 or 2. A missing extra gives 0, which is
        // today.
        int[] days = {R.string.power_usage_today, R.string.power_usage_yesterday,
                R.string.power_usage_day_before};
        String drainType = intent.getStringExtra("drainType");
        // Missing times default to 0, which formatTime shows as 00:00.
        long foregroundTime = intent.getLongExtra(PowerUtils.EXTRA_FOREGROUND_TIME, 0);
        long backgroundTime = intent.getLongExtra(PowerUtils.EXTRA_BACKGROUND_TIME, 0);
        long foreActTime = intent.getLongExtra(PowerUtils.EXTRA_FORE_ACT_TIME, 0);
        String times;
        if (BatteryPowerHelper.DRAIN_TYPE_APP.equals(drainType)) {
            times = getString(R.string.power_detail_app_times, formatTime(foreActTime),
                    formatTime(foregroundTime), formatTime(backgroundTime));
        } else if (BatteryPowerHelper.DRAIN_TYPE_SMALL_APP.equals(drainType)) {
            times = getString(R.string.power_detail_usage_time, formatTime(foreActTime));
        } else {
            times = getString(R.string.power_detail_usage_time, formatTime(foregroundTime));
        }
        ((TextView) findViewById(R.id.power_detail_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.power_detail_day)).setText(days[intent.getIntExtra("callingSource", 0)]);
        ((TextView) findViewById(R.id.power_detail_power)).setText(getString(R.string.power_detail_power,
                intent.getDoubleExtra(PowerUtils.EXTRA_POWER, 0)));
        ((TextView) findViewById(R.id.power_detail_times)).setText(times);
        ((TextView) findViewById(R.id.power_detail_package)).setText(intent.getStringExtra("pkgName"));
    }

    /**
     * The extras are in milliseconds, but formatElapsedTime takes seconds and drops the remainder:
     * 90500 ms becomes 90 s, shown as 01:30.
     */
    private static String formatTime(long timeMs) {
        return DateUtils.formatElapsedTime(timeMs / 1000);
    }
}
