package com.selvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel view that OnWheelChangedListener, OnWheelClickedListener and OnWheelScrollListener
 * name. No screen uses it (the pickers are widget.datepicker.WheelPicker), so it is a plain
 * View here.
 */
public class WheelView extends View {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
