/*
 * Binds a theme's songs to list rows and reflects which song is current and whether it is playing,
 * using a PlayStatus snapshot that setMusic refreshes on the UI thread. Rows work in two modes: a
 * normal mode showing the track number and a more icon, and a check mode showing a checkbox.
 * Tapping the icon either opens a more-actions screen with a copy of the list or, when a different
 * icon was set, sends a removal request. On success it drops the song from the list and tells the
 * hosting ThemeDetailBaseActivity.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.player.PlayStatus;
import com.selvolor.tools.DataService;
import com.selvolor.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeMusicAdapter extends AbsAdapter<HabitMusic> implements View.OnClickListener {
    /**
     * Check (multi-select) mode flag; it changes row layout, which rows are enabled and whether
     * the last row gets spacing.
     */
    private boolean isCheckState;
    /**
     * The adapter's own play state; rows compare its id with each song's uid to mark the current
     * song.
     */
    private final PlayStatus mPs = new PlayStatus();
    /**
     * Also picks the click behaviour: the default more icon opens the more-actions screen, and any
     * other id makes a tap remove the song.
     */
    private int mMoreIcon = R.drawable.more;

    private HabitTheme mTheme;
    private Activity   mAcy;

    ThemeMusicAdapter(Activity context, List<HabitMusic> dataList, HabitTheme theme) {
        super(context, dataList);
        mTheme = theme;
        mAcy = context;
    }

    /**
     * Call before rows are first inflated, because getView applies the icon only when it creates a
     * new row view.
     */
    public void setMoreIcon(int resId) {
        mMoreIcon = resId;
    }

    public void setCheckState(boolean checkState) {
        isCheckState = checkState;
        notifyDataSetChanged();
    }

    public boolean isCheckState() {
        return isCheckState;
    }

    /**
     * Skips the redraw when neither the id nor the playing flag differs, so repeated status
     * updates for the same song cost nothing. Otherwise it updates through ps.toOther(mPs) and
     * refreshes on the UI thread, so this may be called from any thread.
     */
    public void setMusic(final PlayStatus ps) {
        if (mPs.isPlaying == ps.isPlaying && mPs.id == ps.id)
            return;
        mAcy.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ps.toOther(mPs);
                ThemeMusicAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public boolean isPlaying(int pos) {
        // True only for the current song while it is playing; a paused current song returns false.
        return mPs.id == getItem(pos).getSongUid() && mPs.isPlaying;
    }

    @Override
    public boolean isEnabled(int position) {
        // In check mode every row is selectable; otherwise the song now playing is disabled, so it
        // cannot be tapped again.
        return isCheckState || !isPlaying(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Looks up views and attaches the click listener only when a row view is first created;
        // recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.habit_music_choice_item, parent, false);
            convertView.setTag(holder);
            holder.cbMusic = (CheckBox) convertView.findViewById(R.id.cb_music);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvSmy = (TextView) convertView.findViewById(R.id.tv_smy);
            holder.tvIdx = (TextView) convertView.findViewById(R.id.tv_idx);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
            holder.ivMore.setOnClickListener(this);
            holder.ivMore.setImageResource(mMoreIcon);
            holder.tvPlayNum = (TextView) convertView.findViewById(R.id.tv_play_num);
            holder.tvCollectNum = (TextView) convertView.findViewById(R.id.tv_collect_num);
            holder.tvMusicDur = (TextView) convertView.findViewById(R.id.tv_music_dur);
            holder.ivAnim = convertView.findViewById(R.id.iv_anim);
            holder.pbAnim = convertView.findViewById(R.id.pb_anim);
            holder.vwEmpty = convertView.findViewById(R.id.vw_empty);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HabitMusic item = getItem(position);
        // The click handler reads the position back from this tag, so it must be reset on every
        // bind as rows are recycled.
        holder.ivMore.setTag(position);
        holder.tvName.setText(item.getTitle());
        if (isCheckState) {
            holder.cbMusic.setChecked(item.isChecked());
            show(holder.cbMusic);
            hide(holder.tvIdx);
            hide(holder.ivMore);
        } else {
            // Shows a one-based number, e.g. position 0 shows "1".
            holder.tvIdx.setText(String.valueOf(position + 1));
            show(holder.tvIdx);
            show(holder.ivMore);
            hide(holder.cbMusic);
        }
        holder.tvPlayNum.setText(String.valueOf(item.getPlayCount()));
        holder.tvCollectNum.setText(String.valueOf(item.getFavoriteCount()));
        holder.tvMusicDur.setText(PlayStatus.getDur(item.getDuration()));
        // Spacing view appears only under the last row in normal mode, e.g. with 5 songs only
        // position 4 shows it.
        if (!isCheckState && position == getCount() - 1) {
            show(holder.vwEmpty);
        } else {
            hide(holder.vwEmpty);
        }

        if (mPs.id == item.getSongUid()) {
            holder.tvName.setSelected(true);
            if (isCheckState) {
                hide(holder.pbAnim);
                hide(holder.ivAnim);
            } else {
                // In normal mode the current song's number gives way to an animation: the progress
                // view while playing, the image while paused.
                hide(holder.tvIdx);
                if (mPs.isPlaying) {
                    show(holder.pbAnim);
                    hide(holder.ivAnim);
                } else {
                    hide(holder.pbAnim);
                    show(holder.ivAnim);
                }
            }
        } else {
            holder.tvName.setSelected(false);
            hide(holder.pbAnim);
            hide(holder.ivAnim);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Position comes from the tag set in getView at bind time.
        final int position = (int) view.getTag();
        if (mMoreIcon == R.drawable.more) {
            // Without a theme, album uid 0 and a null icon url are passed on.
            final long albumUid = mTheme == null ? 0 : mTheme.getAlbumUid();
            final String url = mTheme == null ? null : mTheme.getIcon();
            // The screen gets a snapshot copy, so later removals here do not change it.
            ArrayList<HabitMusic> list = new ArrayList<>(mList);
            ActivityCtrl.toMusicMoreActivity(mAcy, albumUid, list, position, url);
        } else {
            final HabitMusic music = getItem(position);
            final String id = String.valueOf(music.getSongUid());
            // A song id stays in mIdList while its removal is pending, so a second tap shows a
            // toast and sends no new request.
            synchronized (mIdList) {
                if (mIdList.contains(id)) {
                    ToastUtils.showLongToast("删除处理中...");
                    return;
                }
                mIdList.add(id);
            }
            DataService.onCollect(false, null, music, new Callback() {
                @Override
                public void onResponse(Result result) {
                    // Only a non-null result with code 0 counts as success.
                    if (result != null && result.getResultCode() == 0) {
                        ToastUtils.showLongToast("删除成功");
                        PlayStatus.collect(mAcy, 0, 0, new long[]{music.getSongUid()});
                        // The list is changed and the activity told on the UI thread. mAcy must be
                        // a ThemeDetailBaseActivity, because of the cast.
                        mAcy.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mList.remove(music);
                                ThemeMusicAdapter.this.notifyDataSetChanged();
                                ((ThemeDetailBaseActivity) mAcy).onCheckedChanged(false);
                                // The id is released only after the row is gone, so the song
                                // cannot be requested twice in between.
                                synchronized (mIdList) {
                                    mIdList.remove(id);
                                }
                            }
                        });
                    } else {
                        ToastUtils.showLongToast("删除失败");
                        // On failure the id is released at once, so the user can retry.
                        synchronized (mIdList) {
                            mIdList.remove(id);
                        }
                    }
                }
            });
        }
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvSmy;
        ImageView ivMore;
        TextView tvIdx;
        CheckBox cbMusic;
        TextView tvPlayNum;
        TextView tvCollectNum;
        TextView tvMusicDur;
        View     ivAnim;
        View     pbAnim;
        View     vwEmpty;
    }
    /**
     * Uids, as strings, of songs with a removal in flight; it is guarded by its own lock because
     * both the click handler and the request callback touch it.
     */
    private final List<String> mIdList = new ArrayList<>();
}
