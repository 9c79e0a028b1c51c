/*
 * Supplies DynaMsg rows to a list view from a list the caller owns. The layout field picks one of
 * two view types, and no row is enabled.
 */
package com.selvolor.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolor.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 动态消息适配器
 * 
 */
public class DynaAdapter extends BaseAdapter {

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat mSdf = new SimpleDateFormat();
	private LayoutInflater mInflater;
	private final String mDateFmt;

	private List<DynaMsg> mMsgList;

	public DynaAdapter(Context context, List<DynaMsg> list) {
		this.mInflater = LayoutInflater.from(context);
		this.mDateFmt = context.getString(R.string.format_date);
		// Keeps the caller's list, not a copy, so changes made by the caller appear after
		// notifyDataSetChanged.
		this.mMsgList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem and getItemViewType index the list directly.
		return mMsgList == null ? 0 : mMsgList.size();
	}

	@Override
	public DynaMsg getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so none can be clicked or selected.
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		DynaMsg item = getItem(position);
		// Must be 0 or 1, below getViewTypeCount of 2, as ListView requires of view types.
		return item.layout;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	private class ViewHolder {
		ImageView ivType;
		TextView tvTime, tvMsg;
	}
}
