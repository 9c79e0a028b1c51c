/*
 * Shows a list of collected songs and lets the user play them, pick several, and hand the picked
 * song uids back to the caller as a result. It reuses the base detail screen and changes only the
 * header, click handling and selection mode. loadOver keeps a full copy of the loaded songs in
 * mBakList. doCollect then rebuilds the visible mMusicList from that copy, so only favorites stay
 * listed after a collect or uncollect.
 */
package com.selvolor.habit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitMusic;
import com.selvolor.player.PlayStatus;

import java.util.ArrayList;
import java.util.List;

public class ThemeDetailCollectActivity extends ThemeDetailBaseActivity {
    /**
     * Full list as last loaded. doCollect filters it into mMusicList, so the backup must keep
     * songs that are no longer favorites.
     */
    private ArrayList<HabitMusic> mBakList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alpha byte is 0, so the title bar background is fully transparent.
        lyTitle.setBackgroundColor(0x00FFFFFF);
        ivCollect.setVisibility(View.VISIBLE);
        lyTheme.setVisibility(View.GONE);
        lyAction.setVisibility(View.GONE);
        tvBatch.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
    }

    @Override
    protected void doClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_batch) {
            // Flips between normal mode and multi-select mode, using the adapter's current state.
            onCheckedChanged(!mAdapter.isCheckState());
            return;

        } else if (id == R.id.iv_right) {
            // Opens the theme list with action 2. ThemeListActivity answers action 2 by returning
            // the chosen theme rather than opening its detail screen.
            ActivityCtrl.toThemeListActivity(this, mTheme.getType(), Basic.AC_THEME_CHOICE);
            return;

        } else if (id == R.id.tv_add) {
            setHabitAlbum();
            return;

        } else if (id == R.id.tv_total) {
            // The select-all label does nothing outside multi-select mode. The button text itself
            // decides the direction: "全选" checks every song, "全不选" clears them.
            if (mAdapter.isCheckState()) {
                String title = tvTotal.getText().toString();
                if ("全选".equals(title)) {
                    for (HabitMusic music : mMusicList) {
                        music.setChecked(true);
                    }
                    tvTotal.setText("全不选");

                } else if ("全不选".equals(title)) {
                    for (HabitMusic music : mMusicList) {
                        music.setChecked(false);
                    }
                    tvTotal.setText("全选");
                }

                mAdapter.notifyDataSetChanged();
                // Recounts the checked songs after the bulk change.
                resetChoiceNum();
            }
            return;
        }

        super.doClick(v);
    }

    @Override
    protected void setHabitAlbum() {
        ArrayList<String> list = new ArrayList<>();
        // Only checked songs are returned, as strings. If nothing is checked, the result still
        // carries an empty k_list.
        for (HabitMusic music : mMusicList) {
            if (music.isChecked()) {
                list.add(String.valueOf(music.getSongUid()));
            }
        }

        Intent intent = new Intent();
        intent.putStringArrayListExtra("k_list", list);
        intent.putExtra("k_theme", mTheme);
        // The result is set before closing so the caller receives the selected uids and the
        // current theme.
        setResult(Activity.RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Matches the result ThemeListActivity sends when it runs with action 2: it swaps in the
        // chosen theme and redraws its info.
        if (requestCode == 11) {
            int action = data.getIntExtra("k_action", 0);
            if (action == Basic.AC_THEME_CHOICE) {
                mTheme = data.getParcelableExtra("k_theme");
                setThemeInfo();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is not a music row. Later positions are shifted down by one to get the
        // adapter index, e.g. list position 3 reads item 2.
        if (position <= 0) {
            return;
        }
        position--;
        if (mAdapter.isCheckState()) {
            HabitMusic item = mAdapter.getItem(position);
            item.setChecked(!item.isChecked());
            mAdapter.notifyDataSetChanged();
            resetChoiceNum();

        } else if (!mAdapter.isPlaying(position)) {
            // continue to play or play.
            String img = mTheme != null ? mTheme.getIcon() : null;
            // The player gets a copy, so later filtering of mMusicList does not change the queue
            // it was given. The album id is fixed at 1L here.
            ArrayList<HabitMusic> list = new ArrayList<>(mMusicList);
            PlayStatus.clickListPlay(this, 0, 1L, list, position, img);
        }
    }

    @Override
    protected void onCheckedChanged(boolean isCheck) {
        if (isCheck) {
            tvBatch.setText("取消");

            // Entering multi-select swaps the play bar for the selection counter.
            tvTotal.setText(R.string.choice_all);

            lyPlay.setVisibility(View.GONE);
            tvChoice.setVisibility(View.VISIBLE);

            mAdapter.setCheckState(true);
            resetChoiceNum();

        } else {
            tvBatch.setText("批量选择");
            tvTotal.setText(getString(R.string.music_total, mMusicList.size()));

            // The label ends as "全部音频 (n)", e.g. "全部音频 (5)" for five songs.
            tvTotal.setText("全部音频 (" + mMusicList.size() + ")");
            lyPlay.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.GONE);
            tvChoice.setVisibility(View.GONE);

            mAdapter.setCheckState(false);
        }
    }


    @Override
    protected void loadOver(List<HabitMusic> list, boolean hasCollected) {
        mBakList.clear();
        // The backup is refreshed before the base class handles the new list.
        mBakList.addAll(list);

        super.loadOver(list, hasCollected);
    }

    @Override
    protected void doCollect(final long[] songUids, final int collect) {
        // Each uid updates only the first song in mMusicList with that uid. Uids not in the list
        // are ignored.
        for (long songUid : songUids) {
            for (HabitMusic music : mMusicList) {
                if (music.getSongUid() == songUid) {
                    music.setFavorite(collect);
                    break;
                }
            }
        }

        // Runs on the UI thread because it mutates the list behind the adapter and touches views.
        // Only backup entries whose favorite value is 1 are kept.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMusicList.clear();
                for (HabitMusic music : mBakList) {
                    if (music.getFavorite() == 1) {
                        mMusicList.add(music);
                    }
                }
                // Reapplies the current mode so labels and the song count match the filtered list.
                ThemeDetailCollectActivity.this.onCheckedChanged(mAdapter.isCheckState());
            }
        });
    }
}
