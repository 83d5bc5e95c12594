/*
 * Stand-in for the maker's UI library: its wheel time picker, here a frame around the platform's
 * spinner TimePicker that reports each change of the time.
 */
package com.color.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class OppoTimePicker extends FrameLayout {
    private final TimePicker mTimePicker;
    private OnTimeChangedListener mOnTimeChangedListener;

    public interface OnTimeChangedListener {
        void onTimeChanged(OppoTimePicker view, int hourOfDay, int minute);
    }

    public OppoTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimePicker = new TimePicker(context);
        mTimePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onTimeChanged(this, hourOfDay, minute);
            }
        });
        addView(mTimePicker);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setIs24HourView(Boolean is24HourView) {
        mTimePicker.setIs24HourView(is24HourView);
    }

    public void setCurrentHour(Integer currentHour) {
        mTimePicker.setHour(currentHour);
    }

    public void setCurrentMinute(Integer currentMinute) {
        mTimePicker.setMinute(currentMinute);
    }

    public Integer getCurrentHour() {
        return mTimePicker.getHour();
    }

    public Integer getCurrentMinute() {
        return mTimePicker.getMinute();
    }
}
