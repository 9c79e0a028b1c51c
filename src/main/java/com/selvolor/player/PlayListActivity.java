/*
 * Shows the track list of one player page in a window sized to two-thirds of the screen height.
 * The list, the page number and the starting index come from the launching intent. PlayListAdapter
 * renders the rows, and a BinderCtrl callback feeds it that page's live PlayStatus so the current
 * row stays marked. Tapping a row asks PlayStatus to play that index on the page, and the cancel
 * label and the blank areas around the window close it.
 */
package com.selvolor.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvolor.R;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.HabitMusic;

import java.util.ArrayList;

public class PlayListActivity extends ClickActivity implements AdapterView.OnItemClickListener {
    private PlayListAdapter mAdapter;
    private BinderCtrl mBindCtrl;
    private int mPage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_list);

        //计算歌单窗口显示的高度
        int disH = getResources().getDisplayMetrics().heightPixels;
        View ly_music = findViewById(R.id.ly_music);
        ViewGroup.LayoutParams lp = ly_music.getLayoutParams();
        // The height is 0.67 of the screen height, truncated: a 1920-pixel-tall display gives a
        // 1286-pixel list area.
        lp.height = (int) (disH * 0.67f);
        ly_music.requestLayout();

        int idx = getIntent().getIntExtra("k_idx", 0);
        mPage = getIntent().getIntExtra("k_page", 0);
        ArrayList<HabitMusic> musicList = getIntent().getParcelableArrayListExtra("k_list");

        mAdapter = new PlayListAdapter(this, musicList);
        ListView lv_music = (ListView) findViewById(R.id.lv_music);
        lv_music.setOnItemClickListener(this);
        lv_music.setAdapter(mAdapter);
        lv_music.setDivider(null);
        // Scrolls so the row at the passed index shows first.
        lv_music.setSelection(idx);

        setTitle(getString(R.string.listener_list, musicList.size()));

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.vw_empty2).setOnClickListener(this);
        findViewById(R.id.vw_empty).setOnClickListener(this);

        mBindCtrl = new BinderCtrl(this, new PlayCallImpl() {

            @Override
            public void onChanged(int page, HabitMusic[] music, PlayStatus[] ps) {
                // The callback carries the status of both pages; only the entry at mPage, the page
                // this list was opened for, reaches the adapter, which decides itself whether to
                // redraw.
                mAdapter.setMusic(ps[mPage]);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        mBindCtrl.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.vw_empty:
            case R.id.vw_empty2:
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
        // Tapping the row that is already playing does nothing, so that track is not restarted.
        if (!mAdapter.isPlaying(idx)) {
            PlayStatus.clickMusicPlay(this, mPage, idx);
        }
    }
}
