package com.coloros.powermanager.fragment;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.color.support.widget.OppoTimePicker;

import java.util.Calendar;

/**
 * The expandable time picker of PowerSaveTimePicker. It shows the picked time as text above the
 * wheel (hidden where the row already shows it), keeps an expanded flag for the drop-down animation, which runs through setHeight, and
 * reports each change the user makes through OnTimeChangeEndListener. Changes made through
 * setCurrentHour and setCurrentMinute are not reported.
 */
public class LocalOppoTimePicker extends OppoTimePicker {
    private final TextView mTimeText;
    private final View mWheel;
    private boolean mIsExpanded = false;
    private boolean mIsSettingTime = false;
    private OnTimeChangeEndListener mOnTimeChangeEndListener = null;

    public interface OnTimeChangeEndListener {
        void onTimeChangeEnd(LocalOppoTimePicker view, int hourOfDay, int minute);
    }

    public LocalOppoTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWheel = getChildAt(0);
        mTimeText = new TextView(context);
        addView(mTimeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setOnTimeChangedListener(new OppoTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(OppoTimePicker view, int hourOfDay, int minute) {
                updateTimeText();
                // The wheel of this picker settles on each change, so each change is an end.
                if (!mIsSettingTime && mOnTimeChangeEndListener != null) {
                    mOnTimeChangeEndListener.onTimeChangeEnd(LocalOppoTimePicker.this, hourOfDay, minute);
                }
            }
        });
        setTextVisibility(true);
        updateTimeText();
    }

    public void setOnTimeChangeEndListener(OnTimeChangeEndListener listener) {
        mOnTimeChangeEndListener = listener;
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Shows or hides the time text. While it shows, the wheel sits one text line lower.
     */
    public void setTextVisibility(boolean visible) {
        mTimeText.setVisibility(visible ? VISIBLE : GONE);
        LayoutParams wheelParams = (LayoutParams) mWheel.getLayoutParams();
        wheelParams.topMargin = visible ? mTimeText.getLineHeight() : 0;
        mWheel.setLayoutParams(wheelParams);
    }

    /**
     * The property the drop-down animation runs through.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    @Override
    public void setCurrentHour(Integer currentHour) {
        mIsSettingTime = true;
        super.setCurrentHour(currentHour);
        mIsSettingTime = false;
        updateTimeText();
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        mIsSettingTime = true;
        super.setCurrentMinute(currentMinute);
        mIsSettingTime = false;
        updateTimeText();
    }

    private void updateTimeText() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getCurrentHour());
        calendar.set(Calendar.MINUTE, getCurrentMinute());
        mTimeText.setText(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
    }
}
