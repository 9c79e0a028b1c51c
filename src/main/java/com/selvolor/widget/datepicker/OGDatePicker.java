package com.selvolor.widget.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Year / month / day wheels. Months are 1-12; the day wheel follows the chosen month's length.
 * Years run from MIN_YEAR to the current year (or the year set, if later).
 */
public class OGDatePicker extends LinearLayout {
    private static final int MIN_YEAR = 1900;

    private final WheelPicker<Integer> mYearPicker;
    private final WheelPicker<Integer> mMonthPicker;
    private final WheelPicker<Integer> mDayPicker;
    private int mMaxYear;

    public OGDatePicker(Context context) {
        this(context, null);
    }

    public OGDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OGDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        NumberFormat twoDigits = NumberFormat.getNumberInstance();
        twoDigits.setMinimumIntegerDigits(2);
        NumberFormat plain = NumberFormat.getIntegerInstance();
        plain.setGroupingUsed(false);

        mYearPicker = addWheel(context, plain, "0000");
        mMonthPicker = addWheel(context, twoDigits, "00");
        mDayPicker = addWheel(context, twoDigits, "00");
        mMonthPicker.setDataList(range(1, 12));

        WheelPicker.OnWheelChangeListener<Integer> relayout = new WheelPicker.OnWheelChangeListener<Integer>() {
            @Override
            public void onWheelSelected(Integer item, int position) {
                updateDays(getDay());
            }
        };
        mYearPicker.setOnWheelChangeListener(relayout);
        mMonthPicker.setOnWheelChangeListener(relayout);
        setDate(System.currentTimeMillis());
    }

    private WheelPicker<Integer> addWheel(Context context, NumberFormat format, String widest) {
        WheelPicker<Integer> wheel = new WheelPicker<>(context);
        wheel.setDataFormat(format);
        wheel.setItemMaximumWidthText(widest);
        addView(wheel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return wheel;
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    public void setDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), false);
    }

    /** month is 1-12. */
    public void setDate(int year, int month, int day, boolean smooth) {
        int maxYear = Math.max(Calendar.getInstance().get(Calendar.YEAR), year);
        if (maxYear != mMaxYear) {
            mMaxYear = maxYear;
            mYearPicker.setDataList(range(MIN_YEAR, mMaxYear));
        }
        mYearPicker.setCurrentPosition(year - MIN_YEAR, smooth);
        mMonthPicker.setCurrentPosition(month - 1, smooth);
        updateDays(day);
    }

    public int getYear() {
        return MIN_YEAR + mYearPicker.getCurrentPosition();
    }

    /** 1-12. */
    public int getMonth() {
        return mMonthPicker.getCurrentPosition() + 1;
    }

    public int getDay() {
        return mDayPicker.getCurrentPosition() + 1;
    }

    /** Rebuilds the day wheel for the selected year and month and selects day (clamped). */
    private void updateDays(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(getYear(), getMonth() - 1, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (mDayPicker.getDataList().size() != days)
            mDayPicker.setDataList(range(1, days));
        mDayPicker.setCurrentPosition(Math.min(Math.max(day, 1), days) - 1);
    }
}
