/*
 * Shows the start and end times of scheduled power saving as a preference row, lets the user
 * change each one in a drop-down time picker, and turns the pair into absolute open and close
 * instants written to Settings.System. Binding reads the saved times from private
 * SharedPreferences, renders the two labels and calls setTime once. Tapping a row inflates both
 * pickers from their stubs if needed and animates one open while collapsing the other. When a
 * picker change ends, the times are stored and the listener is told, and two handler messages then
 * resync the picker and labels and rewrite the settings. A listener must be set before any picker
 * change ends, because the callbacks call it directly.
 */
package com.coloros.powermanager.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.color.support.widget.OppoTimePicker;
import com.coloros.oppoguardelf.R;
import com.coloros.util.OppoLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * @Description 定时省电模式开启/关闭时间选择器
 */
public class PowerSaveTimePicker extends Preference implements View.OnClickListener {
    private static final String TAG = "PowerSaveTimePicker";
    private Context mContext = null;
    private ContentResolver mContentResolver = null;
    /**
     * Receives each start or end change right after it is written to the preferences, before the
     * settings rewrite that runs later on the handler.
     */
    private OnTimeChangedListener mListener = null;

    //开启/关闭时间选择器
    private View mOpenTimeRoot; //开启布局
    private View mCloseTimeRoot; //关闭布局
    private TextView mOpenTime; //开启时间
    private TextView mCloseTime; //关闭时间
    private LocalOppoTimePicker mOpenTimePicker; //开启时间选择器
    private LocalOppoTimePicker mCloseTimePicker; //关闭时间选择器

    /**
     * Holds the start and end hour and minute under four int keys; one shared editor serves both
     * picker callbacks, and apply() commits asynchronously.
     */
    private SharedPreferences mPowerSaveSharedPreference = null; //用于本地保存开启/关闭时间
    private SharedPreferences.Editor mPowerSaveEditor = null;

    /**
     * In-memory copy of the schedule; hours are 0 to 23 as given by the pickers. initView reloads
     * them on every bind, with defaults of 00:00 for the start and 06:00 for the end.
     */
    private int mStartHour = 0;
    private int mStartMinute = 0;
    private int mEndHour = 0;
    private int mEndMinute = 0;

    /**
     * Which picker should be open; read when a stub is first inflated, so a picker built after a
     * rebind comes up in the same open or closed state.
     */
    private boolean mIsOpenTimePickerVisible = false;
    private boolean mIsCloseTimePickerVisible = false;

    /**
     * Read once in the constructor, so a clock-format change made while this object lives is not
     * picked up by the pickers.
     */
    private boolean mIs24HoursTimeFormat = true;
    private ViewStub mOpenTimePickerStub = null;
    private ViewStub mCloseTimePickerStub = null;

    private static final long DELAY_TIME = 100;
    /**
     * MSG_TIME_CHANGE carries the picker in obj and resyncs it and the labels; MSG_SET_TIME
     * recomputes the settings and is always queued by the former.
     */
    private static final int MSG_TIME_CHANGE = 100;
    private static final int MSG_SET_TIME = 101;
    private static final int ANIMATION_DURATION = 200;
    /**
     * When true, the next bind returns without touching views and clears the flag, so exactly one
     * bind is skipped.
     */
    private volatile boolean mOnRemove = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this preference, so
     * both messages run there one after another.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_CHANGE:
                    LocalOppoTimePicker picker = (LocalOppoTimePicker) msg.obj;
                    updateTime(picker);
                    break;
                case MSG_SET_TIME:
                    setTime();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches the resolver used by setTime and the clock format, and sets the row layout that
     * onBindViewHolder later binds.
     */
    public PowerSaveTimePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mIs24HoursTimeFormat = DateFormat.is24HourFormat(mContext);
        setLayoutResource(R.layout.power_save_time_picker);
    }

    public PowerSaveTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PowerSaveTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Passing true makes the next onBindViewHolder a no-op; see mOnRemove.
     */
    public void onRemove(boolean onRemove) {
        mOnRemove = onRemove;
    }

    /**
     * The flags only record intent; animateTimePickerDropdown decides expand or collapse from each
     * picker's isExpanded state. A picker is made visible before the expand animation starts so it
     * can be seen growing, and a collapse hides it only when its animation ends.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_time_root:
                // Must run first, because both branches and the animation read both pickers and
                // would find them null on the first tap.
                inflateFromStubIfNeed();
                if (mOpenTimePicker.getVisibility() != View.VISIBLE) {
                    mOpenTimePicker.setVisibility(View.VISIBLE);
                    mIsOpenTimePickerVisible = true;
                    mIsCloseTimePickerVisible = false;
                } else {
                    mIsOpenTimePickerVisible = false;
                }
                animateTimePickerDropdown(true);
                break;
            case R.id.close_time_root:
                inflateFromStubIfNeed();
                if (mCloseTimePicker.getVisibility() != View.VISIBLE) {
                    mCloseTimePicker.setVisibility(View.VISIBLE);
                    mIsCloseTimePickerVisible = true;
                    mIsOpenTimePickerVisible = false;
                } else {
                    mIsCloseTimePickerVisible = false;
                }
                animateTimePickerDropdown(false);
                break;
            default:
                break;
        }
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        initView(holder.itemView);
    }

    /**
     * Every bind fetches fresh views, reloads the saved schedule and rewrites the open and close
     * settings through setTime, even when nothing changed.
     */
    private void initView(final View view) {
        if (mOnRemove) {
            mOnRemove = false;
            return;
        }
        mOpenTimeRoot = view.findViewById(R.id.open_time_root);
        mCloseTimeRoot = view.findViewById(R.id.close_time_root);

        mOpenTimeRoot.setOnClickListener(this);
        mCloseTimeRoot.setOnClickListener(this);

        mOpenTime = view.findViewById(R.id.open_time);
        mCloseTime = view.findViewById(R.id.close_time);

        // These stubs are later used to build the pickers; the picker fields themselves are not
        // reset here.
        mOpenTimePickerStub = view.findViewById(R.id.open_time_picker_stub);
        mCloseTimePickerStub = view.findViewById(R.id.close_time_picker_stub);

        mPowerSaveSharedPreference = mContext.getSharedPreferences("power_save_mode_switch", Context.MODE_PRIVATE);
        mPowerSaveEditor = mPowerSaveSharedPreference.edit();

        mStartHour = mPowerSaveSharedPreference.getInt("power_save_start_hour", 0);
        mStartMinute = mPowerSaveSharedPreference.getInt("power_save_start_minute", 0);
        mEndHour = mPowerSaveSharedPreference.getInt("power_save_end_hour", 6);
        mEndMinute = mPowerSaveSharedPreference.getInt("power_save_end_minute", 0);

        setTimeText();
        setTime();
    }

    /**
     * A stub that still has a parent has not been inflated. This can be true again after a rebind
     * supplies a new view, even if a picker from an older view is still referenced. A row drawn
     * again after its stubs were inflated has no stubs left, and keeps its pickers.
     */
    private void inflateFromStubIfNeed() {
        // The parent is captured before inflate(), because inflating removes the stub from its
        // parent, and the picker is then looked up in that parent.
        if (mOpenTimePicker == null || isStubNotInflate(mOpenTimePickerStub)) {
            ViewGroup parent = (ViewGroup) mOpenTimePickerStub.getParent();
            mOpenTimePickerStub.inflate();
            mOpenTimePicker = parent.findViewById(R.id.open_time_picker);
            initOpenTimePicker();
        }
        if (mCloseTimePicker == null || isStubNotInflate(mCloseTimePickerStub)) {
            ViewGroup parent = (ViewGroup) mCloseTimePickerStub.getParent();
            mCloseTimePickerStub.inflate();
            mCloseTimePicker = parent.findViewById(R.id.close_time_picker);
            initCloseTimePicker();
        }
    }

    /**
     * Applies the saved open or closed state and the start time to a newly inflated start picker,
     * hides its text, and sets the 12 or 24 hour view.
     */
    private void initOpenTimePicker() {
        if (mOpenTimePicker != null) {
            mOpenTimePicker.setVisibility(mIsOpenTimePickerVisible ? View.VISIBLE : View.GONE);
            mOpenTimePicker.setExpanded(mIsOpenTimePickerVisible);
            mOpenTimePicker.setTextVisibility(false);
            mOpenTimePicker.setIs24HourView(mIs24HoursTimeFormat);
            mOpenTimePicker.setCurrentHour(mStartHour);
            mOpenTimePicker.setCurrentMinute(mStartMinute);

            // When a change ends, the new start time is cached, persisted and announced; the
            // picker resync and the settings rewrite come later through the handler.
            mOpenTimePicker.setOnTimeChangeEndListener(new LocalOppoTimePicker.OnTimeChangeEndListener() {
                @Override
                public void onTimeChangeEnd(LocalOppoTimePicker view, int hourOfDay, int minute) {
                    OppoLog.d(TAG, "mOpenTimePicker_onTimeChangeEnd_hour = " + hourOfDay + ", minute = " + minute);
                    mStartHour = hourOfDay;
                    mStartMinute = minute;
                    mPowerSaveEditor.putInt("power_save_start_hour", hourOfDay);
                    mPowerSaveEditor.putInt("power_save_start_minute", minute);
                    mPowerSaveEditor.apply();
                    // Queued rather than done inline, so resetting the picker and rewriting
                    // settings happen after this callback has returned.
                    sendTimeChangeMessage(view);
                    mListener.onStartTimeChanged(mStartHour, mStartMinute);
                }
            });
        }
    }

    /**
     * Same setup as initOpenTimePicker, using the end time, the close flag and the end keys.
     */
    private void initCloseTimePicker() {
        if (mCloseTimePicker != null) {
            mCloseTimePicker.setVisibility(mIsCloseTimePickerVisible ? View.VISIBLE : View.GONE);
            mCloseTimePicker.setExpanded(mIsCloseTimePickerVisible);
            mCloseTimePicker.setTextVisibility(false);
            mCloseTimePicker.setIs24HourView(mIs24HoursTimeFormat);
            mCloseTimePicker.setCurrentHour(mEndHour);
            mCloseTimePicker.setCurrentMinute(mEndMinute);

            mCloseTimePicker.setOnTimeChangeEndListener(new LocalOppoTimePicker.OnTimeChangeEndListener() {
                @Override
                public void onTimeChangeEnd(LocalOppoTimePicker view, int hourOfDay, int minute) {
                    OppoLog.d(TAG, "mCloseTimePicker_onTimeChangeEnd_hour = " + hourOfDay + ", minute = " + minute);
                    mEndHour = hourOfDay;
                    mEndMinute = minute;
                    mPowerSaveEditor.putInt("power_save_end_hour", hourOfDay);
                    mPowerSaveEditor.putInt("power_save_end_minute", minute);
                    mPowerSaveEditor.apply();
                    sendTimeChangeMessage(view);
                    mListener.onEndTimeChanged(mEndHour, mEndMinute);
                }
            });
        }
    }

    /**
     * A stub loses its parent once inflated, so a non-null stub that still has one has not been
     * inflated yet; a null stub counts as inflated.
     */
    private boolean isStubNotInflate(ViewStub stub) {
        return stub != null && stub.getParent() != null;
    }

    /**
     * Any pending update is dropped, so only the latest picker is handled: if the start and then
     * the end picker both finish before the handler runs, only the end picker is resynced, though
     * the labels still show both cached times.
     */
    private void sendTimeChangeMessage(OppoTimePicker view) {
        if (mHandler.hasMessages(MSG_TIME_CHANGE)) {
            mHandler.removeMessages(MSG_TIME_CHANGE);
        }
        Message message = Message.obtain(mHandler, MSG_TIME_CHANGE, view);
        mHandler.sendMessage(message);
    }

    /**
     * Any picker other than mOpenTimePicker is treated as the end picker. Writing the cached
     * values back into the picker keeps it equal to the saved time, and a pending MSG_SET_TIME is
     * replaced so repeated changes lead to a single settings rewrite.
     */
    private void updateTime(LocalOppoTimePicker picker) {
        if (picker == null) {
            return;
        }
        if (picker == mOpenTimePicker) {
            mOpenTimePicker.setCurrentHour(mStartHour);
            mOpenTimePicker.setCurrentMinute(mStartMinute);
            setTimeText();
        } else {
            mCloseTimePicker.setCurrentHour(mEndHour);
            mCloseTimePicker.setCurrentMinute(mEndMinute);
            setTimeText();
        }

        if (mHandler.hasMessages(MSG_SET_TIME)) {
            mHandler.removeMessages(MSG_SET_TIME);
        }
        Message message = Message.obtain(mHandler, MSG_SET_TIME);
        mHandler.sendMessage(message);
    }

    private void setTimeText() {
        // Start at or after the end means the window crosses midnight; for 22:00 to 07:00 that is
        // 1320 >= 420, and equal times also count.
        boolean isChangeDate = (mStartHour * 60 + mStartMinute) >= (mEndHour * 60 + mEndMinute);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mStartHour);
        calendar.set(Calendar.MINUTE, mStartMinute);
        // DateFormat.getTimeFormat follows the device 12 or 24 hour setting, unlike setTime, which
        // always uses HH:mm.
        String openTime = DateFormat.getTimeFormat(mContext).format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, mEndHour);
        calendar.set(Calendar.MINUTE, mEndMinute);
        String closeTime = DateFormat.getTimeFormat(mContext).format(calendar.getTime());

        // For an overnight window the end label is wrapped in the power_save_open_time_format
        // string; if formatting throws, the plain time is kept.
        if (isChangeDate) {
            try {
                closeTime = mContext.getResources()
                        .getString(R.string.power_save_open_time_format, closeTime);
            } catch (Exception e) {
                OppoLog.e(TAG, "setTimeText Exception = " + e);
            }
        }
        mOpenTime.setText(openTime);
        mCloseTime.setText(closeTime);
    }

    /**
     * Builds today's date plus each HH:mm time, parses both back to epoch milliseconds in the
     * default time zone (so seconds are zero), and moves them by whole days so the window covers
     * now or lies ahead. If parsing fails, both instants stay 0.
     */
    private void setTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mStartHour);
        calendar.set(Calendar.MINUTE, mStartMinute);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String openTime = simpleDateFormat.format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, mEndHour);
        calendar.set(Calendar.MINUTE, mEndMinute);
        String closeTime = simpleDateFormat.format(calendar.getTime());

        Date data = new Date();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd ");
        String openDate = simpleDateFormat.format(data);
        String closeDate = simpleDateFormat.format(data);
        openDate += openTime;
        closeDate += closeTime;

        long openDateLong = 0;
        long closeDateLong = 0;
        // the date strings are always built with a 24-hour clock
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            openDateLong = simpleDateFormat.parse(openDate).getTime();
            closeDateLong = simpleDateFormat.parse(closeDate).getTime();
        } catch (ParseException e) {
            OppoLog.i(TAG, "ParseException e = " + e);
        }

        boolean isChangeDate = (mStartHour * 60 + mStartMinute) >= (mEndHour * 60 + mEndMinute);
        //judge whether power save should be open immediately
        if (isChangeDate) {
            // Equal start and end times also count as overnight, so the window spans a full 24
            // hours. For example, start 23:00 and end 06:00 gives 1380 >= 360, so the close
            // instant moves to tomorrow 06:00. Before today's 06:00 the window began yesterday, so
            // the open instant moves back to yesterday 23:00 instead.
            if (System.currentTimeMillis() < closeDateLong) {
                openDateLong -= 86400000L;
                OppoLog.d(TAG, "OpenTime -= ONE_DAY");
            } else {
                closeDateLong += 86400000L;
                OppoLog.d(TAG, "CloseTime += ONE_DAY");
            }
        }
        // Both ends are inclusive: the flag is 1 when now lies in the window and 0 otherwise, and
        // it is written for user 0.
        if (System.currentTimeMillis() < openDateLong || System.currentTimeMillis() > closeDateLong) {
            Settings.System.putIntForUser(mContentResolver, "need_to_open_power_save", 0, 0);
        } else {
            Settings.System.putIntForUser(mContentResolver, "need_to_open_power_save", 1, 0);
        }

        // Past instants are moved a day ahead so each stored value is the next time it occurs. For
        // 08:00 to 09:00 at 08:30 the flag is 1, the open moves to tomorrow 08:00 and the close
        // stays today at 09:00; at 10:00 the flag is 0 and both move to tomorrow.
        if (openDateLong <= System.currentTimeMillis()) {
            openDateLong += 86400000L;
            OppoLog.d(TAG, "OpenTime += ONE_DAY");
        }
        if (closeDateLong <= System.currentTimeMillis()) {
            closeDateLong += 86400000L;
            OppoLog.d(TAG, "CloseTime += ONE_DAY");
        }

        // Stored as epoch milliseconds in Settings.System under the open and close keys.
        Settings.System.putLong(mContentResolver, "power_save_open_time", openDateLong);
        Settings.System.putLong(mContentResolver, "power_save_close_time", closeDateLong);
        // The log uses the last pattern, yyyy-MM-dd HH:mm, to show both instants next to their raw
        // values.
        OppoLog.d(TAG, "set time for power save mode! openDate=" + simpleDateFormat.format(openDateLong)
                + " closeDate=" + simpleDateFormat.format(closeDateLong) + " openTime=" + openDateLong
                + " closeTime=" + closeDateLong);
    }

    /**
     * The clicked picker collapses if it is expanded. Otherwise it expands, and the other picker
     * collapses at the same time if open, so at most one picker is expanded after the animations;
     * both pickers must already be inflated.
     */
    private void animateTimePickerDropdown(boolean isOpenViewClicked) {
        AnimatorSet animSet = new AnimatorSet();
        ArrayList<Animator> animList = new ArrayList<Animator>();
        if (isOpenViewClicked) {
            if (mOpenTimePicker.isExpanded()) {
                animList.add(buildCollapseAnim(mOpenTimePicker));
            } else {
                if (mCloseTimePicker.isExpanded()) {
                    animList.add(buildCollapseAnim(mCloseTimePicker));
                }
                animList.add(buildExpandAnim(mOpenTimePicker));
            }
        } else {
            if (mCloseTimePicker.isExpanded()) {
                animList.add(buildCollapseAnim(mCloseTimePicker));
            } else {
                if (mOpenTimePicker.isExpanded()) {
                    animList.add(buildCollapseAnim(mOpenTimePicker));
                }
                animList.add(buildExpandAnim(mCloseTimePicker));
            }
        }
        animSet.playTogether(animList);
        animSet.setDuration(ANIMATION_DURATION);
        animSet.start();
    }

    /**
     * The start picker is checked first, so only one collapse is built. Both pickers' child views
     * are cleared before that collapse starts.
     */
    private void animateTimePickerPackUp() {
        Animator collapseAnim = null;
        if (mOpenTimePicker.getVisibility() == View.VISIBLE) {
            collapseAnim = buildCollapseAnim(mOpenTimePicker);
        } else if (mCloseTimePicker.getVisibility() == View.VISIBLE) {
            collapseAnim = buildCollapseAnim(mCloseTimePicker);
        }

        mOpenTimePicker.removeAllViews();
        mCloseTimePicker.removeAllViews();

        if (collapseAnim != null) {
            collapseAnim.setDuration(ANIMATION_DURATION);
            collapseAnim.start();
        }
    }

    /**
     * Animates the picker from R.dimen.time_picker_height down to 0. The update listener writes
     * each value into the layout params, which resizes the view, and at the end the picker is
     * marked collapsed and set to GONE.
     */
    private Animator buildCollapseAnim(final LocalOppoTimePicker timePicker) {
        ObjectAnimator collapseAnim = ObjectAnimator.ofInt(timePicker,
                "height", new int[] {mContext.getResources()
                .getDimensionPixelSize(R.dimen.time_picker_height), 0});
        collapseAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag here is what lets the next tap on this row expand it again.
                timePicker.setExpanded(false);
                timePicker.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        collapseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private ViewGroup.LayoutParams mLayoutParams;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLayoutParams = timePicker.getLayoutParams();
                Object object = animation.getAnimatedValue();
                if (null != object) {
                    mLayoutParams.height = (Integer) object;
                    timePicker.setLayoutParams(mLayoutParams);
                }

            }
        });
        return collapseAnim;
    }

    /**
     * Animates from 0 up to R.dimen.time_picker_height through the layout params, as
     * buildCollapseAnim does in reverse.
     */
    private Animator buildExpandAnim(final LocalOppoTimePicker timePicker) {
        ObjectAnimator expandAnim = ObjectAnimator.ofInt(timePicker,
                "height", new int[] {0, mContext.getResources()
                .getDimensionPixelSize(R.dimen.time_picker_height)});
        expandAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Set at the start rather than the end, so a tap during the expansion already sees
                // the picker as expanded and collapses it.
                timePicker.setExpanded(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        expandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private ViewGroup.LayoutParams mLayoutParams;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLayoutParams = timePicker.getLayoutParams();
                Object object = animation.getAnimatedValue();
                if (null != object) {
                    mLayoutParams.height = (Integer) object;
                    timePicker.setLayoutParams(mLayoutParams);
                }
            }
        });
        return expandAnim;
    }

    /**
     * Both methods get the picker's hour of day (0 to 23) and minute, called on the handler's
     * thread after the values are stored but before the Settings.System instants are recomputed.
     */
    public interface OnTimeChangedListener {
        void onStartTimeChanged(int hour, int minute);

        void onEndTimeChanged(int hour, int minute);
    }
}
