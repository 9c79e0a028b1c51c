package com.selvolor.widget;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {

    /**
     * 当前条目改变时回调
     * @param wheel 引起更改事件的滚轮视图。
     * @param oldValue 上一个元素的索引
     * @param newValue 新元素的索引
     */
    void onChanged(final WheelView wheel, final int oldValue, final int newValue);
}
