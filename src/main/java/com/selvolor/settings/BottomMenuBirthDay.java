/*
 * Bottom-sheet dialog for choosing a birth date with OGDatePicker. A date set before the view
 * exists is kept in mTime and applied in onCreateView; later calls update the picker directly. On
 * commit, the picked year, month and day go to the listener only if a listener is set and
 * CommonUtil accepts the date. The dialog closes either way.
 */
package com.selvolor.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvolor.R;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ToastUtils;
import com.selvolor.view.BaseBottomDialog;
import com.selvolor.widget.datepicker.OGDatePicker;

import java.util.Calendar;
import java.util.Date;

public class BottomMenuBirthDay extends BaseBottomDialog {

    private OGDatePicker mDatePicker;
    /**
     * Defaults to the current time, so a dialog opened without setBirthDay starts on today.
     */
    private long mTime = new Date().getTime();

    /** month is 1-12; kept in mTime for a picker not made yet. */
    public void setBirthDay(final int year, final int month, final int day) {
        final Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so month 3 from the caller becomes index 2; the picker's own
        // setDate receives the 1-12 value unchanged.
        calendar.set(year, month - 1, day);
        mTime = calendar.getTimeInMillis();
        if (mDatePicker != null) {
            mDatePicker.setDate(year, month, day, false);
        }
    }

    public void setBirthDay(final long time) {
        mTime = time;
        if (mDatePicker != null) {
            mDatePicker.setDate(time);
        }
    }

    private BottomMenuBirthDayListener mListener;

    public void setBottomMenuBirthDayListener(final BottomMenuBirthDayListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setWindow();
        final View view = inflater.inflate(R.layout.set_birth_day_layout, container, false);
        view.findViewById(R.id.tv_quite).setOnClickListener(this);
        view.findViewById(R.id.tv_commit).setOnClickListener(this);
        mDatePicker = (OGDatePicker) view.findViewById(R.id.date_packer);
        mDatePicker.setDate(mTime);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        windowsLayout(200);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.tv_commit:
                final int year = mDatePicker.getYear();
                final int month = mDatePicker.getMonth();
                final int day = mDatePicker.getDay();
                // Both conditions share one branch, so the error toast also appears when no
                // listener is set, even for a valid date.
                if (mListener != null && CommonUtil.checkSelectedBirthDayIsValid(year, month, day)) {
                    mListener.selectedBirthDay(year, month, day);
                } else {
                    ToastUtils.showLongToast(R.string.baby_info_birth_error);
                }
                // The dialog is dismissed after either outcome, so an invalid date closes it after
                // the toast instead of letting the user pick again.
                dismiss();
                break;
            case R.id.tv_quite:
                dismiss();
                break;
        }
    }

    public interface BottomMenuBirthDayListener {
        void selectedBirthDay(int year, int month, int day);
    }
}
