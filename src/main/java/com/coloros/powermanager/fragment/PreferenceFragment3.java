/*
 * Shows the same kind of sorted PowerSipper preference list as PreferenceFragment2, with the same
 * loading-view swap and detail-screen navigation. The difference is in the snapshot offsets passed
 * to BatteryPowerHelper, each one higher, and in the callingSource extra. onViewCreated shows the
 * loading view and calls updateFragmentContent. Its worker merges snapshots in
 * getYestodayBatteryStats, adds small-app entries, sorts and fills a detached PreferenceScreen,
 * then posts to mHandler to attach it. onDestroyView interrupts a running worker, and the posted
 * task skips its work when the view is already gone.
 */
package com.coloros.powermanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.color.support.preference.ColorPreferenceFragment;
import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fuelgaue.PowerControlActivity;
import com.coloros.powermanager.fuelgaue.PowerGaugePreference;
import com.coloros.powermanager.util.BatteryPowerHelper;
import com.coloros.powermanager.util.PowerSipper;
import com.coloros.powermanager.util.PowerUtils;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * onCreate must run before onViewCreated starts the worker, because the worker and
 * onPreferenceTreeClick both use mContext.
 */
public class PreferenceFragment3 extends ColorPreferenceFragment {

    private static String TAG = "PreferenceFragment3";

    private Context mContext;
    private PreferenceGroup mPreferenceGroup;
    /**
     * Last started worker; onDestroyView only interrupts and nulls it when it is still alive.
     */
    private Thread mWorkThread;
    /**
     * Bound to the Looper of the thread that constructs the fragment, which is where the worker's
     * result task runs.
     */
    private Handler mHandler = new Handler();

    /**
     * Visible while the worker runs; hidden again by the posted task at the same moment the list
     * is shown.
     */
    private View mLoadingView;
    /**
     * Inflated pm_fragment root placed beside the list; after onViewCreated only mLoadingView,
     * found inside it, is used.
     */
    private View mView;
    private RecyclerView mListView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        OppoLog.d(TAG, "onCreate");
        // The activity is reused as the context on the worker thread and for the detail Intent.
        mContext = getActivity();
    }

    /**
     * Every call creates and starts a fresh thread; a failed start is only logged, leaving the
     * loading view up and the list hidden.
     */
    private void updateFragmentContent() {
        mWorkThread = new Thread() {
            public void run() {
                // Gives the worker a Looper, though loop() is never run on it.
                Looper.prepare();
                OppoLog.d(TAG, "updateFragmentContent 3");
                // Everything is built on the worker against a screen that is not yet attached to
                // the fragment.
                final PreferenceScreen screen = getPreferenceManager()
                        .createPreferenceScreen(mContext);
                mPreferenceGroup = new PreferenceCategory(
                        mContext);
                mPreferenceGroup.setLayoutResource(R.layout.oppo_preference_category_layout_without_divider_local);
                screen.addPreference(mPreferenceGroup);

                // Main entries go to data; the small-app breakdown is collected separately and
                // merged only when a total exists.
                ArrayList<PowerSipper> data = new ArrayList<PowerSipper>();
                ArrayList<PowerSipper> smallAppPowerData = new ArrayList<PowerSipper>();
                getYestodayBatteryStats(data, false);
                // A non-null small-app total triggers a second snapshot pass with the flag set.
                // Its entries, after reCalSmallAppPower, replace the total; if none were fetched
                // or none survive recalculation, the total is kept as one entry.
                PowerSipper smappApp = BatteryPowerHelper.getSmallAppTotalPower(data);
                if (smappApp != null) {
                    getYestodayBatteryStats(smallAppPowerData, true);
                    if (smallAppPowerData.size() > 0) {
                        BatteryPowerHelper.reCalSmallAppPower(smappApp, smallAppPowerData);
                        if (smallAppPowerData.size() > 0) {
                            data.addAll(smallAppPowerData);
                        } else {
                            data.add(smappApp);
                        }
                    } else {
                        data.add(smappApp);
                    }
                }

                // A worker whose view was destroyed stops here, before it fills the group or posts.
                if (isInterrupted()) {
                    return;
                }
                // Sorting uses a PowerSipper instance as the Comparator.
                Collections.sort(data, new PowerSipper());
                // Rows go into mPreferenceGroup, already part of screen, so they appear when the
                // screen is attached.
                BatteryPowerHelper.addPreferenceForList(mContext, data, mPreferenceGroup);
                // The screen is shown, and loading view and list are swapped, on the handler's
                // thread only after all rows are added. Both views were set in onViewCreated before
                // this thread started.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view destroyed after this was posted gets no screen.
                        if (getView() == null) {
                            return;
                        }
                        setPreferenceScreen(screen);
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        OppoLog.d(TAG, "updateFragmentContent--3");
                    }
                });
            }
        };
        if (!mWorkThread.isAlive()) {
            try {
                mWorkThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                OppoLog.e(TAG, "mWorkThread.start error:" + e);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden until the posted task shows it, with the loading view shown meanwhile.
        mListView = getListView();

        setDivider(null);
        ViewCompat.setNestedScrollingEnabled(mListView, true);

        // attachToRoot false leaves the overlay without a parent so it can be added beside the
        // list; the check avoids a second add.
        final ViewGroup parent = (ViewGroup) mListView.getParent();
        mView = LayoutInflater.from(getContext()).inflate(R.layout.pm_fragment, parent, false);
        if (mView.getParent() == null) {
            parent.addView(mView);
        }

        mLoadingView = mView.findViewById(R.id.loading_view_layout);
        mListView.setVisibility(View.GONE);
        mListView.setPadding(0, (int) getResources().getDimension(R.dimen.tab_layout_list_view_padding), 0, (int) getResources().getDimension(R.dimen.list_view_padding_bottom));
        mLoadingView.setVisibility(View.VISIBLE);
        // Called only once mListView and mLoadingView are set, since the posted task uses both.
        updateFragmentContent();
    }

    @Override
    public void onDestroyView() {
        // The worker sees the interrupt only at its one isInterrupted check; if it has already
        // posted, the task's getView check stops it instead.
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.interrupt();
            mWorkThread = null;
        }
        super.onDestroyView();
        OppoLog.d(TAG, "onDestroyView()");
    }

    /**
     * Produces one combined snapshot in data: the primary set, plus nextHour18Data if non-empty,
     * minus a baseline if one is found. Primary is yestodayData, else getCloseTo24Data at offset
     * 2. Baseline is prevHour18Data, else getCloseTo24Before18Data at offset 3, otherwise nothing
     * is subtracted. For example, if entries are matched by app, values 30, 5 and 12 give 30 + 5 -
     * 12 = 23.
     */
    private void getYestodayBatteryStats(ArrayList<PowerSipper> data, boolean isgetSmallData) {
        ArrayList<PowerSipper> yestodayData = new ArrayList<PowerSipper>();
        ArrayList<PowerSipper> nextHour18Data = new ArrayList<PowerSipper>();
        ArrayList<PowerSipper> prevHour18Data = new ArrayList<PowerSipper>();
        // Offsets 2, 3 and 3 are each one more than in PreferenceFragment2; every fetch passes the
        // caller's small-app flag.
        BatteryPowerHelper.getHourData(mContext, yestodayData, 2, 24, isgetSmallData);
        BatteryPowerHelper.getHourData(mContext, prevHour18Data, 3, 24, isgetSmallData);
        BatteryPowerHelper.getHour18Data(mContext, nextHour18Data, 3, isgetSmallData);
        if (yestodayData.size() > 0) {
            if (prevHour18Data.size() > 0) {
                if (nextHour18Data.size() > 0) {
                    // The sum of the primary set and nextHour18Data is built first, and the
                    // baseline is then subtracted from it.
                    ArrayList<PowerSipper> tempPrevNextAddData = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, tempPrevNextAddData);
                    BatteryPowerHelper.powerDataSub(tempPrevNextAddData, prevHour18Data, data);
                } else {
                    BatteryPowerHelper.powerDataSub(yestodayData, prevHour18Data, data);
                }
            } else {
                // Fetched only when prevHour18Data is empty, as a second choice of baseline.
                ArrayList<PowerSipper> twoDaysAgoBefore18Data = new ArrayList<PowerSipper>();
                BatteryPowerHelper.getCloseTo24Before18Data(mContext, twoDaysAgoBefore18Data, 3, isgetSmallData);
                if (twoDaysAgoBefore18Data.size() > 0) {
                    if (nextHour18Data.size() > 0) {
                        ArrayList<PowerSipper> tempPrevNextAddData = new ArrayList<PowerSipper>();
                        BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, tempPrevNextAddData);
                        BatteryPowerHelper.powerDataSub(tempPrevNextAddData, twoDaysAgoBefore18Data, data);
                    } else {
                        BatteryPowerHelper.powerDataSub(yestodayData, twoDaysAgoBefore18Data, data);
                    }
                } else {
                    // agoAfter18Data decides between two branches that do the same thing, and its
                    // entries are never added or subtracted.
                    ArrayList<PowerSipper> agoAfter18Data = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.getCloseTo18Before24Data(mContext, agoAfter18Data, 3, isgetSmallData);
                    if (agoAfter18Data.size() > 0) {
                        if (nextHour18Data.size() > 0) {
                            BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, data);
                        } else {
                            data.addAll(yestodayData);
                        }

                    } else {
                        if (nextHour18Data.size() > 0) {
                            BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, data);
                        } else {
                            data.addAll(yestodayData);
                        }
                    }
                }
            }
        } else {
            // Used only when yestodayData is empty; the nested branches repeat the structure above
            // with this set as the primary set.
            ArrayList<PowerSipper> twoAfter24Data = new ArrayList<PowerSipper>();
            BatteryPowerHelper.getCloseTo24Data(mContext, twoAfter24Data, 2, isgetSmallData);
            if (twoAfter24Data.size() > 0) {
                if (prevHour18Data.size() > 0) {
                    if (nextHour18Data.size() > 0) {
                        ArrayList<PowerSipper> tempPrev18NextAddData = new ArrayList<PowerSipper>();
                        // In this branch the baseline is subtracted from nextHour18Data first and
                        // the result is added to the primary set afterwards.
                        BatteryPowerHelper.powerDataSub(nextHour18Data, prevHour18Data, tempPrev18NextAddData);
                        BatteryPowerHelper.powerDataAdd(twoAfter24Data, tempPrev18NextAddData, data);
                    } else {
                        BatteryPowerHelper.powerDataSub(twoAfter24Data, prevHour18Data, data);
                    }
                } else {
                    ArrayList<PowerSipper> twoDaysAgoBefore18Data = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.getCloseTo24Before18Data(mContext, twoDaysAgoBefore18Data, 3, isgetSmallData);
                    if (twoDaysAgoBefore18Data.size() > 0) {
                        if (nextHour18Data.size() > 0) {
                            ArrayList<PowerSipper> use2after24before18Data = new ArrayList<PowerSipper>();
                            BatteryPowerHelper.powerDataSub(nextHour18Data, twoDaysAgoBefore18Data, use2after24before18Data);
                            BatteryPowerHelper.powerDataAdd(twoAfter24Data, use2after24before18Data, data);
                        } else {
                            BatteryPowerHelper.powerDataSub(twoAfter24Data, twoDaysAgoBefore18Data, data);
                        }
                    } else {
                        // Only a branch selector, as above; both outcomes pass nextHour18Data
                        // first to powerDataAdd when it has entries.
                        ArrayList<PowerSipper> agoAfter18Data = new ArrayList<PowerSipper>();
                        BatteryPowerHelper.getCloseTo18Before24Data(mContext, agoAfter18Data, 3, isgetSmallData);
                        if (agoAfter18Data.size() > 0) {
                            if (nextHour18Data.size() > 0) {
                                BatteryPowerHelper.powerDataAdd(nextHour18Data, twoAfter24Data, data);
                            } else {
                                data.addAll(twoAfter24Data);
                            }

                        } else {
                            if (nextHour18Data.size() > 0) {
                                BatteryPowerHelper.powerDataAdd(nextHour18Data, twoAfter24Data, data);
                            } else {
                                data.addAll(twoAfter24Data);
                            }
                        }
                    }
                }
            } else {
                // Both primary sources are empty, so data is unchanged; on the small-app pass this
                // leads the caller to keep the total.
                OppoLog.d(TAG, "the data is null --3!");
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Non-gauge rows skip the Intent, and the superclass result is returned for every click.
        if (preference instanceof PowerGaugePreference) {
            // A title that is not a String fails this cast.
            String title = (String) preference.getTitle();
            Intent intent = new Intent(mContext, PowerControlActivity.class);
            Bundle powerDetail = PowerUtils.getBatteryDetail(title, ((PowerGaugePreference) preference).getBatteryPower());
            // Extras put after the detail bundle override any keys of the same name in it.
            intent.putExtras(powerDetail);
            intent.putExtra("navigate_title_id", R.string.power_usage_details);
            intent.putExtra("drainType",
                    ((PowerGaugePreference) preference).getBatteryPower().mDrainType);
            intent.putExtra("title", title);
            intent.putExtra("pkgName", ((PowerGaugePreference) preference).getBatteryPower().mPackageName);

            // Value 2 marks this fragment as the caller; PreferenceFragment2 sends 1.
            intent.putExtra("callingSource", 2);
            // An existing PowerControlActivity is brought forward with the activities above it
            // cleared, rather than a new instance being pushed.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preference);
    }
}
