package com.selvolor.widget;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {

	/**
	 * 获取适配器条目数
	 *
	 * @return 适配器中的项目计数
	 */
	int getItemsCount();

	/**
	 * 获取一个字符串条目
	 * @param index 条目索引，从 0-getItemsCount()-1
	 * @return 适配器条目的字符串表示
	 */
	String getItem(final int index);

	/**
	 * 最大的一个长度可用于确定放置项目的正确宽度
	 * @return 字符串中的最大长度
	 */
	int getMaximumLength();
}
