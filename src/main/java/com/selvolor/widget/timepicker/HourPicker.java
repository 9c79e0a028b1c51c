package com.selvolor.widget.timepicker;

import android.content.Context;
import android.util.AttributeSet;

import com.selvolor.widget.datepicker.WheelPicker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Hours 00-23; the position equals the hour.
 */
public class HourPicker extends WheelPicker<Integer> {

    public HourPicker(Context context) {
        this(context, null);
    }

    public HourPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HourPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemMaximumWidthText("00");
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumIntegerDigits(2);
        setDataFormat(format);
        List<Integer> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            hours.add(h);
        }
        setDataList(hours);
    }

    /** The selected hour. */
    public int getCurrentText() {
        return getDataList().get(getCurrentPosition());
    }
}
