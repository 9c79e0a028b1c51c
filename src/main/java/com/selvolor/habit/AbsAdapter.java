package com.selvolor.habit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * BaseAdapter over the caller's own list (kept by reference: the caller changes it and calls
 * notifyDataSetChanged).
 */
public abstract class AbsAdapter<T> extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected List<T>        mList;

    public AbsAdapter(Context context, List<T> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected void hide(View view) {
        view.setVisibility(View.GONE);
    }

    protected void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** Empty text hides the view (GONE); otherwise it is shown with the text. */
    protected void setText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
}
