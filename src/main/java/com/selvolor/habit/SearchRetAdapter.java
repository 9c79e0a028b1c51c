/*
 * Renders a mixed search result list of themes and songs in two row layouts, and marks the song
 * that matches the last known playback state. setMusic copies a new PlayStatus into the adapter's
 * own snapshot on the UI thread and redraws, and getView compares each song's uid against that
 * snapshot. setGroup switches group header rows on or off. Clicks on a song's more icon or on a
 * group header come back to this adapter, which reads the row position from the clicked view's tag
 * and then either opens the more screen for the songs or switches the SearchActivity to tab 1 or
 * 2.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;
import java.util.List;

public class SearchRetAdapter extends AbsAdapter<Object> implements View.OnClickListener {
    /**
     * Adapter's own playback snapshot, written only inside setMusic's UI-thread runnable through
     * toOther, so getView always compares against the same object rather than the caller's.
     */
    private final PlayStatus mPs = new PlayStatus();
    /**
     * When true, rows whose item has a non-empty group name show their group header; when false,
     * every header is hidden.
     */
    private boolean isGroup;
    private Activity mAcy;

    SearchRetAdapter(Activity c, List<Object> list) {
        super(c, list);
        mAcy = c;
    }

    public void setGroup(boolean group) {
        isGroup = group;
        notifyDataSetChanged();
    }

    /**
     * Skips the redraw when neither the play flag nor the song id differs from the snapshot. The
     * comparison runs on the caller's thread, but the copy and notifyDataSetChanged run on the UI
     * thread, since an adapter backing a ListView must change there.
     */
    public void setMusic(final PlayStatus ps) {
        if (mPs.isPlaying != ps.isPlaying || mPs.id != ps.id) {
            mAcy.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ps.toOther(mPs);
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a HabitTheme and type 1 is anything else, so ListView only hands getView a
        // recycled view built with the layout for that row's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof HabitTheme ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                view = mInflater.inflate(R.layout.habit_search_ret_album, viewGroup, false);
                view.setTag(holder);
                holder.ivTheme = (ImageView) view.findViewById(R.id.iv_theme);
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                holder.tvSmy = (TextView) view.findViewById(R.id.tv_smy);
                holder.tvMusicNum = (TextView) view.findViewById(R.id.tv_music_num);
                holder.tvPlayNum = (TextView) view.findViewById(R.id.tv_play_num);
                holder.tvCollectNum = (TextView) view.findViewById(R.id.tv_collect_num);
            } else {
                view = mInflater.inflate(R.layout.habit_search_ret_music, viewGroup, false);
                view.setTag(holder);
                holder.cbMusic = (CheckBox) view.findViewById(R.id.cb_music);
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                holder.tvSmy = (TextView) view.findViewById(R.id.tv_smy);
                holder.tvIdx = (TextView) view.findViewById(R.id.tv_idx);
                holder.ivMore = (ImageView) view.findViewById(R.id.iv_more);
                // One listener serves every more icon; the row position is written into the icon's
                // tag on each bind, because a recycled row shows a different position.
                holder.ivMore.setOnClickListener(this);
                holder.ivMore.setImageResource(R.drawable.more);
                holder.tvPlayNum = (TextView) view.findViewById(R.id.tv_play_num);
                holder.tvCollectNum = (TextView) view.findViewById(R.id.tv_collect_num);
                holder.tvMusicDur = (TextView) view.findViewById(R.id.tv_music_dur);
                holder.ivAnim = view.findViewById(R.id.iv_anim);
                holder.pbAnim = view.findViewById(R.id.pb_anim);
                holder.vwEmpty = view.findViewById(R.id.vw_empty);
            }
            // Both layouts contain the group header, so it is looked up after either branch.
            holder.lyGroup = view.findViewById(R.id.ly_group);
            holder.tvGroup = (TextView) view.findViewById(R.id.tv_group);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Object obj = getItem(position);
        if (obj instanceof HabitTheme) {
            HabitTheme theme = (HabitTheme) obj;
            holder.tvName.setText(theme.getTitle());
            holder.tvSmy.setText(theme.getDescription());
            holder.tvMusicNum.setText(theme.getSongCount() + "首");
            holder.tvPlayNum.setText(String.valueOf(theme.getPlayCount()));
            holder.tvCollectNum.setText(String.valueOf(theme.getFavoriteCount()));
            Glide.with(mAcy).load(theme.getIcon()).into(holder.ivTheme);
            if (isGroup) {
                if (TextUtils.isEmpty(theme.getGroupName())) {
                    hide(holder.lyGroup);
                } else {
                    holder.lyGroup.setOnClickListener(this);
                    // onClick reads this position back to decide which tab to switch to.
                    holder.lyGroup.setTag(position);
                    show(holder.lyGroup);
                }
            } else {
                hide(holder.lyGroup);
            }
        } else if (obj instanceof HabitMusic) {
            HabitMusic music = (HabitMusic) obj;
            holder.ivMore.setTag(position);
            holder.tvName.setText(music.getTitle());
            holder.tvIdx.setText(String.valueOf(music.getIdx()));
            // The index and more icon are shown and the checkbox hidden on every bind, because a
            // recycled row keeps its old visibility; the index is hidden again below for the
            // current song.
            show(holder.tvIdx);
            show(holder.ivMore);
            hide(holder.cbMusic);
            holder.tvPlayNum.setText(String.valueOf(music.getPlayCount()));
            holder.tvCollectNum.setText(String.valueOf(music.getFavoriteCount()));
            holder.tvMusicDur.setText(PlayStatus.getDur(music.getDuration()));
            // Only the last row shows the vwEmpty spacer; with 5 items, position 4 shows it and
            // positions 0 to 3 hide it.
            if (position == getCount() - 1) {
                show(holder.vwEmpty);
            } else {
                hide(holder.vwEmpty);
            }
            if (isGroup) {
                if (TextUtils.isEmpty(music.getGroupName())) {
                    hide(holder.lyGroup);
                } else {
                    holder.lyGroup.setOnClickListener(this);
                    holder.lyGroup.setTag(position);
                    show(holder.lyGroup);
                }
            } else {
                hide(holder.lyGroup);
            }
            // For the current song the name is selected, the index is hidden, and pbAnim shows
            // while playing or ivAnim while paused; every other row hides both indicators.
            if (mPs.id == music.getSongUid()) {
                holder.tvName.setSelected(true);
                hide(holder.tvIdx);
                if (mPs.isPlaying) {
                    show(holder.pbAnim);
                    hide(holder.ivAnim);
                } else {
                    hide(holder.pbAnim);
                    show(holder.ivAnim);
                }
            } else {
                holder.tvName.setSelected(false);
                hide(holder.pbAnim);
                hide(holder.ivAnim);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only iv_more and ly_group views get this listener, and getView tags both with the row
        // position.
        int pos = (int) v.getTag();
        switch (v.getId()) {
            case R.id.iv_more:
                // The more screen gets only the songs from the mixed list, with music.getIdx() - 1
                // as the start, so getIdx is treated as one-based; for example idx 3 passes 2.
                HabitMusic music = (HabitMusic) getItem(pos);
                ArrayList<HabitMusic> list = new ArrayList<>();
                for (Object o : mList) {
                    if (o instanceof HabitMusic) {
                        list.add((HabitMusic) o);
                    }
                }
                ActivityCtrl.toMusicMoreActivity(mAcy, 0, list, music.getIdx() - 1, null);
                break;
            case R.id.ly_group:
                SearchActivity acy = (SearchActivity) mAcy;
                // The tab depends on the clicked row's type: a theme header switches to 1, a song
                // header to 2.
                if (getItemViewType(pos) == 0) {
                    acy.setCurrentItem(1);
                } else {
                    acy.setCurrentItem(2);
                }
                break;
        }
    }

    /**
     * Caches one row's view lookups. Theme rows fill ivTheme and tvMusicNum, song rows fill the
     * checkbox, index, more icon, duration and animation views, and both fill the name, summary,
     * counts and group header.
     */
    private class ViewHolder {
        ImageView ivTheme;
        ImageView ivMore;
        View pbAnim;
        View ivAnim;
        View vwEmpty;
        TextView tvName;
        TextView tvSmy;
        TextView tvMusicNum;
        TextView tvPlayNum;
        TextView tvCollectNum;
        TextView tvMusicDur;
        TextView tvIdx;
        CheckBox cbMusic;

        View lyGroup;
        TextView tvGroup;
    }
}
