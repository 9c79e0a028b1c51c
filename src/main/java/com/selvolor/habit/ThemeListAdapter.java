/*
 * Binds album themes to list rows, showing title, description, song count, play count, favorite
 * count and an icon image. It reuses rows through a ViewHolder stored in the row's tag, so views
 * are looked up once per new row.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvolor.R;
import com.selvolor.entity.HabitTheme;
import com.selvolor.family.MemberUtil;

import java.util.List;

public class ThemeListAdapter extends AbsAdapter<HabitTheme> {
    /**
     * Kept as an Activity so Glide can tie image loading to its lifecycle.
     */
    private Activity mAcy;

    ThemeListAdapter(Activity ctx, List<HabitTheme> list) {
        super(ctx, list);
        mAcy = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;

        // A new row is inflated and its views found only when there is no recycled row. A recycled
        // row reuses the holder saved in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            row = mInflater.inflate(R.layout.theme_item, parent, false);
            row.setTag(holder);

            holder.ivTheme = (ImageView) row.findViewById(R.id.iv_theme);
            holder.tvName = (TextView) row.findViewById(R.id.tv_name);
            holder.tvSmy = (TextView) row.findViewById(R.id.tv_smy);
            holder.tvMusicNum = (TextView) row.findViewById(R.id.tv_music_num);
            holder.tvPlayNum = (TextView) row.findViewById(R.id.tv_play_num);
            holder.tvCollectNum = (TextView) row.findViewById(R.id.tv_collect_num);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        HabitTheme item = getItem(position);

        holder.tvName.setText(item.getTitle());
        holder.tvSmy.setText(item.getDescription());
        // The song count is followed by the unit "首", e.g. 12 gives "12首".
        holder.tvMusicNum.setText(item.getSongCount() + "首");
        holder.tvPlayNum.setText(String.valueOf(item.getPlayCount()));
        holder.tvCollectNum.setText(String.valueOf(item.getFavoriteCount()));

        // 图片
        Glide.with(mAcy).load(item.getIcon()).apply(MemberUtil.mOptions).into(holder.ivTheme);

        return row;
    }

    private class ViewHolder {
        ImageView ivTheme;
        TextView tvName;
        TextView tvSmy;
        TextView tvMusicNum;
        TextView tvPlayNum;
        TextView tvCollectNum;
    }

}
