/*
 * Action sheet for one song taken from a list: favourite toggle, play on the phone, play on the
 * device, share, or dismiss. onCreate reads the list, index, pid and url extras and picks the song
 * at k_idx. doClick routes each tap, checking for a network connection and a bound device before a
 * favourite change or device playback. clickCollect sends the toggle through DataService.
 * collectOver then updates the label on the UI thread, returns the changed song with RESULT_OK and
 * closes the screen.
 */
package com.selvolor.habit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Basic;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.player.PlayStatus;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.DataService;
import com.selvolor.view.BaseDialog;

import java.util.ArrayList;

public class MusicMoreActivity extends ClickActivity {


    /**
     * The pid, url, index and full list are passed unchanged to PlayStatus.clickListPlay for both
     * playback targets.
     */
    private long mPid;
    private String mUrl;
    private int mIdx;
    private ArrayList<HabitMusic> mMusicList;
    private HabitMusic mMusic;
    private TextView tvCollect;
    /**
     * Prompt to bind a device, built on first need and reused after that.
     */
    private Dialog mBindDg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_more);
        mPid = getIntent().getLongExtra("k_pid", 0);
        mIdx = getIntent().getIntExtra("k_idx", 0);
        mUrl = getIntent().getStringExtra("k_url");
        mMusicList = getIntent().getParcelableArrayListExtra("k_list");
        // The index defaults to 0, so a missing "k_idx" selects the first song in the list.
        mMusic = mMusicList.get(mIdx);
        TextView tv = (TextView) findViewById(R.id.tv_name);
        tv.setText(mMusic.getTitle());
        tv.setSelected(true);
        tvCollect = (TextView) findViewById(R.id.tv_collect);
        tvCollect.setOnClickListener(this);
        // A favourite value of 1 means the song is already collected, so the label offers removal
        // instead.
        tvCollect.setText(mMusic.getFavorite() == 1 ? "取消收藏" : "收藏");
        findViewById(R.id.tv_device_play).setOnClickListener(this);
        findViewById(R.id.tv_phone_play).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.vw_empty).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
    }

    @Override
    protected void doClick(View view) {
        switch (view.getId()) {
            case R.id.tv_collect:
                if (!CommonUtil.isConnect(this)) {
                    toast(R.string.network_not_connnect);
                    return;
                }
                // A device uid of 0 or less means no device is bound, so the bind prompt is shown
                // instead of sending the request.
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    goBindDevice();
                    return;
                }
                // Disabled while the request runs so repeated taps can't start a second toggle;
                // collectOver enables it again.
                tvCollect.setEnabled(false);
                clickCollect();
                break;
            case R.id.tv_phone_play:
                // The second argument is 0 here and 1 for device playback below; that is the only
                // difference between the two calls.
                PlayStatus.clickListPlay(this, 0, mPid, mMusicList, mIdx, mUrl, true);
                finish();
                break;
            case R.id.tv_device_play:
                if (!CommonUtil.isConnect(this)) {
                    toast(R.string.network_not_connnect);
                    return;
                }
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    goBindDevice();
                    return;
                }
                PlayStatus.clickListPlay(this, 1, mPid, mMusicList, mIdx, mUrl, true);
                finish();
                break;
            case R.id.tv_share:
                ActivityCtrl.toMusicShareActivity(this, mMusic, false);
                finish();
                break;
            case R.id.tv_cancel:
            case R.id.vw_empty:
                finish();
                break;

        }
    }

    private void clickCollect() {
        showLoadDialog();
        // The first argument is true when the song is not yet a favourite, so the request adds it;
        // otherwise it removes it.
        DataService.onCollect(mMusic.getFavorite() == 0, null, mMusic, new Callback() {
            @Override
            public void onResponse(Result result) {
                dismissLoadDialog();
                if (result == null || result.getResultCode() != 0) {
                    collectOver(-1);
                    return;
                }
                // The local flag is flipped only after a success. collectOver gets the new value,
                // and -1 means failure. PlayStatus.collect then gets the new state for this song's
                // uid.
                mMusic.setFavorite(mMusic.getFavorite() == 0 ? 1 : 0);
                collectOver(mMusic.getFavorite());
                PlayStatus.collect(getBaseContext(), 0, mMusic.getFavorite(), new long[]{mMusic.getSongUid()});
            }
        });
    }

    protected void collectOver(final int collect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCollect.setEnabled(true);
                if (collect == -1) {
                    // The label still shows the action that was attempted, so the toast names that
                    // action followed by "failed" or "succeeded".
                    toast(tvCollect.getText() + "失败");
                    return;
                }
                toast(tvCollect.getText() + "成功");
                tvCollect.setText(mMusic.getFavorite() == 1 ? "取消收藏" : "收藏");
                Intent intent = new Intent().putExtra("k_music", mMusic);
                intent.putExtra("k_action", Basic.AC_COLLECT_UPDATE);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void goBindDevice() {
        // The confirm button opens BindDeviceActivity and closes this sheet. The isShowing check
        // keeps repeated taps from showing the dialog twice.
        if (mBindDg == null) {
            mBindDg = new BaseDialog(this).showOneBtnDialog(getString(R.string.no_bind_device), getString(R.string.no_bind_device_tips)).setSureOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MusicMoreActivity.this, BindDeviceActivity.class));
                    finish();
                }
            }).build();
        }
        if (!mBindDg.isShowing())
            mBindDg.show();
    }
}
