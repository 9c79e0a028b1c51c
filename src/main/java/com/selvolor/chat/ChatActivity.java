/*
 * Hosts the chat screen: a ViewPager of ChatBaseFrag pages above a shared input bar that switches
 * between hold-to-talk recording and text entry, with a face panel for sending faces. The bar's
 * mode is kept both in mState and in the current page's mState, and stateChanged applies every
 * switch and starts, stops or cancels ChatRecorder. Touches on the record controls feed
 * stateChanged, and the recorder reports back through changeVolume, sendVoice and showToast, which
 * pass finished messages to the page at mPage. Local broadcasts deliver storage paths, message
 * lists and members, and onDestroy unregisters them and sends commands to ChatService and
 * PlayService.
 */
package com.selvolor.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolor.R;
import com.selvolor.activity.ActivityCtrl;
import com.selvolor.activity.ClickActivity;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Device;
import com.selvolor.family.Member;
import com.selvolor.net.DataManager;
import com.selvolor.player.PlayService;
import com.selvolor.player.PlayStatus;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.tools.ToastUtils;
import com.selvolor.tools.UNReadUtil;
import com.selvolor.view.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends ClickActivity implements View.OnTouchListener, IChatListener, IChatKey {

    private static final String TAG = "ChatActivity";

    /**
     * Input-bar modes: 0 to 3 are resting modes, and 11 to 13 are the phases of a press on the
     * record control.
     */
    private static final int STATE_INIT = 0;//初始状态
    private static final int STATE_RECORD = 1;//录音状态
    private static final int STATE_TEXT = 2;//文字输入状态
    private static final int STATE_FACE = 3;//表情输入状态
    private static final int STATE_RECORD_DOWN = 11;//录音键按下
    private static final int STATE_RECORD_UP = 12;//录音键抬起
    private static final int STATE_RECORD_CANCEL = 13;//取消录音

    /**
     * Maps each face button's view id to the face name passed to sendFaceMsg. doClick looks up
     * v.getId() here, so a new face button also needs an entry here and a click listener in
     * onCreate.
     */
    private static final SparseArray<String> mFaceMap = new SparseArray<>();

    static {
        mFaceMap.put(R.id.iv_face_deyi, "deyi");
        mFaceMap.put(R.id.iv_face_ganga, "ganga");
        mFaceMap.put(R.id.iv_face_kaixin, "kaixin");
        mFaceMap.put(R.id.iv_face_ku, "ku");
        mFaceMap.put(R.id.iv_face_shengqi, "shengqi");
        mFaceMap.put(R.id.iv_face_weixiao, "weixiao");
        mFaceMap.put(R.id.iv_face_xihuan, "xihuan");
        mFaceMap.put(R.id.iv_face_yun, "yun");
    }

    /**
     * Used to clear all of the app's notifications when the chat resumes and when a refresh
     * broadcast arrives.
     */
    private NotificationManager notificationManager;
    private TextView tvGroup, tvSingle, tvRecord, tvRecordState;
    private ImageView ivMsg, ivFace, ivRecord, ivVolume;
    private View lyFace, lyVolume, ivGroupPoint, ivSinglePoint;
    private EditText etMsg;//消息输入框
    private ViewPager vp;
    private FrameLayout.LayoutParams mLp;
    private View vwLine, vwTouch;

    /**
     * Recorder, player and audio-focus helper are created once in onCreate with this activity as
     * their callback, and onDestroy stops the recorder and the player.
     */
    private ChatRecorder mRecorder;
    private ChatPlayer mPlayer;
    private AudioFocus mAudioFocus;
    /**
     * Pages shown by the pager, indexed by page number. mPage picks the page that receives sent
     * text, faces and voice, and that page also stores its own input mode and draft text.
     */
    private ChatBaseFrag[] mArrFrag;

    /**
     * Permission dialog, built the first time it is needed and reused afterwards.
     */
    private Dialog mDg;
    /**
     * Set to AC_CHECK_RECORD while the permission dialog is up, so onTouch swallows touches. The
     * dialog's dismiss listener, onResume and each handled touch clear it.
     */
    private int mTouchAction = 0;
    /**
     * Raw screen y at three quarters of the screen height that divides send from cancel. Example:
     * on a screen 1920 px tall it is 1440, so a release at y 1600 sends the recording, while a
     * release at y 1200 stops it with isSend false.
     */
    private float mMaxY;
    /**
     * Activity-wide copy of the last mode applied. It starts at -1 so the first
     * stateChanged(STATE_INIT) in onCreate is not skipped as unchanged.
     */
    private int mState = -1;
    /**
     * Set by onPageSelected; it starts at 0, which is PAGE_GROUP.
     */
    private int mPage;//页码

    private static final int PAGE_GROUP = 0;
    private static final int PAGE_SINGLE = 1;
    private static final int AC_CHECK_RECORD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_msg_main);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        UNReadUtil.setUNReadMsg(this, 1);//消除未读状态
        findViewById(R.id.tv_group).setOnClickListener(this);
        ImageView ivRight = (ImageView) findViewById(R.id.iv_right);//最新添加成员图标
        ivRight.setImageResource(R.drawable.head_family);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);
        setTitle(R.string.home_chat_new);
        // A device uid of zero or less means no device is bound. The bind prompt is shown, the
        // member button is hidden, and mDevListener is registered so it can show the chat once a
        // device is bound.
        if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
            DataManager.instance().addOnDeviceChangedListener(mDevListener);
            ((TextView) findViewById(R.id.tv_prompt)).setText("需要绑定小P才可以跟宝宝聊天哦～");
            findViewById(R.id.ly_unbind).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_bind).setOnClickListener(this);
            ivRight.setVisibility(View.GONE);
        }
        ((ChatLayout) findViewById(R.id.ly_chat)).setChatListener(this);
        tvSingle = (TextView) findViewById(R.id.tv_single);//个人消息
        tvSingle.setText(DataManager.instance().getCurrentDevice().getDeviceName());
        tvSingle.setOnClickListener(this);
        ivSinglePoint = findViewById(R.id.iv_single_point);
        ivGroupPoint = findViewById(R.id.iv_group_point);
        vwTouch = findViewById(R.id.vw_touch);
        tvGroup = (TextView) findViewById(R.id.tv_group);//群消息
        tvGroup.setOnClickListener(this);
        ivMsg = (ImageView) findViewById(R.id.iv_msg);//语音与文字切换
        ivMsg.setOnClickListener(this);
        lyFace = findViewById(R.id.ly_face);
        // Prepares the face panel so setFaceShown can animate it in and out.
        AnimUtil.init(lyFace);
        ivFace = (ImageView) findViewById(R.id.iv_face);//表情
        ivFace.setOnClickListener(this);

        findViewById(R.id.iv_face_deyi).setOnClickListener(this);
        findViewById(R.id.iv_face_ganga).setOnClickListener(this);
        findViewById(R.id.iv_face_kaixin).setOnClickListener(this);
        findViewById(R.id.iv_face_ku).setOnClickListener(this);
        findViewById(R.id.iv_face_shengqi).setOnClickListener(this);
        findViewById(R.id.iv_face_weixiao).setOnClickListener(this);
        findViewById(R.id.iv_face_xihuan).setOnClickListener(this);
        findViewById(R.id.iv_face_yun).setOnClickListener(this);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        mMaxY = dm.heightPixels * 0.75f;//录音计算最大高度值
        ivRecord = (ImageView) findViewById(R.id.iv_record);
        // The record image and the record label both send presses to onTouch, so either one can
        // start a recording.
        ivRecord.setOnTouchListener(this);
        tvRecord = (TextView) findViewById(R.id.tv_record);
        tvRecord.setOnTouchListener(this);
        tvRecordState = (TextView) findViewById(R.id.tv_record_state);
        lyVolume = findViewById(R.id.ly_volume);
        ivVolume = (ImageView) findViewById(R.id.iv_volume);
        etMsg = (EditText) findViewById(R.id.tv_msg);
        // Each edit is saved as the current page's draft in mText, so switching pages or modes can
        // restore it through setEditText.
        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mArrFrag[mPage].mText = s.toString();
            }
        });
        etMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction = " + actionId);
                // Only the keyboard's Send action sends. Returning false for any other action lets
                // the editor handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND && isCanSendMsg()) {
                    mArrFrag[mPage].sendTextMsg();
                    // Clearing the field also clears the page's saved draft through
                    // afterTextChanged.
                    etMsg.setText(null);
                    return true;
                }
                return false;
            }
        });
        // Lets long messages wrap onto more lines instead of scrolling sideways.
        etMsg.setHorizontallyScrolling(false);
        mAudioFocus = new AudioFocus(this, this);
        mRecorder = new ChatRecorder(this);
        mPlayer = new ChatPlayer(this, this);

        // The indicator line under the tabs is half the screen wide, and onPageScrolled moves its
        // left margin. Example: on a screen 1080 px wide the line is 540 px, and at position 0
        // with offset 0.5 the margin becomes 270 px.
        int phoneWidth = getWindowManager().getDefaultDisplay().getWidth();
        vwLine = findViewById(R.id.ly_line);
        mLp = (FrameLayout.LayoutParams) vwLine.getLayoutParams();
        mLp.width = phoneWidth / 2;
        vwLine.requestLayout();
        vp = (ViewPager) findViewById(R.id.vp_chat);
        mArrFrag = new ChatBaseFrag[]{new ChatGroupFrag()};
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mArrFrag[position];
            }

            @Override
            public int getCount() {
                return mArrFrag.length;
            }

        });
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // A zero offset is skipped, so the margin moves only while a page is partly
                // scrolled.
                if (mLp != null && offset != 0) {
                    mLp.leftMargin = (int) ((position + offset) * mLp.width);
                    vwLine.setLayoutParams(mLp);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected() page = " + position);
                // The chosen tab's label takes the highlight color and its unread dot is hidden,
                // and the other tab's label goes back to the plain color.
                if (position == PAGE_SINGLE) {
                    ivSinglePoint.setVisibility(View.GONE);
                    tvSingle.setTextColor(0xFF46B5FE);
                    tvGroup.setTextColor(0xFF303030);
                } else {
                    ivGroupPoint.setVisibility(View.GONE);
                    tvGroup.setTextColor(0xFF46B5FE);
                    tvSingle.setTextColor(0xFF303030);
                }
                // mPage must be set before stateChanged, because stateChanged writes the mode into
                // mArrFrag[mPage].
                mPage = position;
                // Reapplies the mode this page was left in. When that differs from mState, the
                // switch redraws the bar, and STATE_TEXT loads the draft itself. So the draft is
                // reloaded here only when the mode was already the same.
                if (stateChanged(mArrFrag[position].mState)) {
                    return;
                }
                if (etMsg.getVisibility() == View.VISIBLE) {
                    setEditText(mArrFrag[mPage].mText, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Every page reports back to this activity.
        for (ChatBaseFrag frag : mArrFrag) {
            frag.setChatListener(this);
        }

        stateChanged(STATE_INIT);

        // These broadcasts deliver chat data. mMsgReceiver dispatches them by action, and
        // onDestroy unregisters it.
        IntentFilter intf = new IntentFilter();
        intf.addAction("action.load.single.msg");
        intf.addAction("action.load.group.msg");
        intf.addAction("action.refresh.msg");
        intf.addAction("action.load.member");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMsgReceiver, intf);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides vwTouch and resets mTouchAction, so touches reach onTouch again after returning,
        // for example from the settings screen opened by the permission dialog.
        vwTouch.setVisibility(View.GONE);
        mTouchAction = 0;
        notificationManager.cancelAll();//取消通知
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the chat marks what it showed as read, as opening it does.
        UNReadUtil.setUNReadMsg(this, 1);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed whether or not onCreate registered it.
        DataManager.instance().removeOnDeviceChangedListener(mDevListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgReceiver);
        // Tells ChatService that the chat is closed. Recording and playback are then stopped, and
        // PlayService is sent a CMD_FOCUS command.
        startService(new Intent(this, ChatService.class)
                .putExtra("k_cmd", CMD_EXIT_CHAT));
        // The send flag is false, the same value a release above mMaxY passes.
        mRecorder.stopRecord(false, false);
        mPlayer.stop(PLAY_STOP);
        Intent it = new Intent(this, PlayService.class);
        it.putExtra("k_cmd", PlayStatus.CMD_FOCUS);
        startService(it);
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch() >> " + event.getAction());
        //正在提示录音权限时忽略触摸
        if (mTouchAction == AC_CHECK_RECORD) {
            return true;
        }
        Log.d(TAG, "onTouch() y = " + event.getRawY());
        if (isCanSendMsg()) {
            switch (event.getAction()) {
                // The permission probe runs on the touch itself. If it fails, the dialog is shown,
                // mTouchAction blocks the rest of the gesture, and no recording starts.
                case MotionEvent.ACTION_DOWN:
                    long beginTime = System.currentTimeMillis();
                    if (!hasRecordPermission()) {
                        if ((System.currentTimeMillis() - beginTime) <= 500) {
                            mTouchAction = AC_CHECK_RECORD;
                            vwTouch.setVisibility(View.VISIBLE);
                            showPermissionDg();
                        }
                        return true;
                    }
                    mTouchAction = 0;
                    // Moving to STATE_RECORD_DOWN stops playback and starts the recorder; see
                    // stateChanged.
                    stateChanged(STATE_RECORD_DOWN);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the hint text follows the finger. Whether to send or cancel is decided
                    // from the y on release.
                    if (event.getRawY() <= mMaxY) {
                        tvRecordState.setText(R.string.send_cancel_release);
                    } else {
                        tvRecordState.setText(R.string.send_cancel_slide);
                    }
                    break;
                // A gesture cancelled by the system discards the recording. The
                // STATE_RECORD_CANCEL branch calls cancelRecord, which takes no send flag.
                case MotionEvent.ACTION_CANCEL:
                    mTouchAction = 0;
                    stateChanged(STATE_RECORD_CANCEL, event.getRawY() >= mMaxY);
                    break;
                // Every other action, ACTION_UP included, ends the recording and sends it only if
                // it was released at or below mMaxY.
                default:
                    mTouchAction = 0;
                    stateChanged(STATE_RECORD_UP, event.getRawY() >= mMaxY);
                    break;
            }
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    public void doClick(View v) {
        Log.d(TAG, "onClick()");
        switch (v.getId()) {
            case R.id.lv_msg:
                toggleSoftInput(this, false);
                break;
            // Toggles the current page between text and voice. STATE_RECORD_CANCEL and STATE_FACE
            // match no case, so a click in either mode changes nothing.
            case R.id.iv_msg://语音与键盘切换
                int state = mArrFrag[mPage].mState;
                switch (state) {
                    case STATE_TEXT:
                        stateChanged(STATE_RECORD);
                        break;
                    case STATE_INIT:
                    case STATE_RECORD:
                    case STATE_RECORD_DOWN:
                    case STATE_RECORD_UP:
                        stateChanged(STATE_TEXT);
                        break;
                }
                break;
            case R.id.tv_bind:
                startActivity(new Intent(this, BindDeviceActivity.class));
                break;
            case R.id.iv_face://表情
                // isShown is false while the panel or any ancestor is hidden, so the click then
                // shows the panel, and otherwise hides it.
                setFaceShown(!lyFace.isShown());
                break;
            case R.id.iv_face_deyi: //得意
            case R.id.iv_face_ganga://尴尬
            case R.id.iv_face_kaixin://开心
            case R.id.iv_face_ku: //哭
            case R.id.iv_face_shengqi://生气
            case R.id.iv_face_weixiao: //微笑
            case R.id.iv_face_xihuan: //喜欢
            case R.id.iv_face_yun: //晕
                if (isCanSendMsg()) {
                    // The view id picks the face name from mFaceMap, and the current page sends
                    // it.
                    mArrFrag[mPage].sendFaceMsg(mFaceMap.get(v.getId()));
                }
                break;
            case R.id.title_left_imageview:
                onBackPressed();
                break;
            case R.id.tv_single:
                vp.setCurrentItem(PAGE_SINGLE);
                break;
            case R.id.tv_group:
                vp.setCurrentItem(PAGE_GROUP);
                break;
            case R.id.iv_right://查看群成员
                ActivityCtrl.toMemberMainActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void changeVolume(int volume) {
        Log.d(TAG, "changeVolume() >> " + volume);
        if (volume <= 100) {//1-100
            ivVolume.setImageResource(R.drawable.yinliang1);
        } else if (volume <= 600) {//101-600
            ivVolume.setImageResource(R.drawable.yinliang2);
        } else if (volume <= 2400) {//601-2400
            ivVolume.setImageResource(R.drawable.yinliang3);
        } else if (volume <= 4800) {//2401-4800
            ivVolume.setImageResource(R.drawable.yinliang4);
        } else if (volume <= 10000) {//4801-10000
            ivVolume.setImageResource(R.drawable.yinliang5);
        } else {
            ivVolume.setImageResource(R.drawable.yinliang6);
        }
    }

    @Override
    public void sendVoice(long id, String path, long duration) {
        // The clip goes to whichever page is at mPage when the recorder calls back, and the volume
        // overlay is then hidden.
        mArrFrag[mPage].sendVoiceMsg(id, path, duration);
        lyVolume.setVisibility(View.GONE);
    }

    /**
     * Focus loss pauses chat playback and regaining focus resumes it. The two methods below pass
     * focus requests and releases on to AudioFocus.
     */
    @Override
    public void pauseAfterLossFocus() {
        mPlayer.pause();
    }

    @Override
    public void playAfterTakeFocus() {
        mPlayer.play();
    }

    @Override
    public void requestAudioFocus() {
        mAudioFocus.requestFocus();
    }

    @Override
    public void releaseAudioFocus() {
        mAudioFocus.releaseFocus();
    }

    @Override
    public void toggleInput(boolean isShown) {
        Log.d(TAG, "toggleInput() show = " + isShown);
        for (ChatBaseFrag f : mArrFrag) {
            f.addTouchListener(isShown);
        }
    }

    @Override
    public void onPlayState(int state) {
        for (ChatBaseFrag f : mArrFrag) {
            f.onPlayState(state);
        }
    }

    @Override
    public void showToast(Object msg, int dur) {
        // An Integer is shown as a string resource id and a String as text. Any other type shows
        // no toast.
        if (msg instanceof Integer)
            ToastUtils.showLongToast((int) msg);
        else if (msg instanceof String)
            ToastUtils.showLongToast(msg.toString());
        // A long toast, which the recorder always asks for, also hides the volume overlay. Any
        // other length only shows the toast.
        if (dur == Toast.LENGTH_LONG)
            lyVolume.setVisibility(View.GONE);
    }

    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped, since a switch on a null String throws
            // NullPointerException.
            if (intent == null || intent.getAction() == null) {
                Log.e(TAG, "onReceive() intent is null.");
                return;
            }
            Log.i(TAG, "onReceive() action = " + intent.getAction());
            switch (intent.getAction()) {
                case "action.load.single.msg"://私人空间数据返回
                    String uid = intent.getStringExtra("k_uid");
                    String path = intent.getStringExtra("k_path");
                    // Gives the recorder the storage path and uid from the personal-space reply.
                    mRecorder.setRootPath(path, uid);
                    break;
                case "action.load.group.msg":
                    // Loads the group message list and then hands the shared player to the group
                    // page. Both calls go to PAGE_GROUP whatever mPage is.
                    mArrFrag[PAGE_GROUP].loadMsgList(intent);
                    mArrFrag[PAGE_GROUP].setPlayer(mPlayer);
                    break;
                case "action.refresh.msg":
                    notificationManager.cancelAll();
                    //key: false-私人空间数据；true-群空间数据
                    boolean isGroup = intent.getBooleanExtra("k_group", false);
                    int ac = intent.getIntExtra("k_ac", 0);
                    // A new message for the page not in view shows that tab's unread dot. A
                    // message for the visible page shows no dot.
                    if (ac == AC_LOAD_RECEIVE_MSG) {//接收到消息
                        if (isGroup) {
                            if (mPage == PAGE_SINGLE) ivGroupPoint.setVisibility(View.VISIBLE);
                        } else {
                            if (mPage == PAGE_GROUP) ivSinglePoint.setVisibility(View.VISIBLE);
                        }
                    } else if (ac == AC_LOAD_SEND_STATUS) {//消息状态更新
                        // Send-status updates go to the group page by message id. If the extras
                        // are missing, the id defaults to 0 and the status to 1.
                        long msgId = intent.getLongExtra("cl_msg_id", 0);
                        int msgStatus = intent.getIntExtra("cl_msg_status", 1);
                        mArrFrag[PAGE_GROUP].refresh(msgId, msgStatus);
                    }
                    // For a group send-status update the group page is refreshed twice, once by id
                    // above and once here by action code.
                    if (isGroup) mArrFrag[PAGE_GROUP].refresh(ac);
                    break;
                case "action.load.member"://群成员数据返回
                    // Members are keyed by uid, so if a uid repeats, the last entry in the list
                    // wins.
                    Map<String, Member> map = new HashMap<>();
                    ArrayList<Member> list = intent.getParcelableArrayListExtra("k_list");
                    for (Member m : list) map.put(m.uid, m);
                    mArrFrag[PAGE_GROUP].setMember(map);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Shorthand for a mode change that sends no recording.
     */
    private boolean stateChanged(int state) {
        return stateChanged(state, false);
    }

    /**
     * Applies a new input mode and returns true. If the mode equals mState, it changes nothing and
     * returns false. The mode is stored in the current page and in mState, so switching pages
     * restores each page's own mode. Example: tapping the message button in STATE_INIT moves to
     * STATE_TEXT, which shows the edit field with the page's draft and opens the keyboard.
     */
    private boolean stateChanged(int state, boolean isSend) {
        if (mState == state) return false;
        Log.d(TAG, "stateChanged() state = " + state + ", send = " + isSend);
        mArrFrag[mPage].mState = state;
        mState = state;
        switch (state) {
            // The volume overlay appears here. The UP, CANCEL, INIT, RECORD and TEXT branches hide
            // it again, and so do sendVoice and long toasts.
            case STATE_RECORD_DOWN:
                etMsg.setVisibility(View.INVISIBLE);
                ivFace.setImageResource(R.drawable.biaoqing);
                ivMsg.setImageResource(R.drawable.jianpoan);
                lyVolume.setVisibility(View.VISIBLE);
                ivRecord.setVisibility(View.INVISIBLE);
                ivRecord.setImageResource(R.drawable.songkaijieshu);
                tvRecordState.setText(R.string.send_cancel_slide);
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord.setText(R.string.long_release_send);
                mPlayer.stop(PLAY_STOP);
                mRecorder.startRecord();
                break;
            case STATE_INIT:
            case STATE_RECORD:
                ivFace.setImageResource(R.drawable.biaoqing);
                ivMsg.setImageResource(R.drawable.jianpoan);
                ivRecord.setVisibility(View.INVISIBLE);
                ivRecord.setImageResource(R.drawable.anzhushuohua);
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord.setText(R.string.long_pressed_send);
                lyVolume.setVisibility(View.GONE);
                // The keyboard is hidden while etMsg can still hold focus, before the field is
                // made invisible.
                toggleSoftInput(this, false);
                etMsg.setVisibility(View.INVISIBLE);
                break;
            case STATE_TEXT:
                ivMsg.setImageResource(R.drawable.yuyinqiehuan);
                etMsg.setVisibility(View.VISIBLE);
                tvRecord.setVisibility(View.INVISIBLE);
                // Restores this page's draft and asks for the keyboard.
                setEditText(mArrFrag[mPage].mText, true);
                ivRecord.setVisibility(View.INVISIBLE);
                ivFace.setImageResource(R.drawable.biaoqing);
                lyVolume.setVisibility(View.GONE);
                break;
            case STATE_RECORD_UP:
                ivFace.setImageResource(R.drawable.biaoqing);
                ivMsg.setImageResource(R.drawable.jianpoan);
                ivRecord.setVisibility(View.INVISIBLE);
                ivRecord.setImageResource(R.drawable.anzhushuohua);
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord.setText(R.string.long_pressed_send);
                etMsg.setVisibility(View.INVISIBLE);
                lyVolume.setVisibility(View.GONE);
                toggleSoftInput(this, false);
                // isSend comes from the release position checked in onTouch.
                mRecorder.stopRecord(false, isSend);
                break;
            case STATE_RECORD_CANCEL:
                ivFace.setImageResource(R.drawable.biaoqing);
                ivMsg.setImageResource(R.drawable.jianpoan);
                ivRecord.setVisibility(View.INVISIBLE);
                ivRecord.setImageResource(R.drawable.anzhushuohua);
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord.setText(R.string.long_pressed_send);
                etMsg.setVisibility(View.INVISIBLE);
                lyVolume.setVisibility(View.GONE);
                toggleSoftInput(this, false);
                mRecorder.cancelRecord();
                break;
        }
        return true;
    }

    /**
     * Puts the draft in the field with the cursor at its end; a null draft leaves the cursor at 0.
     * The keyboard opens only when isFocus is set, which the STATE_TEXT switch does and page
     * changes do not.
     */
    private void setEditText(String text, boolean isFocus) {
        etMsg.setText(text);
        etMsg.setSelection(text == null ? 0 : text.length());
        etMsg.requestFocus();
        if (isFocus)
            toggleSoftInput(this, true);
    }

    /*设置是否显示软键盘*/
    public void toggleSoftInput(Activity ac, boolean showHard) {
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // does nothing. The keyboard is always hidden first, and with showHard it is then toggled
        // on again.
        if (ac == null || ac.getCurrentFocus() == null) return;
        InputMethodManager inputManager = (InputMethodManager) ac.getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager == null || !inputManager.isActive()) return;
        //关闭软键盘
        inputManager.hideSoftInputFromWindow(ac.getCurrentFocus().getWindowToken(), 0);
        if (showHard)//打开软键盘
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void setFaceShown(boolean isShow) {
        // Animates the face panel over 200 ms only when its visibility would change, so repeated
        // calls do not replay the animation.
        if (isShow) {
            if (lyFace.getVisibility() != View.VISIBLE)
                AnimUtil.enter(lyFace, 200);
        } else {
            if (lyFace.getVisibility() != View.GONE)
                AnimUtil.exit(lyFace, 200);
        }
    }

    /**
     * Tests microphone access by recording: it opens an 8 kHz mono 16-bit AudioRecord at the
     * minimum buffer size, starts it and reads up to 640 bytes, which is 320 samples or 40 ms. An
     * exception, a recorder that is not recording, or a read of zero or fewer bytes counts as no
     * permission. Every path that has a recorder releases it.
     */
    private boolean hasRecordPermission() {
        int sampleRate = 8000;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        byte[] samples = new byte[640];
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig,
                    audioFormat, size);
            record.startRecording();
        } catch (Exception e) {
            if (record != null) {
                record.release();
            }
            return false;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
            record.release();
            return false;
        }
        int len = record.read(samples, 0, samples.length);
        if (len <= 0) {
            record.stop();
            record.release();
            return false;
        }
        record.stop();
        record.release();
        return true;
    }

    /**
     * 未授权提示框
     */
    private void showPermissionDg() {
        // Built once. Whenever the dialog is dismissed, the dismiss listener hides vwTouch and
        // resets mTouchAction, so the record press can be tried again.
        if (mDg == null) {
            mDg = new BaseDialog(this).showTwoBtnDialog(getString(R.string.record_title),
                    getString(R.string.record_smy), getString(R.string.cancel), getString(R.string.open_settings)).
                    setCancelOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).setSureOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 跳转到系统设置页面
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                            // Dismissing also runs the dismiss listener below.
                            mDg.dismiss();
                        }
                    }).build();
            mDg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    vwTouch.setVisibility(View.GONE);
                    mTouchAction = 0;
                }
            });
            ((TextView) mDg.findViewById(R.id.dialog_message)).setTextSize(15);
        }
        // show is skipped while the dialog is already showing.
        if (!mDg.isShowing())
            mDg.show();
    }

    private DataManager.OnDeviceChangedListener mDevListener = new DataManager.OnDeviceChangedListener() {

        @Override
        public void onChanged(final Device curDev) {
            // View changes are posted with runOnUiThread, so they run on the UI thread whichever
            // thread calls onChanged.
            ChatActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A uid of 1 or more shows the chat and the member button. Zero or less shows
                    // the bind prompt again, the same check onCreate makes.
                    if (curDev.getDeviceUid() >= 1) {
                        findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_unbind).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.iv_right).setVisibility(View.GONE);
                        findViewById(R.id.ly_unbind).setVisibility(View.VISIBLE);
                    }
                }

            });
        }

    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so onBackPressed reads the fromNotification flag of the
        // latest launch.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // When opened from a notification, back starts HomeActivity and finishes this screen
        // instead of returning to the screen below it.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Log.i(TAG, "start HomeActivity");
            startActivity(new Intent(this, HomeActivity.class));
            this.finish();
        } else {
            Log.i(TAG, "onBackPressed");
            super.onBackPressed();
        }
    }

    private boolean isCanSendMsg() {
        return true;
    }

}
