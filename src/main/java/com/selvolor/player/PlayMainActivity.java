/*
 * Runs the full-screen player for two playback pages: page 0 for music on the phone and page 1 for
 * music on the bound device, chosen by two tabs. A BinderCtrl callback delivers each page's track
 * list, the current tracks, both PlayStatus objects, album art and rotation. Status is copied into
 * mPs under mLock, and resetStatus then redraws the screen on the UI thread. Every control becomes
 * an Intent to PlayService carrying a numeric command and the current page's PlayStatus.
 * Favouriting and pushing go through DataService, and actions that need a device open a binding
 * prompt when none is bound.
 */
package com.selvolor.player;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.DataService;
import com.selvolor.tools.ImgUtils;
import com.selvolor.view.BaseDialog;

import java.util.ArrayList;

public class PlayMainActivity extends ClickActivity implements SeekBar.OnSeekBarChangeListener {
    private View lyPhone;
    private View lyDev;
    private View lyPos;

    private ImageView ivAlbum;
    private ImageView ivCollect;
    private ImageView ivLast;
    private ImageView ivPlay;
    private ImageView ivNext;
    private ImageView ivMode;
    private ImageView ivMinus;
    private ImageView ivPlus;

    private View ivPhone;
    private View ivDev;
    private View pbPhone;
    private View pbDev;
    private TextView tvPhone;
    private TextView tvDev;
    private TextView tvPos;
    private TextView tvDur;
    private TextView tvPush;

    private TextView tvName;
    private SeekBar sbPos;

    private ArrayList<HabitMusic> mPhoneList = new ArrayList<>();
    private ArrayList<HabitMusic> mDevList = new ArrayList<>();

    //当前需要播放的页面及每个页面的状态组
    private PlayStatus[] mPs = new PlayStatus[2];
    /**
     * One flag per page, index 0 for the phone and 1 for the device, so a pending favourite
     * request on one page does not block the other.
     */
    private final PlayFlag[] mFlags = new PlayFlag[]{new PlayFlag(), new PlayFlag()};
    /**
     * The current track of each page, indexed like mPs. It stays null until the first onChanged,
     * and an entry may be null when its page has no track.
     */
    private HabitMusic[] mMusic;
    /**
     * One Runnable is reused for every status change, so the callback only has to post it.
     */
    private Runnable mResetRun = new Runnable() {
        @Override
        public void run() {
            resetStatus();
        }
    };

    private BinderCtrl mBindCtrl;
    /**
     * Guards mPs: onChanged copies new status into it and onMusicStatus puts it into an Intent, so
     * these two never overlap.
     */
    private final Object mLock = new Object();
    /**
     * The page the service last reported as current; it is 0 until the first onChanged.
     */
    private int mPage;
    /**
     * Lets onSwitch() align the tabs with the reported page once; after that, tab changes come
     * only from taps.
     */
    private boolean isFirst = true;

    /**
     * Created on first need in goBindDevice and reused afterwards.
     */
    private Dialog mBindDg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_main);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ivAlbum = (ImageView) findViewById(R.id.iv_album);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setSelected(true);

        ivMinus = (ImageView) findViewById(R.id.iv_minus);

        //音响推送
        tvPush = (TextView) findViewById(R.id.tv_push);
        tvPush.setOnClickListener(this);

        //手机音乐
        lyPhone = findViewById(R.id.ly_phone);
        lyPhone.setOnClickListener(this);
        ivPhone = findViewById(R.id.iv_anim_phone);
        pbPhone = findViewById(R.id.pb_anim_phone);
        tvPhone = (TextView) findViewById(R.id.tv_phone);

        //音响音乐
        lyDev = findViewById(R.id.ly_device);
        lyDev.setOnClickListener(this);
        ivDev = findViewById(R.id.iv_anim_device);
        pbDev = findViewById(R.id.pb_anim_device);
        tvDev = (TextView) findViewById(R.id.tv_device);

        //进度条
        lyPos = findViewById(R.id.ly_pos);
        tvPos = (TextView) findViewById(R.id.tv_pos);
        tvDur = (TextView) findViewById(R.id.tv_dur);
        sbPos = (SeekBar) findViewById(R.id.sb_pos);
        sbPos.setOnSeekBarChangeListener(this);

        //播放状态栏
        ivLast = (ImageView) findViewById(R.id.iv_last);
        ivLast.setOnClickListener(this);
        ivNext = (ImageView) findViewById(R.id.iv_next);
        ivNext.setOnClickListener(this);
        ivPlay = (ImageView) findViewById(R.id.iv_play);
        ivPlay.setOnClickListener(this);
        ivMinus = (ImageView) findViewById(R.id.iv_minus);
        ivMinus.setOnClickListener(this);
        ivPlus = (ImageView) findViewById(R.id.iv_plus);
        ivPlus.setOnClickListener(this);
        ivMode = (ImageView) findViewById(R.id.iv_mode);
        ivMode.setOnClickListener(this);
        ivCollect = (ImageView) findViewById(R.id.iv_collect);
        ivCollect.setOnClickListener(this);

        findViewById(R.id.iv_down).setOnClickListener(this);
        findViewById(R.id.iv_list).setOnClickListener(this);
        ImageView ivShare = (ImageView) findViewById(R.id.iv_share);
        ivShare.setImageResource(R.drawable.play_share);
        ivShare.setOnClickListener(this);

        // Both slots are filled before BinderCtrl is created, so the copies made in onChanged
        // always have a target.
        mPs[0] = new PlayStatus();
        mPs[1] = new PlayStatus();

        mBindCtrl = new BinderCtrl(this, new PlayCallImpl() {
            @Override
            public void setList(int page, ArrayList<HabitMusic> list) {
                // Page 0 replaces the phone list and any other page replaces the device list; the
                // entries are copied into the activity's own list.
                Log.i(TAG, "page=" + page + ", size=" + list.size());
                if (page == 0) {
                    mPhoneList.clear();
                    mPhoneList.addAll(list);
                } else {
                    mDevList.clear();
                    mDevList.addAll(list);
                }
            }

            @Override
            public void onChanged(int page, HabitMusic[] music, PlayStatus[] ps) {
                // The incoming status objects are copied into the existing mPs entries rather than
                // kept, so mPs keeps its own instances across updates.
                mPage = page;
                mMusic = music;
                synchronized (mLock) {
                    ps[0].toOther(mPs[0]);
                    ps[1].toOther(mPs[1]);
                }
                // Views change only in resetStatus; runOnUiThread runs it at once when already on
                // the UI thread and posts it otherwise.
                runOnUiThread(mResetRun);
            }

            @Override
            public void setImage(int page, PlayStatus ps) {
                ImgUtils.setImage(PlayMainActivity.this, page, ps, ivAlbum, null);
            }

            @Override
            public void setRotate(float rotation) {
                ivAlbum.setRotation(rotation);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mBindCtrl.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_list: {
                // Opens the current page's list with its page number and current index, so
                // PlayListActivity starts at that track; an empty list shows a toast instead.
                if (mPage == 0) {
                    if (mPhoneList.size() > 0) {
                        ActivityCtrl.toPlayListActivity(this, mPhoneList, 0, mPs[0].idx);
                    } else {
                        toast("未选择歌曲，请前去首页选择");
                    }
                } else {
                    if (mDevList.size() > 0) {
                        ActivityCtrl.toPlayListActivity(this, mDevList, 1, mPs[1].idx);
                    } else {
                        toast("未选择歌曲，请前去首页选择");
                    }
                }
                break;
            }
            case R.id.iv_down:
                onBackPressed();
                break;
            case R.id.iv_last: {
                // Commands 1, 2 and 3 go out only when isAllowClick finds tracks on the current
                // page, while the volume and mode commands 11, 10 and 6 skip that check.
                if (isAllowClick())
                    onMusicStatus(PlayStatus.CMD_LAST);
                break;
            }
            case R.id.iv_next: {
                if (isAllowClick())
                    onMusicStatus(PlayStatus.CMD_NEXT);
                break;
            }
            case R.id.iv_play: {
                if (isAllowClick())
                    onMusicStatus(PlayStatus.CMD_PLAY);
                break;
            }
            case R.id.iv_minus: {
                onMusicStatus(PlayStatus.CMD_MINUS);
                break;
            }
            case R.id.iv_plus: {
                onMusicStatus(PlayStatus.CMD_PLUS);
                break;
            }
            case R.id.iv_mode: {
                onMusicStatus(PlayStatus.CMD_MODE);
                break;
            }
            case R.id.iv_collect: {
                // A device uid of zero or below means no device is bound, so the binding prompt
                // opens. The network check comes next, so no favourite request starts while
                // offline.
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    goBindDevice();
                    return;
                }

                if (!CommonUtil.isConnect(this)) {
                    toast(R.string.network_not_connnect);
                    return;
                }
                onCollect();
                break;
            }
            case R.id.ly_phone: {
                // Tapping the tab that is already selected does nothing. Otherwise the tabs swap
                // and command 7 goes out with mPs[mPage], since onSwitch does not change mPage.
                if (lyPhone.isSelected()) break;
                onSwitch(true);
                onMusicStatus(PlayStatus.CMD_PAGE);
                break;
            }
            case R.id.ly_device: {
                // The device tab cannot be selected until a device is bound.
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    goBindDevice();
                    return;
                }

                if (lyDev.isSelected()) break;
                onSwitch(false);
                onMusicStatus(PlayStatus.CMD_PAGE);
                break;
            }
            case R.id.tv_push: {
                // Pushing also needs a bound device; pushMusic decides what is pushed.
                if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
                    goBindDevice();
                    return;
                }

                pushMusic();
                break;
            }
            case R.id.iv_share:
                // Only a track with a non-empty URL can be shared; any other case shows the
                // not-shareable toast.
                if (mMusic != null && mMusic[mPage] != null && !TextUtils.isEmpty(mMusic[mPage].getUrl())) {
                    ActivityCtrl.toMusicShareActivity(this, mMusic[mPage], true);
                } else {
                    toast(R.string.not_share_local_music);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the label here; resetStatus sets the label itself when it
        // moves the bar.
        if (fromUser) tvPos.setText(PlayStatus.getPos(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPs == null) return;
        // The chosen position is written into the current page's status before command 4, so the
        // service receives it inside the status extra.
        mPs[mPage].pos = seekBar.getProgress();
        onMusicStatus(PlayStatus.CMD_SEEK);
    }

    private void onMusicStatus(int cmd) {
        // Holding mLock while the current page's status goes into the Intent keeps onChanged from
        // writing that status while the Intent is built.
        synchronized (mLock) {
            Intent intent = new Intent(this, PlayService.class);
            intent.putExtra("k_cmd", cmd);
            intent.putExtra("k_status", mPs[mPage]);
            startService(intent);
        }
    }

    private void onSwitch(boolean isPhone) {
        // Selects one tab and deselects the other. The selected tab hides both of its indicators,
        // and the other tab shows its progress animation if its page is playing or its still icon
        // if not. The volume buttons show only on the device tab, and the push label only on the
        // phone tab.
        lyPhone.setSelected(isPhone);
        tvPhone.setSelected(isPhone);
        lyDev.setSelected(!isPhone);
        tvDev.setSelected(!isPhone);

        if (isPhone) {
            ivMinus.setVisibility(View.INVISIBLE);
            ivPlus.setVisibility(View.INVISIBLE);
            tvPush.setVisibility(View.VISIBLE);
            ivPhone.setVisibility(View.GONE);
            pbPhone.setVisibility(View.GONE);
            if (mPs[1].isPlaying) {
                pbDev.setVisibility(View.VISIBLE);
                ivDev.setVisibility(View.GONE);
            } else {
                ivDev.setVisibility(View.VISIBLE);
                pbDev.setVisibility(View.GONE);
            }
        } else {
            ivMinus.setVisibility(View.VISIBLE);
            ivPlus.setVisibility(View.VISIBLE);
            tvPush.setVisibility(View.GONE);
            pbDev.setVisibility(View.GONE);
            ivDev.setVisibility(View.GONE);
            if (mPs[0].isPlaying) {
                pbPhone.setVisibility(View.VISIBLE);
                ivPhone.setVisibility(View.GONE);
            } else {
                ivPhone.setVisibility(View.VISIBLE);
                pbPhone.setVisibility(View.GONE);
            }
        }
    }

    private void onSwitch() {
        // Runs only on the first status update, so the tabs start on the page the service reports;
        // later updates leave the tab choice alone.
        if (isFirst) {
            isFirst = false;
            if (mPage == 0 && !lyPhone.isSelected()) {
                onSwitch(true);
            } else if (mPage == 1 && !lyDev.isSelected()) {
                onSwitch(false);
            }
        }
    }

    private void resetStatus() {
        // The play button shows the pause image while the current page is playing.
        if (mPs[mPage].isPlaying) ivPlay.setImageResource(R.drawable.pause);
        else ivPlay.setImageResource(R.drawable.play);

        // Modes 1, 2 and 3 each have an icon; any other value keeps the icon already shown.
        switch (mPs[mPage].mode) {
            case PlayStatus.MODE_ONE:
                ivMode.setImageResource(R.drawable.mode_one);
                break;
            case PlayStatus.MODE_ALL:
                ivMode.setImageResource(R.drawable.mode_all);
                break;
            case PlayStatus.MODE_RDM:
                ivMode.setImageResource(R.drawable.mode_rdm);
                break;
        }

        onSwitch();

        // The device page hides the progress row. The phone page takes the maximum and position
        // from the status: dur 215000 and pos 60000 put the bar at 60000 of 215000 and format both
        // labels through getPos.
        if (mPage == 1) {
            lyPos.setVisibility(View.INVISIBLE);
        } else {
            lyPos.setVisibility(View.VISIBLE);
            sbPos.setMax((int) mPs[mPage].dur);
            sbPos.setProgress((int) mPs[mPage].pos);
            tvDur.setText(PlayStatus.getPos(mPs[mPage].dur));
            tvPos.setText(PlayStatus.getPos(mPs[mPage].pos));
        }

        // Kept to compare against the new title, so the text is reset only when it changes.
        String oldTitle = tvName.getText().toString();
        String newTitle = null;

        if (mMusic != null && mMusic[mPage] != null) {
            newTitle = mMusic[mPage].getTitle();
            // A favorite value of 1 shows the filled icon; any other value, or no track at all,
            // shows the empty one.
            if (mMusic[mPage].getFavorite() == 1) {
                ivCollect.setImageResource(R.drawable.play_collect_yes);
            } else {
                ivCollect.setImageResource(R.drawable.play_collect_no);
            }

            //播放状态中没有时长时，用歌曲时长更新进度条
            if (mPs[mPage].dur <= 0 && mMusic[mPage].getDuration() >= 1) {
                tvDur.setText(PlayStatus.getDur(mMusic[mPage].getDuration()));
                // Here the maximum is getDuration() times 1000: a getDuration() of 215 gives
                // 215000, while the progress stays at the status position.
                sbPos.setMax((int) mMusic[mPage].getDuration() * 1000);
                sbPos.setProgress((int) mPs[mPage].pos);
            }
        } else {
            ivCollect.setImageResource(R.drawable.play_collect_no);
        }

        // equals(null) is false, so a missing track always takes this branch and clears the title
        // text.
        if (!oldTitle.equals(newTitle)) {
            tvName.setText(newTitle);
            // The flip always ends with the view selected: a selected view goes to false and back
            // to true, an unselected one goes straight to true, so each new title passes through a
            // selection change.
            boolean selected = !tvName.isSelected();
            tvName.setSelected(selected);
            if (!selected) tvName.setSelected(true);
        }
    }

    private void onCollect() {
        // The checks run in order: a track must exist, no request may be pending for this page,
        // and the track needs a nonzero song or album uid.
        if (mMusic == null || mMusic[mPage] == null) {
            toast("未选择歌曲，请前去首页选择");
            return;
        }

        if (mFlags[mPage].isCollecting) {
            toast("正在收藏处理中");
            return;
        }

        if (mMusic[mPage].getSongUid() == 0 && mMusic[mPage].getAlbumUid() == 0) {
            toast("本地歌曲不能被收藏");
            return;
        }

        // The flag is set before the request and cleared only in collectOver, so taps while a
        // request is pending get the in-progress toast.
        mFlags[mPage].isCollecting = true;
        // Page and track are captured so the reply lands on the page that made the request even if
        // mPage changes meanwhile.
        final int page = mPage;
        final HabitMusic music = mMusic[mPage];
        final int collect = music.getFavorite();
        // A favorite of 0 asks to add the favourite; any other value asks to remove it.
        DataService.onCollect(collect == 0, null, music, new Callback() {
            @Override
            public void onResponse(Result result) {
                if (result != null && result.getResultCode() == 0) {
                    // Success passes the new value with code 0 and failure passes the old value
                    // with -1: for a track with favorite 0, success calls collectOver with 1 and
                    // failure with 0.
                    collectOver(page, music, collect == 0 ? 1 : 0, 0);
                } else {
                    collectOver(page, music, collect, -1);
                }
            }
        });
    }

    protected void collectOver(int page, HabitMusic music, int collect, int code) {
        // On failure, collect is the unchanged value, so 0 means adding failed. On success it is
        // the new value, so 1 means adding worked. Both branches clear the page's flag.
        if (code == -1) {
            toast(collect == 0 ? "收藏失败" : "取消收藏失败");
            mFlags[page].isCollecting = false;
        } else {
            toast(collect == 1 ? "收藏成功" : "取消收藏成功");
            // Hands the new favourite value for this song and page to PlayStatus.
            PlayStatus.collect(this, page, collect, new long[]{music.getSongUid()});
            mFlags[page].isCollecting = false;
        }
    }

    private void pushMusic() {
        // Always pushes the phone page's track, mMusic[0], together with the pid from the current
        // page's status; the push label is visible only on the phone tab.
        if (mMusic == null || mMusic[0] == null) {
            toast("未选择歌曲，请前去首页选择");
            return;
        }
        Callback cb = new Callback() {
            @Override
            public void onResponse(Result result) {
                if (result != null && result.getResultCode() == 0) {
                    toast("推送成功");
                    // Command 13 reaches the service only after a successful push; a failed push
                    // shows nothing.
                    onMusicStatus(PlayStatus.CMD_PUSH);
                }
            }
        };
        DataService.pushMusic(mPs[mPage].pid, mMusic[0], cb);
    }

    private boolean isAllowClick() {
        // Play controls need at least one track in the current page's list.
        if (mPage == 0) {
            if (mPhoneList.size() >= 1) {
                return true;
            } else {
                toast("未选择歌曲，请前去首页选择");
                return false;
            }
        } else {
            if (mDevList.size() >= 1) {
                return true;
            } else {
                // With an empty device list, a playing device gets its own toast; otherwise the
                // usual no-song toast appears.
                if (mPage == 1 && mPs[1].isPlaying) {
                    toast("小P正在本地播放，本地列表无歌曲，不能操作");
                } else {
                    toast("未选择歌曲，请前去首页选择");
                }
                return false;
            }
        }
    }

    /**
     * 进入到设备绑定页面
     */
    private void goBindDevice() {
        // The dialog is built once with one button that opens BindDeviceActivity, then shown again
        // on later calls unless it is already visible.
        if (mBindDg == null) {
            mBindDg = new BaseDialog(this).showOneBtnDialog(getString(R.string.no_bind_device), getString(R.string.no_bind_device_tips))
                    .setSureOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PlayMainActivity.this.startActivity(new Intent(PlayMainActivity.this, BindDeviceActivity.class));
                        }
                    })
                    .build();
        }
        if (!mBindDg.isShowing()) {
            mBindDg.show();
        }
    }
}
