package com.selvolor.widget;

/**
 * Wheel item click listener interface
 */
public interface OnWheelClickedListener {

    /**
     * 在条目被点击时回调
     *@param wheel 引起点击事件的滚轮视图。
     *@param index 被点击条目的索引
     */
    void onItemClicked(final WheelView wheel, final int index);
}
