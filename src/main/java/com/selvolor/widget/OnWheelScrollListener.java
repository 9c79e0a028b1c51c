package com.selvolor.widget;

/* 滚轮滚动监听接口 */
public interface OnWheelScrollListener {

	/* 在滚动开始时间回调 */
	void onScrollingStarted(final WheelView wheel);

	/* 在滚动结束时回调 */
	void onScrollingFinished(final WheelView wheel);
}
