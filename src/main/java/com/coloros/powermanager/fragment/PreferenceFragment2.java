/*
 * Builds a sorted list of PowerSipper entries from snapshot data fetched by BatteryPowerHelper and
 * shows them as preference rows, with a loading view until the rows are ready. Tapping a row opens
 * PowerControlActivity with that entry's details. onViewCreated hides the list, shows the loading
 * view from the pm_fragment layout and calls updateFragmentContent, which starts a worker thread.
 * The worker merges snapshots in getYestodayBatteryStats, folds in small-app entries, sorts them
 * and fills a new PreferenceScreen, then posts to mHandler to attach that screen and swap the two
 * views. onDestroyView interrupts a live worker; the worker checks its interrupt flag once, and
 * the posted task checks that a view still exists.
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
 * Depends on onCreate storing mContext before onViewCreated starts the worker, since both the
 * worker and the click handler build objects from it.
 */
public class PreferenceFragment2 extends ColorPreferenceFragment {

    private static String TAG = "PreferenceFragment2";

    private Context mContext;
    private PreferenceGroup mPreferenceGroup;
    /**
     * Holds the most recent worker; onDestroyView interrupts it and clears the field only while it
     * is still alive.
     */
    private Thread mWorkThread;
    /**
     * Created with the fragment object, so posted tasks run on the Looper of the thread that
     * constructed the fragment; the worker uses it to hand the finished screen back.
     */
    private Handler mHandler = new Handler();

    /**
     * The loading view and the list always have opposite visibility: loading shown and list gone
     * from onViewCreated until the worker's posted task reverses both.
     */
    private View mLoadingView;
    /**
     * Root of the inflated pm_fragment layout, added next to the list in the list's parent; only
     * its loading child is used after that.
     */
    private View mView;
    private RecyclerView mListView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        OppoLog.d(TAG, "onCreate");
        // The activity serves as the context for building preferences on the worker thread and for
        // the detail Intent.
        mContext = getActivity();
    }

    /**
     * Each call replaces mWorkThread with a new thread and starts it; an exception from start is
     * only logged, and the loading view then stays visible.
     */
    private void updateFragmentContent() {
        mWorkThread = new Thread() {
            public void run() {
                // Prepares a Looper for the worker thread; loop() is never called, so nothing
                // queued to it would run.
                Looper.prepare();
                OppoLog.d(TAG, "updateFragmentContent 2");
                // The screen and its single category are built on the worker and stay detached
                // until the posted task calls setPreferenceScreen.
                final PreferenceScreen screen = getPreferenceManager()
                        .createPreferenceScreen(mContext);
                mPreferenceGroup = new PreferenceCategory(
                        mContext);
                mPreferenceGroup.setLayoutResource(R.layout.oppo_preference_category_layout_without_divider_local);
                screen.addPreference(mPreferenceGroup);

                // data receives the merged main entries; smallAppPowerData is filled only when a
                // small-app total exists.
                ArrayList<PowerSipper> data = new ArrayList<PowerSipper>();
                ArrayList<PowerSipper> smallAppPowerData = new ArrayList<PowerSipper>();
                getYestodayBatteryStats(data, false);
                // When the main entries yield a small-app total, the breakdown is fetched with the
                // same snapshot logic and flag true, then recalculated against that total. The
                // breakdown replaces the total only if entries remain after reCalSmallAppPower;
                // with no breakdown, or none left, the total itself is added.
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
                // PowerSipper acts as its own Comparator here, so row order follows that
                // comparison.
                Collections.sort(data, new PowerSipper());
                // Fills mPreferenceGroup, which is already inside screen, so attaching screen
                // later shows these rows.
                BatteryPowerHelper.addPreferenceForList(mContext, data, mPreferenceGroup);
                // Shows the built screen and swaps the loading view for the list on the handler's
                // thread once the rows exist. Both views are assigned in onViewCreated before the
                // worker starts.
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
                        OppoLog.d(TAG, "updateFragmentContent--2");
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
    public View onCreateView(
            final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list starts hidden and is revealed only by the worker's posted task.
        mListView = getListView();

        setDivider(null);
        ViewCompat.setNestedScrollingEnabled(mListView, true);

        // The overlay is inflated with attachToRoot false so it can be added to the list's parent
        // as a sibling; the parent check keeps a view from being added twice.
        final ViewGroup parent = (ViewGroup) mListView.getParent();
        mView = LayoutInflater.from(getContext()).inflate(R.layout.pm_fragment, parent, false);
        if (mView.getParent() == null) {
            parent.addView(mView);
        }

        mLoadingView = mView.findViewById(R.id.loading_view_layout);
        mListView.setVisibility(View.GONE);
        mListView.setPadding(0, (int) getResources().getDimension(R.dimen.tab_layout_list_view_padding), 0, (int) getResources().getDimension(R.dimen.list_view_padding_bottom));
        mLoadingView.setVisibility(View.VISIBLE);
        // Started last, after both views are assigned, because the posted task dereferences them.
        updateFragmentContent();
    }

    @Override
    public void onDestroyView() {
        // A worker that is already past its single isInterrupted check still posts; the getView
        // check in the posted task covers that case.
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.interrupt();
            mWorkThread = null;
        }
        super.onDestroyView();
        OppoLog.d(TAG, "onDestroyView()");
    }

    /**
     * Fills data with one combined snapshot: a primary set, plus nextHour18Data when present,
     * minus a baseline when one exists. The primary set is yestodayData, or getCloseTo24Data at
     * offset 1 when that is empty. The baseline is prevHour18Data, or getCloseTo24Before18Data at
     * offset 2, otherwise nothing is subtracted. For example, if the helpers match entries by app,
     * an app at 50 in the primary set, 10 in nextHour18Data and 20 in the baseline ends at 50 + 10
     * - 20 = 40.
     */
    private void getYestodayBatteryStats(ArrayList<PowerSipper> data, boolean isgetSmallData) {
        ArrayList<PowerSipper> yestodayData = new ArrayList<PowerSipper>();
        ArrayList<PowerSipper> nextHour18Data = new ArrayList<PowerSipper>();
        ArrayList<PowerSipper> prevHour18Data = new ArrayList<PowerSipper>();
        // Offsets here are 1, 2 and 2; the same method in PreferenceFragment3 uses 2, 3 and 3.
        // Every fetch receives the caller's small-app flag.
        BatteryPowerHelper.getHourData(mContext, yestodayData, 1, 24, isgetSmallData);
        BatteryPowerHelper.getHourData(mContext, prevHour18Data, 2, 24, isgetSmallData);
        BatteryPowerHelper.getHour18Data(mContext, nextHour18Data, 2, isgetSmallData);
        if (yestodayData.size() > 0) {
            if (prevHour18Data.size() > 0) {
                if (nextHour18Data.size() > 0) {
                    // Adding runs before subtracting, so nextHour18Data is included in the sum
                    // before the baseline is removed.
                    ArrayList<PowerSipper> tempPrevNextAddData = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, tempPrevNextAddData);
                    BatteryPowerHelper.powerDataSub(tempPrevNextAddData, prevHour18Data, data);
                } else {
                    BatteryPowerHelper.powerDataSub(yestodayData, prevHour18Data, data);
                }
            } else {
                // Fallback baseline, fetched only when prevHour18Data is empty.
                ArrayList<PowerSipper> twoDaysAgoBefore18Data = new ArrayList<PowerSipper>();
                BatteryPowerHelper.getCloseTo24Before18Data(mContext, twoDaysAgoBefore18Data, 2, isgetSmallData);
                if (twoDaysAgoBefore18Data.size() > 0) {
                    if (nextHour18Data.size() > 0) {
                        ArrayList<PowerSipper> tempPrevNextAddData = new ArrayList<PowerSipper>();
                        BatteryPowerHelper.powerDataAdd(yestodayData, nextHour18Data, tempPrevNextAddData);
                        BatteryPowerHelper.powerDataSub(tempPrevNextAddData, twoDaysAgoBefore18Data, data);
                    } else {
                        BatteryPowerHelper.powerDataSub(yestodayData, twoDaysAgoBefore18Data, data);
                    }
                } else {
                    ArrayList<PowerSipper> agoAfter18Data = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.getCloseTo18Before24Data(mContext, agoAfter18Data, 2, isgetSmallData);
                    // agoAfter18Data only decides this branch, and its entries are never added or
                    // subtracted. Both outcomes add nextHour18Data when present, and without it
                    // yestodayData is kept alone.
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
            // Fallback primary set, used only when yestodayData is empty; the branches below
            // mirror those above with this set in its place.
            ArrayList<PowerSipper> twoAfter24Data = new ArrayList<PowerSipper>();
            BatteryPowerHelper.getCloseTo24Data(mContext, twoAfter24Data, 1, isgetSmallData);
            if (twoAfter24Data.size() > 0) {
                if (prevHour18Data.size() > 0) {
                    if (nextHour18Data.size() > 0) {
                        ArrayList<PowerSipper> tempPrev18NextAddData = new ArrayList<PowerSipper>();
                        // Here the baseline is first taken from nextHour18Data and the difference
                        // is then added to the primary set, the reverse of the order in the
                        // yestodayData branch.
                        BatteryPowerHelper.powerDataSub(nextHour18Data, prevHour18Data, tempPrev18NextAddData);
                        BatteryPowerHelper.powerDataAdd(twoAfter24Data, tempPrev18NextAddData, data);
                    } else {
                        BatteryPowerHelper.powerDataSub(twoAfter24Data, prevHour18Data, data);
                    }
                } else {
                    ArrayList<PowerSipper> twoDaysAgoBefore18Data = new ArrayList<PowerSipper>();
                    BatteryPowerHelper.getCloseTo24Before18Data(mContext, twoDaysAgoBefore18Data, 2, isgetSmallData);
                    if (twoDaysAgoBefore18Data.size() > 0) {
                        if (nextHour18Data.size() > 0) {
                            ArrayList<PowerSipper> use2after24before18Data = new ArrayList<PowerSipper>();
                            BatteryPowerHelper.powerDataSub(nextHour18Data, twoDaysAgoBefore18Data, use2after24before18Data);
                            BatteryPowerHelper.powerDataAdd(twoAfter24Data, use2after24before18Data, data);
                        } else {
                            BatteryPowerHelper.powerDataSub(twoAfter24Data, twoDaysAgoBefore18Data, data);
                        }
                    } else {
                        ArrayList<PowerSipper> agoAfter18Data = new ArrayList<PowerSipper>();
                        BatteryPowerHelper.getCloseTo18Before24Data(mContext, agoAfter18Data, 2, isgetSmallData);
                        // As in the yestodayData branch, agoAfter18Data only chooses between two
                        // identical outcomes and its entries are never used; here nextHour18Data
                        // is passed first to powerDataAdd.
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
                // With both primary sources empty, data is left unchanged; on the small-app call
                // this empty result makes the caller add the total instead.
                OppoLog.d(TAG, "the data is null --3!");
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only PowerGaugePreference rows open the detail screen, but every click still reaches the
        // superclass and its result is returned.
        if (preference instanceof PowerGaugePreference) {
            // The row title must be a String, because the CharSequence is cast directly.
            String title = (String) preference.getTitle();
            Intent intent = new Intent(mContext, PowerControlActivity.class);
            // The detail bundle is added first, so the explicit extras after it replace any keys
            // of the same name in it.
            Bundle powerDetail = PowerUtils.getBatteryDetail(title, ((PowerGaugePreference) preference).getBatteryPower());
            intent.putExtras(powerDetail);
            intent.putExtra("navigate_title_id", R.string.power_usage_details);
            intent.putExtra("drainType",
                    ((PowerGaugePreference) preference).getBatteryPower().mDrainType);
            intent.putExtra("title", title);
            intent.putExtra("pkgName", ((PowerGaugePreference) preference).getBatteryPower().mPackageName);

            // Value 1 marks this fragment as the caller; PreferenceFragment3 sends 2.
            intent.putExtra("callingSource", 1);
            // CLEAR_TOP with SINGLE_TOP reuses an existing PowerControlActivity in the task and
            // clears the activities above it, rather than stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preference);
    }
}
