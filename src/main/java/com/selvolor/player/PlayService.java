/*
 * Runs music playback for two pages. Page 0 plays an album on the phone through a MusicPlayer.
 * Page 1 mirrors and remote-controls a separate device by posting songs and commands to a server.
 * User actions arrive as intents with a k_cmd code in onStartCommand, and local broadcasts bring
 * device status reports and device switches into processPlayStatusChange and onDeviceChanged. The
 * arrays mMs and mPs, indexed by page, hold each page's current track and PlayStatus, and each
 * change is reported through mBinder's callbacks. A Handler drives a progress loop for the phone
 * player, a rotation loop for the cover image, and coalesced saves of the phone status through
 * DBPlayStatus.
 */
package com.selvolor.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.entity.Constants;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitShared;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.DataService;
import com.selvolor.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements ServiceCall so PlayBinder can hand it a PlayCall in doServiceBind; every later state
 * change is sent out through mBinder's methods.
 */
public class PlayService extends Service implements ServiceCall {

    private static final String TAG = "PlayService";

    /**
     * The only type value that makes onQuoteOtherList copy the phone list to the device page.
     */
    private static final int QUOTE_OTHER_LIST = 2;

    /**
     * Rotation added per animation tick: the angle sent is TURNING_SPEED times the tick counter
     * PlayStatus.i, so 100 ticks give 15.
     */
    private static final float TURNING_SPEED = 0.15f;

    /**
     * 转圈动画是否已投递
     */
    private boolean isPostAnim;

    /**
     * 播放页状态
     */
    private int mPage = -1;

    /**
     * 播放控制
     */
    private MusicPlayer mPlayer;

    /**
     * Device uid the loaded lists belong to; onDeviceChanged reloads only when the current
     * device's uid differs from it.
     */
    private long mDevUid;

    // 播放列表
    private ArrayList<HabitMusic> mPhoneList = new ArrayList<HabitMusic>();
    /**
     * The device page's song list, filled from the server album, from an intent, or copied from
     * mPhoneList, and indexed by mPs[1].idx.
     */
    private ArrayList<HabitMusic> mDevList = new ArrayList<HabitMusic>();

    // 服务通信
    private final PlayBinder mBinder = new PlayBinder(this);

    /**
     * Persists which page is shown across service restarts.
     */
    private HabitShared mShared;

    /**
     * Current track per page, with index 0 for the phone and 1 for the device; an entry is null
     * when its page has nothing loaded, and a device entry may carry only a title.
     */
    private final HabitMusic[] mMs = new HabitMusic[2];
    /**
     * Status per page, created in onCreate and replaced wholesale when a page is reset, so an
     * element must not be held across calls.
     */
    private final PlayStatus[] mPs = new PlayStatus[2];

    /**
     * Created with the service on its thread's looper; the save, progress and rotation runnables
     * all run there, one after another.
     */
    private Handler mHandler = new Handler();
    private Random mRandom = new Random();
    /**
     * mLastPos and mLastId describe a resume set up by onPlay: a position threshold and the song
     * it belongs to. An mLastPos of 0 means no resume seek is pending.
     */
    private long mLastPos;
    private long mLastId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Pushes the whole current state to a newly bound callback so the UI can draw at once, then
     * posts the rotation: a loop if the shown page is playing, otherwise a single rotate call.
     */
    @Override
    public void doServiceBind(PlayCall c) {
        // mPage is -1 until restored, so it is clamped to 0 before indexing mPs.
        int index = mPage <= 0 ? 0 : mPage;

        c.onChanged(index, mMs, mPs);
        c.setList(0, mPhoneList);
        c.setList(1, mDevList);
        c.setImage(index, mPs[index]);

        postAnim();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayer.destroy();
        // the progress and rotation loops end with the service
        mHandler.removeCallbacks(mProRun);
        mHandler.removeCallbacks(mAnimRun);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onCreate() {
        // Both statuses must exist before the DB read and before loadPhoneList, which reads
        // mPs[0].pid.
        mPs[0] = new PlayStatus();
        mPs[1] = new PlayStatus();
        mDevUid = DataManager.instance().getCurrentDevice().getDeviceUid();
        // read and init
        DBPlayStatus.readPlayStatus(this, mPs[0]);
        mShared = HabitShared.instance(this);
        mPage = mShared.getPlayPager();

        // An anonymous subclass wires player events back into the phone page's state.
        mPlayer = new MusicPlayer(this) {
            // failed songs in a row: skipping stops after one round of the list (an empty URL fails at once)
            private int mFails;

            protected boolean doError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "doError what:" + what + ";extra:" + extra);
                if (CommonUtil.isConnect(PlayService.this)) {
                    switch (extra) {
                        // Error extras MEDIA_ERROR_IO and MEDIA_ERROR_SYSTEM only raise a network
                        // toast; any other error with a connection skips ahead as if the track had
                        // finished.
                        // Without a connection nothing advances, so a dropped link doesn't spin
                        // through the whole list.
                        case MediaPlayer.MEDIA_ERROR_IO:
                        case MediaPlayer.MEDIA_ERROR_SYSTEM:
                            ToastUtils.showLongToast(R.string.network_error);
                            break;
                        default:
                            // Example with three songs: the first and second failures in a row
                            // skip ahead, and the third stops; a successful start resets the
                            // count.
                            if (++mFails < mPhoneList.size()) doCompletion();
                            break;
                    }
                }
                // Drops any pending resume seek, since the load it was meant for failed.
                mLastPos = 0;
                return true;
            }

            protected void doCompletion() {
                // MODE_ONE passes the same index, which getNextIdx returns unchanged, so the track
                // repeats. MODE_RDM also passes it, but getNextIdx replaces it with a random one.
                // MODE_ALL advances and wraps to 0 past the end; any other mode stops.
                switch (mPs[0].mode) {
                    case PlayStatus.MODE_ONE:
                    case PlayStatus.MODE_RDM:
                        onNext(mPs[0].idx);
                        break;
                    case PlayStatus.MODE_ALL:
                        onNext(mPs[0].idx + 1);
                }
            }

            protected void doStatus(boolean isPlaying) {
                // Removing first keeps only one progress loop alive, however often the player
                // reports.
                mHandler.removeCallbacks(mProRun);
                mHandler.postDelayed(mProRun, 50);
            }

            public boolean start() {
                // True means playback resumed. If onPlay recorded a position of at least 999 ms
                // for this same song, start seeks to mPs[0].pos. mLastPos is cleared after every
                // attempt, so this seek happens at most once.
                boolean result = super.start();
                if (result) {
                    mFails = 0;
                    if (mPs[0].id == mLastId && mLastPos >= 999) {
                        seekTo(mPs[0].pos);
                    }
                }
                mLastPos = 0;
                return result;
            }
        };

        // Starts the async album request using the pid just restored from the DB.
        loadPhoneList();

        // Device status is requested only when a device is selected (uid above 0); the reply takes
        // the same path as a broadcast report.
        if(DataManager.instance().getCurrentDevice().getDeviceUid()>0) {
            DataService.getPlayStatus(new Callback() {
                @Override
                public void onResponse(Result data) {
                    if (data == null) return;
                    JSONObject obj = data.getData();
                    processPlayStatusChange(obj);
                }
            });
        }

        //register broadcast
        IntentFilter filter  = new IntentFilter();
        filter.addAction("play_status_change");
        filter.addAction("action_device_update");
        filter.addAction("switch_device");
        filter.addAction("device_state");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Both update and switch go to onDeviceChanged, which does nothing unless the device uid
     * actually changed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("play_status_change".equals(action)) {
                JSONObject obj = JSON.parseObject(intent.getStringExtra("status"));
                processPlayStatusChange(obj);
            } else if ("action_device_update".equals(action)) {
                //收到设备更新广播后，重新获取列表
                onDeviceChanged();
            } else if ("switch_device".equals(action)) {
                //切换设备时
                onDeviceChanged();
            }else  if ("device_state".equals(action)){
                //设备状态变化时清空小p播放状态
                clearXiaoPPlayState();
            }
        }
    };

    /**
     * 清空小p播放状态
     */
    private void clearXiaoPPlayState(){
        Log.v(TAG,"clearXiaoPPlayState ..");
        mMs[1] = null;
        // A fresh PlayStatus puts mode, album, index and rotation counter back to their defaults;
        // mDevList itself is left unchanged here.
        mPs[1] = new PlayStatus();
        mBinder.onChanged(mPage, mMs, mPs);
    }

    /**
     * 获取手机列表
     */
    private void loadPhoneList() {
        // An album id of 0 or less means nothing is saved for the phone page, so the page is
        // cleared and listeners are notified instead of sending a request.
        long albumUid = mPs[0].pid;
        if (albumUid <= 0) {
            Log.e(TAG, "albumUid=" + albumUid);
            mPhoneList.clear();
            mBinder.setList(0, mPhoneList);
            mMs[0] = null;
            mPs[0] = new PlayStatus();
            mBinder.onChanged(mPage, mMs, mPs);
            return;
        }
        Log.i(TAG, "albumUid=" + albumUid);
        JSONObject obj = new JSONObject();
        obj.put("albumUid", albumUid);
        obj.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        // The reply arrives later; until then the page keeps its old list and status.
        OkHttpManager.instance().postAsync(Constants.URL_ALBUM_SONG_LIST, obj, new Callback() {
            @Override
            public void onResponse(Result data) {
                if (data == null || data.getResultCode() != 0) {
                    Log.e(TAG,"result is null");
                    return;
                }
                JSONObject obj = data.getData();
                List<HabitMusic> list = JSON.parseArray(obj.getString("songList"), HabitMusic.class);
                int size = list.size();
                Log.i(TAG, "size=" + size);
                // An empty song list leaves the previous list in place.
                if (size < 1) {
                    return;
                }
                mPhoneList.clear();
                mPhoneList.addAll(list);
                mBinder.setList(0, mPhoneList);
                // sum must match the list size, because getRandomIdx and onPlay bound indexes by
                // it; setIdx then finds the restored song and notifies.
                mPs[0].sum = list.size();
                setIdx(mPs[0].id, 0);
            }

        });

    }


    /**
     * 小p状态改变 通知
     * @param obj
     */
    private void processPlayStatusChange(JSONObject obj) {
        if (obj == null) {
            Log.e(TAG, "processPlayStatusChange object is null");
            return;
        }
        Log.d(TAG, "processPlayStatusChange start obj:" + obj.toJSONString());

        // -1 and empty strings mark fields missing from the report, so each present field updates
        // only its own part of the device status.
        long id = -1;
        long albumUid = -1;
        int status = -1;
        int mode = -1;
        int volume = -1;
        String name = "";
        String reason = "";
        if (obj.containsKey("songUid"))
            id = obj.getLongValue("songUid");
        if (obj.containsKey("albumUid"))
            albumUid = obj.getLongValue("albumUid");
        if (obj.containsKey("status"))
            status = obj.getIntValue("status");
        if (obj.containsKey("name"))
            name = obj.getString("name");
        if (obj.containsKey("volume"))
            volume = obj.getIntValue("volume");
        if (obj.containsKey("mode"))
            mode = obj.getIntValue("mode");
        if (status != -1) {  //只有状态会上传原因
            if (obj.containsKey("reason"))
                reason = obj.getString("reason");
        }

        // The id is stored before setIdx, so it is kept even when the current list lacks the song;
        // a new album reloads the list and matches the id again once the list arrives.
        if (id != -1) {
            mPs[1].id = id;
            setIdx(id, 1);
        }
        // The list is fetched again only when the album actually changed.
        if (albumUid != -1 && mPs[1].pid != albumUid) {
            mPs[1].pid = albumUid;
            getAlbumList(albumUid, id);
        }
        if (status != -1) {
            mPs[1].isPlaying = (status != 0);
            // Zeroing num makes the next CMD_PLAY on the device page take the branch for no
            // command pushed yet.
            mPs[1].num = 0;
            if (mPs[1].isPlaying) {  //只有在恢复播放的时候转动圆环，暂停的时候 不用转动
                setImage();
            }
        }
        if (mode != -1) {
            mPs[1].mode = mode;
        }
        if (!reason.isEmpty()) {
            ToastUtils.showLongToast(reason);
        }
        if (volume != -1) {
            ToastUtils.showLongToast("小P音量已调节至" + volume);
        }
        // A reported name is applied last, so it overrides the id and album handling above: the
        // device page is left with a title-only track, no album and an empty list.
        if (!name.isEmpty()) {
            mPs[1].pid = 0;
            mPs[1].url = null;
            mPs[1].idx = 0;
            mPs[1].sum = 0;
            mDevList.clear();
            mMs[1] = new HabitMusic();
            mMs[1].setTitle(name);
            mBinder.setList(1, mDevList);
        }

        mBinder.onChanged(mPage, mMs, mPs);
    }

    /**
     * 获取小p专辑列表
     * @param albumUid
     * @param songUid 列表加载后用于设置播放索引
     */
    private void getAlbumList(long albumUid, final long songUid) {
        JSONObject obj = new JSONObject();
        obj.put("albumUid", albumUid);
        obj.put("deviceUid",DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(Constants.URL_ALBUM_SONG_LIST, obj, new Callback() {
            @Override
            public void onResponse(Result data) {
                if (data == null || data.getResultCode() != 0) {
                    Log.e(TAG,"result is null");
                    return;
                }
                JSONObject obj = data.getData();
                List<HabitMusic> list = JSON.parseArray(obj.getString("songList"), HabitMusic.class);
                // Unlike loadPhoneList, an empty reply still replaces the list, which leaves the
                // device page empty.
                mDevList.clear();
                mDevList.addAll(list);
                mPs[1].sum = mDevList.size();
                mBinder.setList(1, mDevList);
                // Matching can only happen after the list is in, which is why the song id is
                // carried into the callback.
                setIdx(songUid, 1);
            }
        });
    }

    /**
     * 寻找音乐播放索引
     *
     * @param id
     * @param page
     */
    private void setIdx(long id, int page) {
        // Linear search by song uid: for uids [7, 9, 12] and id 9 the page gets idx 1. With no
        // match the page's track and index stay as they were, but listeners are still notified.
        List<HabitMusic> list = page == 0 ? mPhoneList : mDevList;
        int idx = 0;
        for (HabitMusic m : list) {
            if (m.getSongUid() == id) {
                mMs[page] = m;
                mPs[page].id = id;
                mPs[page].idx = idx;
                break;
            }
            idx++;
        }
        mBinder.onChanged(mPage, mMs, mPs);
    }

    /**
     * 切换设备时重新加载本机和小p音乐
     */
    private void onDeviceChanged() {
        Log.i(TAG, "onDeviceChanged()");
        long devUid = DataManager.instance().getCurrentDevice().getDeviceUid();
        // A repeated uid is a no-op, so the lists are not reloaded on every update broadcast.
        if (mDevUid == devUid) {
            Log.e(TAG, "onDeviceChanged() >> 设备未变");
            return;
        }
        // Phone playback stops because its status and album are reloaded below.
        mPlayer.stop();
        mDevUid = devUid;
        // the device page starts empty for the new device, until its state arrives below
        mDevList.clear();
        mBinder.setList(1, mDevList);
        clearXiaoPPlayState();
        // Must run before loadPhoneList, which requests the album named by the re-read pid.
        DBPlayStatus.readPlayStatus(this, mPs[0]);
        loadPhoneList();
        Log.i(TAG, "onDeviceChanged get xiao p play status");
        DataService.getPlayStatus(new Callback() {
            @Override
            public void onResponse(Result data) {
                if (data == null) return;
                JSONObject obj = data.getData();
                processPlayStatusChange(obj);
            }
        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command and is ignored.
        if (intent != null) {
            // Every user action arrives as a k_cmd code; 0 and unknown codes do nothing.
            int cmd = intent.getIntExtra("k_cmd", 0);
            Log.e(TAG,"onStartCommand() cmd="+cmd);
            switch (cmd) {
                case 0:
                default:
                    break;
                case PlayStatus.CMD_LAST:
                    onLast(intent);
                    break;
                case PlayStatus.CMD_NEXT:
                    onNext(intent);
                    break;
                case PlayStatus.CMD_PLAY:
                    // The phone page toggles the local player; the device page sends a command
                    // instead.
                    if (mPage <= 0) {
                        onPlay();
                    } else {
                        // num counts successful play, stop and track pushes since the last status
                        // report.
                        if(mPs[1].num >= 1){
                            // 已推送过命令，按当前状态切换播放/暂停
                            pushCommand(mPs[1].isPlaying ? "stop" : "play");
                        } else {
                            // 尚未推送过命令：播放中则停止，否则推送当前音乐
                            if(mPs[1].isPlaying){
                                pushCommand("stop");
                            } else {
                                pushMusic(mMs[1], mPs[1].idx);
                            }
                        }
                    }
                    break;
                case PlayStatus.CMD_SEEK:
                    // Seeking is done only for the local player.
                    if(mPage<=0) {
                        onSeek(intent);
                    }
                    break;
                case PlayStatus.CMD_LIST:
                    long newPid = intent.getLongExtra("k_pid", 0);
                    String newUrl = intent.getStringExtra("k_url");
                    // k_flag marks a list picked by the user, with its page given in k_page;
                    // otherwise the list goes to the page currently shown.
                    boolean isClick = intent.getBooleanExtra("k_flag", false);
                    int listPage = 0;
                    if (isClick) {
                        listPage = intent.getIntExtra("k_page", 0);
                    } else {
                        if (mPage > 0) {
                            listPage = 1;
                        }
                    }
                    // A different album restarts the rotation counter, while the same album keeps
                    // the cover's angle.
                    if (mPs[listPage].pid != newPid) {
                        mPs[listPage].i = 0;
                    }
                    mPs[listPage].pid = newPid;
                    mPs[listPage].url = newUrl;

                    if (listPage <= 0) {
                        onPhoneList(intent);
                    } else {
                        onDeviceList(intent);
                    }

                    // Both list handlers set mPage, so this refreshes the image and rotation for
                    // the page now shown.
                    setImage();

                    break;
                case PlayStatus.CMD_MODE:
                    // Mode changes apply to the page currently shown.
                    onMode(mPage > 0 ? mPage : 0);
                    break;
                case PlayStatus.CMD_PAGE:
                    // Toggles between the phone and device pages; the unset -1 counts as phone, so
                    // the first toggle goes to 1.
                    mPage = mPage <= 0 ? 1 : 0;
                    mShared.setPlayPager(mPage);
                    mBinder.onChanged(mPage, mMs, mPs);
                    setImage();
                    break;
                case PlayStatus.CMD_PIDX:
                    int page = intent.getIntExtra("k_page", 0);
                    if (page == 0) {
                        onClickMusic(intent);
                    } else {
                        // k_idx must be a valid index into mDevList; the song is pushed to the
                        // device rather than played locally.
                        int idx = intent.getIntExtra("k_idx", 0);
                        HabitMusic music = mDevList.get(idx);
                        pushMusic(music, idx);
                    }
                    break;
                case PlayStatus.CMD_COLLECT:
                    onCollectMusic(intent);
                    break;
                case PlayStatus.CMD_PLUS:
                    // Volume has no local state: pushCommand only shows a toast for these
                    // commands.
                    pushCommand("addVolume");
                    break;
                case PlayStatus.CMD_MINUS:
                    pushCommand("reduceVolume");
                    break;
                case PlayStatus.CMD_FOCUS:
                    mPlayer.restart();
                    break;
                case PlayStatus.CMD_PUSH:
                    // This copies the phone track, status and list to the device page. pidChanged
                    // is read before toOther copies pid, so the rotation counter is kept only when
                    // the album matches. Without a phone track there is nothing to copy.
                    if (mMs[0] == null) break;
                    mMs[1] = new HabitMusic();
                    mMs[0].toOther(mMs[1]);
                    boolean pidChanged = (mPs[0].pid != mPs[1].pid);
                    mPs[0].toOther(mPs[1]);
                    mPs[1].isPlaying = true;
                    mPs[1].i = pidChanged ? 0 : mPs[1].i;
                    mDevList.clear();
                    mDevList.addAll(mPhoneList);
                    mPs[1].sum = mDevList.size();
                    mBinder.setList(1, mDevList);
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 上一首
     * @param intent
     */
    private void onLast(Intent intent) {
        // Indexes come from the UI's copy of the status in k_status, not from mPs.
        PlayStatus ps = intent.getParcelableExtra("k_status");
        if (mPage <= 0) {
            int idx = getLastIdx(0, ps.idx, mPhoneList);
            if (idx >= 0) {
                play(idx);
            }
        } else {
            int idx = getLastIdx(1, ps.idx, mDevList);
            if (idx >= 0) {
                pushMusic(mDevList.get(idx), idx);
            }
        }
    }

    /**
     * Steps back one in every non-random mode, MODE_ONE included, and wraps below zero to the end:
     * idx 0 with 5 songs gives 4. Random mode ignores idx. An empty list gives -1, so callers
     * skip.
     */
    private int getLastIdx(int page, int idx, List<HabitMusic> list) {
        int size = list.size();
        if (size <= 0) {
            Log.e(TAG, "onLast() music size <= 0");
            return -1;
        }
        int lastIdx = 0;
        if (mPs[page].mode != PlayStatus.MODE_RDM) {
            lastIdx = idx - 1;
        } else {
            lastIdx = getRandomIdx(page);
        }
        return (lastIdx < 0) ? size - 1 : lastIdx;
    }

    /**
     * 下一首
     * @param intent
     */
    private void onNext(Intent intent) {
        PlayStatus ps = intent.getParcelableExtra("k_status");
        if (mPage <= 0) {
            // Adding one here means a user's next moves on even in MODE_ONE; only completion
            // repeats a track.
            onNext(ps.idx + 1);
        } else {
            int idx = getNextIdx(1, ps.idx + 1, mDevList);
            if (idx >= 0) {
                pushMusic(mDevList.get(idx), idx);
            }
        }
    }

    /**
     * 播放下一首
     */
    private void onNext(int idx) {
        idx = getNextIdx(0, idx, mPhoneList);
        if (idx >= 0) {
            play(idx);
        }
    }

    /**
     * 获取下一首播放索引
     * @param page 0:手机播放列表，1：设备播放列表
     * @param idx
     * @param list
     * @return
     */
    private int getNextIdx(int page, int idx, List<HabitMusic> list) {
        // Wraps an index past the end to 0: with 5 songs, idx 5 gives 0. In random mode the passed
        // index is replaced; otherwise it is returned as is, so MODE_ONE repeats when given the
        // current index.
        int size = list.size();
        if (size <= 0) {
            Log.e(TAG, "getNextIdx() music size <= 0");
            return -1;
        }
        if (PlayStatus.MODE_RDM == mPs[page].mode) {
            idx = getRandomIdx(page);
        }

        return (idx >= size) ? 0 : idx;
    }

    /**
     * 多首音乐随机到播放
     * @param page
     * @return
     */
    private int getRandomIdx(int page) {
        // Draws from sum, not from the list size, so sum must stay in step with the list. With
        // fewer than two songs there is nothing to avoid, and 0 is returned.
        if (mPs[page].sum >= 2) {
            int idx = mRandom.nextInt(mPs[page].sum);
            int i = 0;
            // Up to four redraws try to avoid the current index. If all five draws hit it, the
            // result steps to a neighbour: with sum 4 and current 2 it is 1, and with current 0 it
            // is 1.
            for (; ((idx == mPs[page].idx) && (i <= 3)); i++) {
                idx = mRandom.nextInt(mPs[page].sum);
            }

            if (idx == mPs[page].idx) {
                if (idx >= 1) {
                    idx--;
                } else {
                    idx++;
                }
            }

            Log.i(TAG, "random idx >> (new=" + idx + ", src=" + mPs[page].idx + ")");
            return idx;
        }

        return 0;
    }

    /**
     * 播放音乐
     *
     * @param idx
     */
    private void play(int idx) {
        // Index, track and id are set before the connection check, so the page shows the chosen
        // track even when playback is refused offline; idx must lie inside mPhoneList.
        mPs[0].idx = idx;
        mMs[0] = mPhoneList.get(idx);
        mPs[0].id = mMs[0].getSongUid();

        if (CommonUtil.isConnect(this)) {
            mPlayer.play(mMs[0].getUrl());
            // Saves the new index and id so a restart restores this track.
            saveStatus();
        } else {
            ToastUtils.showLongToast(R.string.network_not_connnect);
            mPlayer.stop();
        }
    }

    /**
     * 启始 播放 暂停操作（手机播放）
     */
    private void onPlay() {
        // Pausing stores the position first, so a later cold start can resume from it.
        if (mPlayer.isPlaying()) {
            mPs[0].pos = mPlayer.getPosition();
            saveStatus();
            mPlayer.pause();
        } else {
            // start() fails when nothing is loaded to resume. The current track is then loaded
            // again, and mLastPos and mLastId are set after start() cleared them, so a later
            // successful start() for the same song seeks back.
            if (!mPlayer.start()) {
                // Guards against an index outside the list, for example when sum is 0.
                if (mPs[0].idx < mPs[0].sum) {
                    mLastPos = mPs[0].pos;
                    mLastId = mPs[0].id;
                    play(mPs[0].idx);
                } else {
                    Log.e(TAG, "idx = " + mPs[0].idx + ", sum=" + mPs[0].sum);
                }
            }
        }
    }

    private Runnable mSaveRun = new Runnable() {
        public void run() {
            // Writes only the phone status; the device page is not persisted here.
            DBPlayStatus.savePlayStatus(getBaseContext(), mPs[0]);
        }

    };

    private void saveStatus() {
        // Removing and then posting merges several save requests made before the handler runs into
        // one write.
        mHandler.removeCallbacks(mSaveRun);
        mHandler.post(mSaveRun);
    }


    /**
     * 拖动播放进度
     * @param intent
     */
    private void onSeek(Intent intent) {
        PlayStatus ps = intent.getParcelableExtra("k_status");
        mPs[0].pos = ps.pos;
        mPlayer.seekTo(ps.pos);
        // When a resume seek is pending, its 999 ms check now uses the new position, so seeking
        // below that cancels the seek; start() seeks to mPs[0].pos, set above.
        if (mLastPos != 0) {
            mLastPos = ps.pos;
        }
        saveStatus();
    }

    /**
     * 模式改变
     * @param page
     */
    private void onMode(int page) {
        // Cycles ONE, ALL, RDM and back to ONE; an unknown mode is left as is.
        switch (mPs[page].mode) {
            case PlayStatus.MODE_ONE:
                mPs[page].mode = PlayStatus.MODE_ALL;
                break;
            case PlayStatus.MODE_ALL:
                mPs[page].mode = PlayStatus.MODE_RDM;
                break;
            case PlayStatus.MODE_RDM:
                mPs[page].mode = PlayStatus.MODE_ONE;
                break;
        }

        // The device gets the mode as the text mode followed by its number, while the phone mode
        // is saved locally.
        if (page == 1) {
            pushCommand("mode" + mPs[page].mode);
        } else {
            saveStatus();
        }

        mBinder.onChanged(mPage, mMs, mPs);
    }

    /**
     * 本机音乐播放列表
     *
     * @param intent
     */
    private void onPhoneList(Intent intent) {
        // k_list must be present; the phone list is replaced and playback starts at k_idx from
        // position 0.
        ArrayList<HabitMusic> list = intent.getParcelableArrayListExtra("k_list");
        mPhoneList.clear();
        mPhoneList.addAll(list);
        mBinder.setList(0, list);

        mPs[0].pos = 0;
        mPs[0].sum = list.size();
        mPs[0].idx = intent.getIntExtra("k_idx", 0);

        mPlayer.pause();

        // Choosing a phone list always switches the shown page to phone, and that choice is
        // persisted below.
        mPage = 0;

        play(mPs[0].idx);

        mShared.setPlayPager(0);

        // Seeds the device page with this list if it has none yet.
        onQuoteOtherList(QUOTE_OTHER_LIST);
    }

    /**
     * 设置转动角度
     */
    private void setImage() {
        // Sends the shown page's status so the UI redraws the cover, then starts or refreshes the
        // rotation.
        int page = mPage <= 0 ? 0 : mPage;
        mBinder.setImage(page, mPs[page]);
        postAnim();
    }

    /**
     * 小p音乐 播放列表
     *
     * @param intent
     */
    private void onDeviceList(Intent intent) {
        ArrayList<HabitMusic> list = intent.getParcelableArrayListExtra("k_list");

        mDevList.clear();
        mDevList.addAll(list);
        mPs[1].sum = mDevList.size();
        mBinder.setList(1, list);
        int index = intent.getIntExtra("k_idx", 0);
        // k_idx must index the new list; the track shows as current only after the server accepts
        // the push.
        HabitMusic m = mDevList.get(index);

        pushMusic(m, index);

        onQuoteOtherList(1);

        mPage = 1;

        mShared.setPlayPager(1);

        mBinder.onChanged(mPage, mMs, mPs);
    }

    /**
     * 小p播放列表为空时，引用本机播放列表及播放位置
     *
     * @param type
     */
    private void onQuoteOtherList(int type) {
        switch (type) {
            case QUOTE_OTHER_LIST:
                // Only an empty device list is seeded, and only from a non-empty phone list; the
                // phone index must lie inside that list, since it picks mMs[1].
                if ((mDevList.size() <= 0) && (mPhoneList.size() >= 1)) {
                    mDevList.addAll(mPhoneList);
                    mPs[1].sum = mPs[0].sum;
                    mPs[1].idx = mPs[0].idx;
                    mPs[1].pos = mPs[0].pos;
                    mMs[1] = mDevList.get(mPs[1].idx);
                    mPs[1].id = mMs[1].getSongUid();
                    // num 0 makes the next device play push this track instead of a bare play
                    // command.
                    mPs[1].num = 0;
                }
                break;
        }
    }

    /**
     * 点击本地音乐
     * @param intent
     */
    private void onClickMusic(Intent intent) {
        int idx = intent.getIntExtra("k_idx", 0);
        // Tapping the current track toggles play and pause; any other index goes through onNext,
        // so it gets the same wrap and mode handling as a next command.
        if (idx == mPs[0].idx) {
            onPlay();
        } else {
            onNext(idx);
        }
    }

    /**
     * 收藏音乐
     * @param intent
     */
    private void onCollectMusic(Intent intent) {
        int page = intent.getIntExtra("k_page", 0);
        int collect = intent.getIntExtra("k_collect", 0);
        // k_ids must be present; each id marks at most the first matching song in each list.
        long[] ids = intent.getLongArrayExtra("k_ids");
        for (long id : ids) {
            for (HabitMusic m : mPhoneList) {
                if (id == m.getSongUid()) {
                    m.setFavorite(collect);
                    break;
                }
            }
            for (HabitMusic m : mDevList) {
                if (id == m.getSongUid()) {
                    m.setFavorite(collect);
                    break;
                }
            }
        }
        // The track view is refreshed only if the page's current track is among the ids; listeners
        // always get onCollect.
        if (mMs[page] != null) {
            for (long id : ids) {
                if (id == mMs[page].getSongUid()) {
                    mBinder.onChanged(mPage, mMs, mPs);
                    break;
                }
            }
        }
        mBinder.onCollect(ids, collect);
    }

    /**
     * 转圈动画
     */
    private synchronized void postAnim() {
        // isPostAnim keeps a single rotation loop: it is set when the loop is posted and cleared
        // by mAnimRun when the page stops playing. A paused page gets one rotate call with its
        // current angle, and the flag stays unset.
        if (!isPostAnim) {
            int page = mPage > 0 ? mPage : 0;
            if (mPs[page].isPlaying) {
                mHandler.removeCallbacks(mAnimRun);
                mHandler.post(mAnimRun);
                isPostAnim = true;
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        mBinder.setRotate(TURNING_SPEED * mPs[page].i);
                    }
                });
            }
        }
    }


    private Runnable mProRun = new Runnable() {
        public void run() {
            // resetImage runs before mPs[0].isPlaying is updated, so it compares against the
            // previous state and redraws only on a change.
            boolean isPlaying = mPlayer.isPlaying();
            resetImage(0, isPlaying);
            mPs[0].isPlaying = isPlaying;
            mPs[0].pos = mPlayer.getPosition();
            mPs[0].dur = mPlayer.getDuration();
            if (mMs[0] != null) {
                // Player durations of 1000 ms or less count as unknown and are replaced by the
                // song's duration in seconds times 1000. A player value within a second of that is
                // snapped to it: 183400 against 183 s gives 183000.
                if (mPs[0].dur <= 1000) {
                    mPs[0].dur = mMs[0].getDuration() * 1000L;
                } else if (Math.abs(mPs[0].dur - mMs[0].getDuration() * 1000L) <= 1000) {
                    mPs[0].dur = mMs[0].getDuration() * 1000L;
                }
            }
            // Keeps the progress bar from passing the end.
            if (mPs[0].pos >= mPs[0].dur) {
                mPs[0].pos = mPs[0].dur;
            }
            mBinder.onChanged(mPage, mMs, mPs);
            Log.i(TAG, "status=" + mPs[0].toString());
            // The loop reposts itself, and saves, only while playing; a pause ends it until
            // doStatus starts it again.
            if (isPlaying) {
                mHandler.postDelayed(mProRun, 999);
                saveStatus();
            }
            postAnim();
        }
    };

    private Runnable mAnimRun = new Runnable() {
        public void run() {
            // Rotation follows the shown page; each tick adds one to i and ticks are posted 10 ms
            // apart, so 100 ticks give an angle of 15.
            int page = mPage <= 0 ? 0 : mPage;

            if (mPs[page].isPlaying) {
                mBinder.setRotate(TURNING_SPEED * mPs[page].i);
                mPs[page].i++;
                mHandler.postDelayed(mAnimRun, 10);
                isPostAnim = true;
            } else {
                // Stopping sends the last angle and clears the flag, so postAnim can start a new
                // loop.
                mBinder.setRotate(TURNING_SPEED * mPs[page].i);
                isPostAnim = false;
            }
        }
    };

    private void resetImage(int page, boolean isPlaying) {
        // Acts only for the shown page, and only when the given playing state differs from the
        // stored one.
        if (mPage == page) {
            if (mPs[page].isPlaying != isPlaying) {
                mBinder.setImage(page, mPs[page]);
            }
        }
    }

    /**
     * 推送音乐
     *
     * @param m 音乐详情
     * @param idx 推送的索引
     */
    private void pushMusic(final HabitMusic m, final int idx) {
        if (m == null) {
            Log.e(TAG, "!!!!! pushMusic hm is null!!!!!!!!!!!");
            return;
        }
        Log.e(TAG, "mPage: "+mPage+", pushMusic() idx="+idx+", music="+m.toString());

        // Every song pushed here is from the device list, so the album id is the device page's,
        // whichever page is shown.
        DataService.pushMusic(mPs[1].pid, m, new Callback() {
            @Override
            public void onResponse(Result data) {
                // The device status changes only after the server accepts, so a failed push leaves
                // the page as it was.
                if (data != null && data.getResultCode() == 0) {
                    ToastUtils.showLongToast("推送成功");
                    mPs[1].pos = 0;
                    mPs[1].dur = 0;
                    mPs[1].id = m.getSongUid();
                    mPs[1].idx = idx;
                    mMs[1] = m;
                    mPs[1].num++;
                    mPs[1].isPlaying = true;
                    mBinder.onChanged(mPage, mMs, mPs);
                    setImage();
                }
            }
        });

    }

    /**
     * 推送命令
     *
     * @param cmd
     */
    private void pushCommand(final String cmd) {
        JSONObject obj = new JSONObject();
        obj.put("command", cmd);
        obj.put("deviceUid",DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(Constants.URL_PUSH_PLAY_CMD, obj, new Callback() {
            @Override
            public void onResponse(Result data) {
                Log.i(TAG, "onResponse(" + cmd + ")");
                // Failed replies change nothing. Only play and stop update the device state; other
                // commands just show the toast.
                if (data == null || data.getResultCode() != 0) return;
                ToastUtils.showLongToast("推送成功");
                if ("play".equals(cmd)) {
                    mPs[1].num++;
                    // resetImage compares against the old isPlaying, so it must run before the
                    // flag changes.
                    resetImage(1,true);
                    mPs[1].isPlaying = true;
                    mBinder.onChanged(mPage, mMs, mPs);
                    postAnim();
                } else if ("stop".equals(cmd)) {
                    mPs[1].num++;
                    resetImage(1,false);
                    mPs[1].isPlaying = false;
                    mBinder.onChanged(mPage, mMs, mPs);
                }
            }
        });
    }
}
