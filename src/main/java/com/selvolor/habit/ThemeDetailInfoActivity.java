/*
 * Shows a theme's song list with playback, multi-select, collecting the whole theme, sharing, and
 * adding songs to a habit. It extends the base detail screen. Batch select, collect and "plus"
 * need a bound device; if the current device uid is not positive, the user is sent to bind one
 * first. Collecting toggles mCollect through a network call, then reports the new state and the
 * song uids to PlayStatus.
 */
package com.selvolor.habit;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.player.PlayStatus;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.DataService;

import java.util.ArrayList;
import java.util.List;

public class ThemeDetailInfoActivity extends ThemeDetailBaseActivity {

    /**
     * Filled once in onCreate with the songs the base class already holds at that point.
     */
    protected List<HabitMusic> mAllList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAllList.addAll(mMusicList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is not a music row. Other positions are shifted down by one to reach the
        // adapter index.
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
            long albumId = mTheme == null ? 0L : mTheme.getAlbumUid();
            String img = mTheme != null ? mTheme.getIcon() : null;
            ArrayList<HabitMusic> list = new ArrayList<>(mMusicList);
            PlayStatus.clickListPlay(this, 0, albumId, list, position, img);
        }
    }

    @Override
    protected void doClick(View v) {
        // Ids not handled here fall through to the base class's doClick.
        switch (v.getId()) {
            case R.id.tv_batch:
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0L) {
                    goBindDevice();
                    return;
                }
                onCheckedChanged(!mAdapter.isCheckState());
                return;

            case R.id.tv_collect:
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0L) {
                    goBindDevice();
                    return;
                }

                // The button is disabled before the request so repeated taps cannot start a second
                // toggle.
                tvCollect.setEnabled(false);
                clickCollect();
                return;

            case R.id.tv_plus:
                // check network first
                if (!CommonUtil.isConnect(this)) {
                    toast(R.string.network_not_connnect);
                    return;
                }
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0L) {
                    goBindDevice();
                    return;
                }

                // Themes of type 4 or higher never open the add screen.
                if (mTheme.getType() >= 4) {
                    return;
                }

                // Unlike tv_add, this sends every song in the theme, checked or not.
                ArrayList<String> list = new ArrayList<>();
                for (HabitMusic music : mMusicList) {
                    list.add(String.valueOf(music.getSongUid()));
                }

                ActivityCtrl.toHabitAddActivity(this, mTheme, list);
                return;

            case R.id.tv_add:
                setHabitAlbum();
                return;

            case R.id.tv_total:
                // Select-all only acts in multi-select mode, and the button text decides the
                // direction. The add button appears only when at least one song exists, and the
                // counter shows the full list size.
                if (mAdapter.isCheckState()) {
                    String title = tvTotal.getText().toString();
                    if ("全选".equals(title)) {
                        for (HabitMusic music : mMusicList) {
                            music.setChecked(true);
                        }
                        mAdapter.notifyDataSetChanged();
                        tvAdd.setVisibility(mMusicList.size() >= 1 ? View.VISIBLE : View.GONE);
                        tvChoice.setText(getString(R.string.choice_num, mMusicList.size()));
                        tvTotal.setText("全不选");

                    } else if ("全不选".equals(title)) {
                        for (HabitMusic music : mMusicList) {
                            music.setChecked(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        tvAdd.setVisibility(View.GONE);
                        tvChoice.setText(getString(R.string.choice_num, 0));
                        tvTotal.setText("全选");
                    }
                }
                return;

            case R.id.tv_share:
                ActivityCtrl.toMusicShareActivity(this, mTheme, true);
                return;

            default:
                break;
        }
        super.doClick(v);
    }

    @Override
    protected void setHabitAlbum() {
        // Only checked songs are passed to the habit add screen.
        ArrayList<String> list = new ArrayList<>();
        for (HabitMusic music : mMusicList) {
            if (music.isChecked()) {
                list.add(String.valueOf(music.getSongUid()));
            }
        }

        ActivityCtrl.toHabitAddActivity(this, mTheme, list);
    }


    @Override
    protected void onCheckedChanged(boolean isCheck) {
        // Entering multi-select hides the action row with INVISIBLE, which keeps its space, and
        // hides the play bar with GONE.
        if (isCheck) {
            tvBatch.setText(R.string.choice_cancel);
            tvTotal.setText(R.string.choice_all);
            lyAction.setVisibility(View.INVISIBLE);
            tvChoice.setVisibility(View.VISIBLE);
            lyPlay.setVisibility(View.GONE);

            mAdapter.setCheckState(true);
            resetChoiceNum();

        } else {
            // Leaving multi-select clears every check, so entering again starts with nothing
            // selected.
            for (HabitMusic music : mMusicList) {
                music.setChecked(false);
            }
            tvBatch.setText(R.string.choice_batch);
            tvTotal.setText(getString(R.string.music_total, mMusicList.size()));

            tvTotal.setText("全部音频 (" + mMusicList.size() + ")");
            lyPlay.setVisibility(View.VISIBLE);
            lyAction.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.GONE);
            tvChoice.setVisibility(View.GONE);

            mAdapter.setCheckState(false);
        }
    }


    // click collect button
    private void clickCollect() {
        if (!CommonUtil.isConnect(this)) {
            toast(R.string.network_not_connnect);
            tvCollect.setEnabled(true);
            return;
        }
        showLoadDialog();
        // mCollect 0 means the theme is not collected yet, so the request asks to collect. Any
        // other value asks to uncollect.
        boolean collect = mCollect == 0;
        DataService.onCollect(collect, mMusicList, null, new Callback() {

            @Override
            public void onResponse(Result result) {
                dismissLoadDialog();
                // A null result or a non-zero result code counts as failure and is reported as -1.
                // mCollect is left unchanged.
                if (result == null || result.getResultCode() != 0) {
                    // show error
                    collectOver(-1);
                    return;
                }

                // Flips only after the server accepts, e.g. 0 becomes 1 after a successful
                // collect.
                mCollect = mCollect == 0 ? 1 : 0;
                collectOver(mCollect);

                // Collects every song uid in list order for the player-side collect update.
                long[] songUids = new long[mMusicList.size()];
                int index = 0;
                for (HabitMusic music : mMusicList) {
                    songUids[index++] = music.getSongUid();
                }

                PlayStatus.collect(getBaseContext(), 0, mCollect, songUids);
            }
        });
    }
}
