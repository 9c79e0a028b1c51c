package com.selvolor.widget.timepicker;

import android.content.Context;
import android.util.AttributeSet;

import com.selvolor.widget.datepicker.WheelPicker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Minutes 00-59; the position equals the minute.
 */
public class MinutePicker extends WheelPicker<Integer> {

    public MinutePicker(Context context) {
        this(context, null);
    }

    public MinutePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MinutePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemMaximumWidthText("00");
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumIntegerDigits(2);
        setDataFormat(format);
        List<Integer> minutes = new ArrayList<>();
        for (int m = 0; m < 60; m++) {
            minutes.add(m);
        }
        setDataList(minutes);
    }

    /** The selected minute. */
    public int getCurrentText() {
        return getDataList().get(getCurrentPosition());
    }
}
