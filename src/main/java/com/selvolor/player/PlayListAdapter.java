/*
 * Builds the rows of the play list, numbering tracks from 1 and marking the current track with a
 * playing or paused indicator in place of its number. It keeps a private PlayStatus that setMusic
 * refreshes from outside callbacks. That copy is written only on the UI thread, right before the
 * list is redrawn. isPlaying and isEnabled read the same copy so the playing row cannot be tapped.
 */
package com.selvolor.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.entity.HabitMusic;
import com.selvolor.habit.AbsAdapter;

import java.util.List;

public class PlayListAdapter extends AbsAdapter<HabitMusic> {
    /**
     * Starts as a fresh PlayStatus and changes only through setMusic; getView, isPlaying and
     * isEnabled all read it.
     */
    private final PlayStatus mPs = new PlayStatus();
    private final Activity mAcy;

    PlayListAdapter(Activity acy, List<HabitMusic> music) {
        super(acy, music);
        mAcy = acy;
    }

    public void setMusic(final PlayStatus ps) {
        // Redraws only when the playing flag or the track id differs from the held copy, so an
        // update that changes neither leaves the list untouched.
        if (mPs.isPlaying != ps.isPlaying || mPs.id != ps.id) {
            mAcy.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The copy is made inside the posted Runnable, so mPs is written on the same
                    // UI thread where getView reads it.
                    ps.toOther(mPs);
                    notifyDataSetChanged();
                }
            });
        }
    }

    public boolean isPlaying(int position) {
        // Matches the row by list index, whereas getView marks the row by song id.
        return mPs.idx == position && mPs.isPlaying;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled row gets no item clicks from the ListView, so the playing row ignores taps.
        return !isPlaying(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder();
            convertView = mInflater.inflate(R.layout.play_list_item, parent, false);
            convertView.setTag(h);

            h.ivAnim = convertView.findViewById(R.id.iv_anim);
            h.pbAnim = convertView.findViewById(R.id.pb_anim);
            h.tvIdx = (TextView) convertView.findViewById(R.id.tv_idx);
            h.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            h.tvDur = (TextView) convertView.findViewById(R.id.tv_dur);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        HabitMusic item = getItem(position);
        h.tvIdx.setText(String.valueOf(position + 1));
        h.tvDur.setText(PlayStatus.getDur(item.getDuration()));
        h.tvName.setText(item.getTitle());

        // Every branch sets each view explicitly because convertView may be recycled from a row
        // that was in the other state.
        if (mPs.id == item.getSongUid()) {
            h.tvName.setSelected(true);
            hide(h.tvIdx);
            if (mPs.isPlaying) {
                show(h.pbAnim);
                hide(h.ivAnim);
            } else {
                hide(h.pbAnim);
                show(h.ivAnim);
            }
        } else {
            show(h.tvIdx);
            hide(h.pbAnim);
            hide(h.ivAnim);

            h.tvName.setSelected(false);
        }

        return convertView;
    }

    private class ViewHolder {
        View ivAnim;
        View pbAnim;
        TextView tvIdx;
        TextView tvName;
        TextView tvDur;
    }
}
