package com.selvolor.widget.datepicker;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling picker over a data list. Each item is shown through the data format (or its
 * toString); a framework NumberPicker inside does the scrolling.
 */
public class WheelPicker<T> extends FrameLayout {
    private final NumberPicker mPicker;
    private final List<T>      mDataList = new ArrayList<>();
    private Format             mDataFormat;
    private OnWheelChangeListener<T> mListener;

    public interface OnWheelChangeListener<T> {
        void onWheelSelected(T item, int position);
    }

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPicker = new NumberPicker(context);
        mPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mListener != null && newVal < mDataList.size())
                    mListener.onWheelSelected(mDataList.get(newVal), newVal);
            }
        });
        addView(mPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** The picker is made at least as wide as this text. */
    public void setItemMaximumWidthText(String text) {
        Paint paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        mPicker.setMinimumWidth((int) paint.measureText(text == null ? "" : text) + pad);
    }

    public void setDataFormat(Format format) {
        mDataFormat = format;
        refresh();
    }

    public void setDataList(List<T> list) {
        mDataList.clear();
        if (list != null)
            mDataList.addAll(list);
        refresh();
    }

    public List<T> getDataList() {
        return mDataList;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener<T> listener) {
        mListener = listener;
    }

    public void setCurrentPosition(int position) {
        setCurrentPosition(position, false);
    }

    /**
     * Selects the item at position (clamped into the list). NumberPicker has no animated jump,
     * so smooth=true also selects at once. The listener is told, as after a scroll.
     */
    public void setCurrentPosition(int position, boolean smooth) {
        if (mDataList.isEmpty())
            return;
        int p = Math.max(0, Math.min(position, mDataList.size() - 1));
        if (p == mPicker.getValue())
            return;
        mPicker.setValue(p);
        if (mListener != null)
            mListener.onWheelSelected(mDataList.get(p), p);
    }

    public int getCurrentPosition() {
        return mPicker.getValue();
    }

    private void refresh() {
        int old = mPicker.getValue();
        mPicker.setDisplayedValues(null);
        if (mDataList.isEmpty()) {
            mPicker.setMinValue(0);
            mPicker.setMaxValue(0);
            return;
        }
        String[] texts = new String[mDataList.size()];
        for (int i = 0; i < texts.length; i++) {
            T item = mDataList.get(i);
            texts[i] = mDataFormat != null && item != null ? mDataFormat.format(item) : String.valueOf(item);
        }
        mPicker.setMinValue(0);
        mPicker.setMaxValue(texts.length - 1);
        mPicker.setDisplayedValues(texts);
        mPicker.setValue(Math.min(old, texts.length - 1));
    }
}
