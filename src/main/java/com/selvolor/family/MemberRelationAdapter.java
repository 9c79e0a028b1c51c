/*
 * Binds the relation list to rows through a view holder. Each row is drawn in one of three styles:
 * a hidden entry gets grey text and no checkbox, a normal entry gets a checkbox that follows
 * isChecked, and the custom entry gets an arrow and no checkbox. onCheckedChanged keeps at most
 * one entry checked, finding it by the position stored in the checkbox tag.
 */
package com.selvolor.family;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolor.R;

import java.util.List;

public class MemberRelationAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater mInflater;
    private List<MemberRelation> mRelationList;
    private Context mContext;

    public MemberRelationAdapter(Context context, List<MemberRelation> relationList) {

        mInflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so changes the activity makes show up after
        // notifyDataSetChanged.
        mRelationList = relationList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mRelationList.size();
    }

    @Override
    public MemberRelation getItem(int position) {
        return mRelationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.member_relation_item, parent, false);
            holder.ivHead = (ImageView)convertView.findViewById(R.id.iv_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.cbName = (CheckBox) convertView.findViewById(R.id.cb_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MemberRelation relation = getItem(position);
        holder.tvName.setText(relation.name);
        // No folder and no picture are passed, so the head depends only on the relation name.
        MemberUtil.setHead(mContext, holder.ivHead, null, relation.name, null);


        if (relation.hide) {

            holder.cbName.setVisibility(View.GONE);
            // 0x80000000 is black at half opacity, which greys out relations already in use.
            holder.tvName.setTextColor(0x80000000);
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else if (relation.auto == 0) {

            holder.cbName.setVisibility(View.VISIBLE);
            // The position tag is what onCheckedChanged parses to find the item.
            holder.cbName.setTag(position);
            holder.cbName.setChecked(relation.isChecked);
            holder.tvName.setTextColor(Color.BLACK);
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else {

            holder.tvName.setTextColor(Color.BLACK);
            // The arrow drawable goes on the right side of the custom entry's text.
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.jiantou,0);
            holder.cbName.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Every entry is cleared first, and then only the tagged one takes the new state, so
     * unchecking a box leaves nothing checked. If the tag is missing or does not parse, the
     * exception is swallowed after the clearing loop, which leaves every entry unchecked with no
     * redraw.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        try {

            for (MemberRelation relation : mRelationList) {
                relation.isChecked = false;
            }

            int position = Integer.parseInt(buttonView.getTag().toString());
            MemberRelation relation = getItem(position);
            relation.isChecked = isChecked;
            notifyDataSetChanged();
        } catch (Exception e) {}
    }

    private class ViewHolder {

        ImageView ivHead;
        TextView tvName;
        CheckBox cbName;
    }
}
