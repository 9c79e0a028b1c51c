/*
 * Shows each search keyword as one list row, inflating the row layout only for a fresh view and
 * reusing recycled rows.
 */
package com.selvolor.habit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolor.R;

import java.util.List;

public class SearchKeyAdapter extends AbsAdapter<String> {
    SearchKeyAdapter(Context c, List<String> list) {
        super(c, list);
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        TextView tvKey;
        if (view == null) {
            view = mInflater.inflate(R.layout.habit_search_key_item, viewGroup, false);
            tvKey = (TextView) view.findViewById(R.id.tv_key);
            // The tag holds the TextView itself, so the else branch casts it straight back without
            // another lookup.
            view.setTag(tvKey);
        } else {
            tvKey = (TextView) view.getTag();
        }
        tvKey.setText(getItem(pos));
        return view;
    }
}
