package com.eldefen.control.library.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * TimePickerDialog whose result has minutes in steps of 10. The chosen minute is rounded down
 * to 0, 10, ... 50 and stored before the caller's listener runs, so getTimeHH and getTimeMM
 * already hold the result inside onTimeSet. The listener also receives the snapped values.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    /** Minutes are stored in steps of this size (timers pack minutes / 10 into three bits). */
    public static final int MINUTE_STEP = 10;

    private int mHour;
    private int mMinute;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
                                  int minute, boolean is24HourView) {
        this(context, new SnappingListener(listener), hourOfDay, minute, is24HourView);
    }

    private CustomTimePickerDialog(Context context, SnappingListener listener, int hourOfDay,
                                   int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
        listener.mDialog = this;
        store(hourOfDay, minute);
    }

    /** The last chosen hour, 0..23. */
    public int getTimeHH() {
        return mHour;
    }

    /** The last chosen minute, one of 0, 10, ... 50. */
    public int getTimeMM() {
        return mMinute;
    }

    private void store(int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = Math.max(0, Math.min(minute, 59)) / MINUTE_STEP * MINUTE_STEP;
    }

    /**
     * Stores the snapped time in the dialog, then calls the caller's listener. It is a static
     * class because the dialog cannot be referenced before its super constructor returns.
     */
    private static final class SnappingListener implements OnTimeSetListener {
        private final OnTimeSetListener mTarget;
        private CustomTimePickerDialog mDialog;

        SnappingListener(OnTimeSetListener target) {
            mTarget = target;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mDialog.store(hourOfDay, minute);
            if (mTarget != null) {
                mTarget.onTimeSet(view, mDialog.getTimeHH(), mDialog.getTimeMM());
            }
        }
    }
}
