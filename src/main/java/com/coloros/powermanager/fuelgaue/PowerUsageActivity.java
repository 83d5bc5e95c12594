/*
 * Shows the three daily usage lists as pages of a ViewPager, one preference fragment per day, each
 * titled from TAB_TITLES.
 */
package com.coloros.powermanager.fuelgaue;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fragment.PreferenceFragment1;
import com.coloros.powermanager.fragment.PreferenceFragment2;
import com.coloros.powermanager.fragment.PreferenceFragment3;

/**
 * The battery usage screen: today's, yesterday's and the day before's lists as tabs.
 */
public class PowerUsageActivity extends AppCompatActivity {
    /**
     * The length of this array sets the page count, and its order sets the tab titles. Position 0
     * is today.
     */
    private static final int[] TAB_TITLES = {R.string.power_usage_today, R.string.power_usage_yesterday,
            R.string.power_usage_day_before};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_usage_activity);
        ViewPager pager = findViewById(R.id.power_usage_pager);
        // A limit of 3 − 1 = 2 keeps all three pages alive, so switching tabs never rebuilds a
        // list.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new PreferenceFragment1();
                } else if (position == 1) {
                    return new PreferenceFragment2();
                }
                // Every position other than 0 and 1 gets this fragment. With three pages, that is
                // only position 2.
                return new PreferenceFragment3();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
    }
}
