package com.selvolor.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图适配器接口
 *
 */
public interface WheelViewAdapter {

	/**
	 * 获取项目视图
	 * @param index 项目视图的索引，从 0-getItemsCount()-1
	 * @param cachedView 可以重复使用的缓存视图
	 * @param parent 可能的父视图
	 * @return 请求滚轮项目视图
	 */
	View getItem(final int index, final View cachedView, final ViewGroup parent);

	/**
	 * 获取项目的数目
	 * @return 项目的数目
	 */
	int getItemsCount();

	/**
	 * 获取空的对应项目视图
	 * @param cachedView 先前使用的视图可以使用
	 * @param parent 可能的父视图
	 * @return 空项目视图
	 */
	View getEmptyItem(final View cachedView, final ViewGroup parent);

	/**
	 * 注册数据集观察者
	 * @param observer 要注册的新观察者
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 取消注册数据集观察者
	 * @param observer 现有的观察者到 unregisterDataSetObserver
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
