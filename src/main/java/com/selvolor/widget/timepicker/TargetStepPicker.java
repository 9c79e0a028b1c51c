/*
 * Shows a scrolling wheel of daily step targets, 2000 to 30000, built on the shared WheelPicker.
 * The constructor sets display width and number format, then fills the list. setSelectedTargetStep
 * turns a step value back into a list index.
 */
package com.selvolor.widget.timepicker;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.selvolor.widget.datepicker.WheelPicker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TargetStepPicker extends WheelPicker<Integer> {

    public TargetStepPicker(Context context) {
        this(context, null);
    }

    public TargetStepPicker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TargetStepPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Width is measured from five characters, as many digits as the largest value, 30000.
        setItemMaximumWidthText("00000");
        // A number instance follows the device locale, so values may show grouping separators.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumIntegerDigits(4);
        setDataFormat(numberFormat);
        updateTargetStep();
        setOnWheelChangeListener(new OnWheelChangeListener<Integer>() {
            @Override
            public void onWheelSelected(Integer item, int position) {

            }
        });
    }

    // Step targets from 2000 to 30000 in steps of 1000
    private void updateTargetStep() {
        List<Integer> target = new ArrayList<>();
        // The upper bound 31 is exclusive, giving 29 entries with the last at index 28.
        for (int i = 2; i < 31; i++) {
            target.add(i * 1000);
        }
        setDataList(target);
    }


    /**
     * Integer division truncates, so 5500 gives 5 - 2 = 3, the same index as 5000; only
     * 2000..30000 maps into the list.
     */
    public void setSelectedTargetStep(int stepTarget) {
        // the step value's position in the list: 2000 is index 0
        setCurrentPosition(stepTarget / 1000 - 2,false);
    }

}
