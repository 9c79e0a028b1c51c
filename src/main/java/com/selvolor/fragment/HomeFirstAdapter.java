/*
 * Lists habit categories, each row showing a title, a horizontal strip of up to three theme
 * thumbnails, and a "more" control. The constructor derives the thumbnail size and first-item
 * padding from screen metrics into static fields that the nested FirstAdapter reads when binding.
 * Row and item views carry their position as a tag, which click handlers read back. Clicking
 * "more" opens the theme list for the row's category type, and clicking a thumbnail opens that
 * theme's detail.
 */
package com.selvolor.fragment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitClassify;
import com.selvolor.entity.HabitTheme;
import com.selvolor.family.MemberUtil;
import com.selvolor.habit.AbsAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeFirstAdapter extends AbsAdapter<HabitClassify> implements View.OnClickListener {
    private Activity mAcy;
    /**
     * Static and shared with FirstAdapter, so the most recently constructed HomeFirstAdapter
     * decides sizes for all thumbnails.
     */
    private static int mIgSize, mLeft;

    private class ViewHolder {
        RecyclerView rvTheme;
        View lyMore;
        View vwEmpty;
        TextView tvName;
    }

    public HomeFirstAdapter(Activity acy, List<HabitClassify> list) {
        super(acy, list);
        mAcy = acy;

        DisplayMetrics dm = acy.getResources().getDisplayMetrics();
        // Screen width minus 54dp, split three ways; at 1080px width and density 3 this is (1080 -
        // 162) / 3 = 306px.
        mIgSize = (int) ((dm.widthPixels - dm.density * 54) / 3);
        // 9dp in pixels, 27px at density 3, used as left padding on the first thumbnail.
        mLeft = (int) (9 * dm.density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.home_first_theme, parent, false);
            view.setTag(holder);

            holder.rvTheme = (RecyclerView) view.findViewById(R.id.rv_theme);
            // A span count of 1 with horizontal orientation lays the thumbnails out in a single
            // row that scrolls sideways.
            GridLayoutManager manager = new GridLayoutManager(mAcy, 1, GridLayoutManager.HORIZONTAL, false);
            holder.rvTheme.setLayoutManager(manager);

            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.vwEmpty = view.findViewById(R.id.vw_empty);
            holder.lyMore = view.findViewById(R.id.ly_more);
            // The listener is set once per created row; the position it reads is refreshed on
            // every bind below.
            holder.lyMore.setOnClickListener(this);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lyMore.setTag(position);
        final HabitClassify info = getItem(position);
        // A new adapter on each bind because a recycled row may now show a different category.
        holder.rvTheme.setAdapter(new FirstAdapter(mAcy, info.getAlbumList()));
        holder.tvName.setText(info.getTitle());

        // The spacer view is visible only under the final row.
        if (position == getCount() - 1) {
            holder.vwEmpty.setVisibility(View.VISIBLE);
        } else {
            holder.vwEmpty.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Reads the row position stored on lyMore in getView.
        final int position = (int) view.getTag();
        final HabitClassify info = getItem(position);
        ActivityCtrl.toThemeListActivity(mAcy, info.getType(), Basic.AC_THEME_QUERY, info.getTitle());
    }

    public static class FirstAdapter extends RecyclerView.Adapter<FirstAdapter.ViewHolder> implements View.OnClickListener {

        private ArrayList<HabitTheme> mThemeList;
        private Activity mAcy;

        FirstAdapter(Activity acy, ArrayList<HabitTheme> list) {
            mThemeList = list;
            mAcy = acy;
        }

        @Override
        public int getItemCount() {
            int num = mThemeList.size();
            // Caps the strip at three thumbnails: 5 themes show 3, 2 themes show 2.
            return num >= 3 ? 3 : num;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Forces a square thumbnail of mIgSize and matches the title width to it, so three
            // items share the row evenly.
            holder.ivTheme.getLayoutParams().height = mIgSize;
            holder.ivTheme.getLayoutParams().width = mIgSize;
            holder.ivTheme.requestLayout();
            holder.tvName.getLayoutParams().width = mIgSize;
            holder.tvName.requestLayout();
            // The adapter position is stored for onClick to look up the theme.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            // Only the first thumbnail gets left padding, giving the strip a start margin without
            // extra space between items.
            int left = position == 0 ? mLeft : 0;
            holder.itemView.setPadding(left, 0, 0, 0);

            HabitTheme info = mThemeList.get(position);
            holder.tvName.setText(info.getTitle());
            Glide.with(mAcy).load(info.getIcon()).apply(MemberUtil.mOptions).into(holder.ivTheme);
        }

        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag();
            HabitTheme info = mThemeList.get(position);
            ActivityCtrl.toThemeDetailActivity(mAcy, info, Basic.AC_THEME_QUERY);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(mAcy).inflate(R.layout.home_first_theme_item, parent, false));
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivTheme;
            TextView tvName;

            ViewHolder(View itemView) {
                super(itemView);
                ivTheme = (ImageView) itemView.findViewById(R.id.iv_theme);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
