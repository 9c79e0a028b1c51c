/*
 * Runs the app's main screen: a four-slot bottom bar and a top banner. Three slots swap a reused
 * fragment into ly_home, and the chat slot opens another screen. The banner warns when no device
 * is bound or when the current device reports state 0. Device state reaches the banner from the
 * GET_DEVICE_STATE request (at start and on "switch_device"), from the "device_state" local
 * broadcast and from DataManager's device-change listener, and each path ends in showUnbindView on
 * the main thread. Prompts to finish baby info or bind a device go through MyHandler as messages,
 * and the receiver and listener registered in onCreate are removed in onDestroy.
 */
package com.selvolor.activity;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.chat.ChatMsg;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;
import com.selvolor.entity.HabitData;
import com.selvolor.entity.Result;
import com.selvolor.fragment.BaseFrag;
import com.selvolor.fragment.HomeFirstFrag;
import com.selvolor.fragment.HomeHabitFrag;
import com.selvolor.fragment.HomeMineFrag;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.player.BinderCtrl;
import com.selvolor.player.PlayCallImpl;
import com.selvolor.player.PlayStatus;
import com.selvolor.push.MsgCompensateServeice;
import com.selvolor.settings.BindDeviceActivity;
import com.selvolor.settings.SetBabyInfoActivity;
import com.selvolor.tools.ImgUtils;
import com.selvolor.view.BaseDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomeActivity extends FailActivity {

    /**
     * Message codes MyHandler understands: 10 opens the baby-info prompt and 11 opens the
     * bind-device prompt.
     */
    private static final int MSG_SET_BABY_INFO = 10;
    private static final int MSG_BIND_DEVICE = 11;

    /**
     * Created once and reused on every tab switch; setFragment swaps in a different instance for
     * the first two when a fragment reports itself.
     */
    private HomeFirstFrag mFirstFrag = new HomeFirstFrag();
    private HomeHabitFrag mHabitFrag = new HomeHabitFrag();
    private HomeMineFrag mMineFrag = new HomeMineFrag();

    /**
     * Indexed by tab slot 0..3 as given to set(); mSelectIdx of -1 means no slot is selected yet,
     * so switchFragment has no old slot to clear and onRetry treats it like slot 0.
     */
    private ImageView[] mIv = new ImageView[4];
    private TextView[] mTv = new TextView[4];
    private int mSelectIdx = -1;

    private TextView tvNum;
    private SharedPreferences mSp;

    private TextView tvUnbind;

    private Dialog mBindDg;

    /**
     * Device and ownership passed to SetBabyInfoActivity; they come from the launch intent or are
     * picked by checkBabyInfo, and owner -1 means none was given.
     */
    long mDeviceUid = 0;
    int owner = -1;

    private MyHandler myHandler = new MyHandler(this);

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity alive;
     * if it is gone, the message is logged and dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<HomeActivity> context;
        public MyHandler(HomeActivity activity) {
            context = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeActivity activity = context.get();
            if (activity == null) {
                Log.e("HomeActivity", "handleMessage, activity is null!");
                return;
            }
            switch (msg.what) {
                case MSG_SET_BABY_INFO:
                    activity.goSetBabyInfo();
                    break;
                case MSG_BIND_DEVICE:
                    activity.goBindDevice();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);

        // The first fragment gets this activity's handler before it is shown, so it can post
        // messages here.
        mFirstFrag.setHandler(myHandler);
        set(R.id.ly_first, R.drawable.x_home_first, R.string.home_first, 0);
        set(R.id.ly_habit, R.drawable.x_home_habit, R.string.home_habit, 1);
        set(R.id.ly_chat, R.drawable.x_home_chat, R.string.home_chat_new, 2);
        set(R.id.ly_mine, R.drawable.x_home_mine, R.string.home_mine, 3);

        // The first call moves mSelectIdx from -1 to 0, so slot 0 is selected without deselecting
        // anything.
        switchFragment(mFirstFrag, 0);

        tvUnbind = (TextView) findViewById(R.id.tv_unbind);
        tvUnbind.setOnClickListener(this);

        tvNum = (TextView) findViewById(R.id.tv_num);

        // Shows the bind banner at once from the cached current device, before any network result
        // arrives.
        showBindDeviceTips();

        ImageView ivPd = (ImageView) findViewById(R.id.iv_pd);
        ImageView ivAlbum = (ImageView) findViewById(R.id.iv_album);

        findViewById(R.id.ly_play).setOnClickListener(this);

        // The playback controller draws play status into the album and pd image views and spins
        // the album view; it is released in onDestroy.
        mBindCtrl = new BinderCtrl(this, new PlayCallImpl() {

            @Override
            public void setImage(int resId, PlayStatus status) {
                ImgUtils.setImage(HomeActivity.this, resId, status, ivAlbum, ivPd);
            }

            @Override
            public void setRotate(float rotate) {
                ivAlbum.setRotation(rotate);
            }
        });

        mSp = getPreferences(MODE_PRIVATE);
        // The guide is created only while the activity-private "homeGuide" flag is still true;
        // onLoadResult clears the flag the first time the guide is shown.
        if (this.mSp.getBoolean("homeGuide", true)) {
            mGuide = new HomeGuide(this);
        }

        // local receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device_state");
        intentFilter.addAction("switch_device");
        intentFilter.addAction("action.msg.read.status");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        DataManager.instance().addOnDeviceChangedListener(mDeviceListener);

        // Missing extras default to -1, so the baby-info prompt fires only when both are given and
        // non-negative, e.g. owner=1 and deviceUid=42.
        owner = getIntent().getIntExtra("owner", -1);
        mDeviceUid = getIntent().getLongExtra("deviceUid", -1);
        Log.i(TAG, "owner = " + owner + ", mDeviceUid = " + mDeviceUid);

        if (owner >= 0 && mDeviceUid >= 0) {
            myHandler.sendEmptyMessage(MSG_SET_BABY_INFO);
        }

        // Returns early without a request when no device is bound.
        getDeviceState();

        // Started with the application context, so the service start is not tied to this activity.
        Intent intent = new Intent(MyApplication.getInstance(), MsgCompensateServeice.class);
        MyApplication.getInstance().startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts unread messages every time the screen comes back to the front.
        setNum();
    }

    /**
     * fragment切换调用
     */
    public void setFragment(BaseFrag fragment) {
        if (fragment instanceof HomeHabitFrag) {
            if (fragment != mHabitFrag) {
                mHabitFrag = (HomeHabitFrag) fragment;
            }
        } else if (fragment instanceof HomeFirstFrag) {
            if (fragment != mFirstFrag) {
                mFirstFrag = (HomeFirstFrag) fragment;
            }
            mFirstFrag.setHandler(myHandler);
        }
    }

    @Override
    public void onLoadResult(boolean loadFail, int selectIdx) {
        super.onLoadResult(loadFail, selectIdx);
        if (!loadFail && this.mGuide != null && this.mSelectIdx == 0) {
            // The flag is saved before the guide appears, so it will not show again on a later
            // launch even if the user leaves it unfinished.
            this.mSp.edit().putBoolean("homeGuide", false).apply();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mGuide.show();
                }
            });
        }
        if (loadFail && selectIdx == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBindDeviceTips();
                }
            });
        }
    }

    @Override
    protected void onRetry() {
        Log.i(TAG, "onRetry() mSelectIdx=" + mSelectIdx);

        // Slot -1 and slot 0 both reload the first tab: the device list through checkBabyInfo,
        // then album types and banners. Slot 3 has no reload here.
        switch (mSelectIdx) {
            case -1:
            case 0:
                checkBabyInfo();
                mFirstFrag.loadAlbumTypeList();
                mFirstFrag.getBannerList();
                break;
            case 1:
                mHabitFrag.loadHabitList();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the habit fragment, whatever the request code.
        this.mHabitFrag.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.ly_chat:
                // Chat opens a separate screen, so the selected slot and the shown fragment stay
                // as they were.
                ActivityCtrl.toChatActivity(this);
                break;
            case R.id.ly_mine:
                // The banner belongs to the first tab only; it is hidden here and brought back by
                // showTips when slot 0 is chosen again.
                tvUnbind.setVisibility(View.GONE);
                switchFragment(mMineFrag, 3);
                // The fragment's stored load state is replayed, so the fail view and the guide
                // match the newly shown tab.
                onLoadResult(mMineFrag.isLoadFail(), 3);
                break;
            case R.id.ly_first:
                showTips();
                switchFragment(mFirstFrag, 0);
                onLoadResult(mFirstFrag.isLoadFail(), 0);
                break;
            case R.id.ly_habit:
                tvUnbind.setVisibility(View.GONE);
                switchFragment(mHabitFrag, 1);
                onLoadResult(mHabitFrag.isLoadFail(), 1);
                break;
            case R.id.ly_play:

                ActivityCtrl.toPlayMainActivity(this);
                break;
            case R.id.tv_unbind:
                // The last known device state goes to the bind screen; it stays 1 until a response
                // or broadcast sets it.
                Log.i(TAG, "doClick, deviceState = " + deviceState);
                Intent intent = new Intent(this, BindDeviceActivity.class);
                intent.putExtra("deviceState", deviceState);
                startActivity(intent);
                break;
            case R.id.tv_bind:
            // Bind and retry buttons are left to the base class.
            case R.id.tv_retry:
                super.doClick(v);
                break;
        }
    }

    /**
     * Wires one bar slot; each slot layout must contain iv_bar and tv_bar, whose views are stored
     * at the given index.
     */
    private void set(int layoutId, int iconId, int nameId, int index) {
        View view = findViewById(layoutId);
        view.setOnClickListener(this);
        mIv[index] = (ImageView) view.findViewById(R.id.iv_bar);
        mIv[index].setImageResource(iconId);
        mTv[index] = (TextView) view.findViewById(R.id.tv_bar);
        mTv[index].setText(nameId);
    }

    /**
     * Tapping the current slot does nothing, so its fragment is not replaced again. Otherwise the
     * selected state moves, e.g. from 0 to 1: slot 0 is deselected, slot 1 is selected, and the
     * fragment is replaced.
     */
    private void switchFragment(BaseFrag fragment, int selectIdx) {
        if (mSelectIdx == selectIdx) {
            return;
        }
        if (mSelectIdx != -1) {
            mIv[mSelectIdx].setSelected(false);
            mTv[mSelectIdx].setSelected(false);
        }
        mIv[selectIdx].setSelected(true);
        mTv[selectIdx].setSelected(true);
        this.mSelectIdx = selectIdx;
        FragmentTransaction ftc = getFragmentManager().beginTransaction();
        ftc.replace(R.id.ly_home, fragment);
        ftc.commit();
    }

    /**
     * Fetches the bound devices, caches them in DataManager and picks the first one with an empty
     * relation for the baby-info prompt. Owner is 1 if that device's owner is 1 and 0 otherwise,
     * e.g. [A owner 0 relation "dad", B owner 1 relation ""] picks B with owner 1. It then tells
     * listeners with "action_device_update" and redraws the banner whether or not the request
     * worked.
     */
    private void checkBabyInfo() {
        // 获取绑定设备列表
        OkHttpManager.instance().postAsync(Constants.GET_BIND_DEV_URL, null, new com.selvolor.net.Callback() {
            @Override
            public void onResponse(Result result) {
                if (null != result && result.getResultCode() == 0) {
                    JSONObject data = result.getData();
                    Log.i(TAG, "checkBabyInfo, result.getData() = " + result.getData().toString());
                    JSONArray jsonArray = (JSONArray) data.get("bindDevList");
                    // With an empty list the cache is not updated and no broadcast is sent, so the
                    // old cached devices stay.
                    if (!jsonArray.isEmpty()) {
                        boolean needSetBabyInfo = false;

                        List<Device> list = JSON.parseArray(jsonArray.toString(), Device.class);

                        // 设备列表缓存
                        DataManager.instance().setDevices(list);

                        for (Device dev : list) {
                            if (dev.getOwner() == 1 && TextUtils.isEmpty(dev.getRelation())) {
                                needSetBabyInfo = true;
                                mDeviceUid = dev.getDeviceUid();
                                owner = 1;
                                break;
                            }

                            if (TextUtils.isEmpty(dev.getRelation())) {
                                needSetBabyInfo = true;
                                mDeviceUid = dev.getDeviceUid();
                                owner = 0;
                                break;
                            }
                        }

                        if (needSetBabyInfo) {
                            myHandler.sendEmptyMessage(MSG_SET_BABY_INFO);
                        }

                        // local broadcast
                        Intent intent = new Intent("action_device_update");
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);

                    }

                } else {
                    Log.e(TAG, "result is null or getResultCode not success!");
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showBindDeviceTips();
                    }
                });
            }
        });
    }

    /**
     * Builds a new non-cancelable one-button dialog for each message; the confirm button reads
     * mDeviceUid and owner at click time, not when the dialog is built.
     */
    private void goSetBabyInfo() {
        BaseDialog dialog = new BaseDialog(this)
                .showOneBtnDialog(getString(R.string.bind_not_finish),
                        getString(R.string.go_set_baby_info));
        dialog.setCancelable(false);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, SetBabyInfoActivity.class);
                intent.putExtra("deviceUid", mDeviceUid);
                intent.putExtra("owner", owner);
                startActivity(intent);
            }
        };
        dialog.setSureOnClickListener(listener).build().show();
    }

    /**
     * The dialog is built once and shown only when not already visible, so repeated
     * MSG_BIND_DEVICE messages do not stack dialogs.
     */
    private void goBindDevice() {
        if (mBindDg == null) {
            mBindDg = new BaseDialog(this)
                    .showOneBtnDialog(getString(R.string.no_bind_device),
                            getString(R.string.no_bind_device_tips))
                    .setSureOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(HomeActivity.this, BindDeviceActivity.class);
                            startActivity(intent);
                        }
                    }).build();
        }
        if (!mBindDg.isShowing()) {
            mBindDg.show();
        }
    }

    /**
     * 显示未绑定dialog
     */
    public void showBindDialog() {
        // Posts instead of showing directly, so the dialog is built on the handler's thread
        // whichever thread calls this.
        myHandler.sendEmptyMessage(MSG_BIND_DEVICE);
    }

    /**
     * 判断是否绑定设备 currentDevice uid > 0 true, =< 0 false
     */
    private boolean isBindDevice() {
        // Returning false also opens the bind dialog as a side effect.
        boolean isBindDevice = true;
        if (DataManager.instance().getCurrentDevice().getDeviceUid() <= 0) {
            showBindDialog();
            isBindDevice = false;
        }

        return isBindDevice;
    }

    /**
     * 获取设备状态
     */
    private void getDeviceState() {
        // No request when no device is bound. On success, deviceState changes only if the response
        // has "deviceStatus"; the offline banner with the device name shows when it is 0, and the
        // badge is refreshed. On failure only the badge is refreshed.
        long deviceUid = DataManager.instance().getCurrentDevice().getDeviceUid();
        if (deviceUid < 1) {
            Log.e(TAG, "CurrentDevice deviceUid < 1");
            return;
        }

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("deviceUid", deviceUid);

        Log.i(TAG, "getDeviceState, bodyJson = " + bodyJson.toString());
        OkHttpManager.instance().postAsync(Constants.GET_DEVICE_STATE, bodyJson, new com.selvolor.net.Callback() {
            @Override
            public void onResponse(Result result) {
                if (null != result && result.getResultCode() == 0) {
                    JSONObject data = result.getData();
                    Log.i(TAG, "getDeviceState, result.getData() = " + result.getData().toString());

                    if (data.containsKey("deviceStatus")) {
                        deviceState = data.getIntValue("deviceStatus");
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Device device = DataManager.instance().getCurrentDevice();
                            showUnbindView(deviceState == 0,
                                    getString(R.string.device_no_net, device.getDeviceName()));
                            setNum();
                        }
                    });
                } else {
                    Log.e(TAG, "result is null or getResultCode not success!");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setNum();
                        }
                    });
                }
            }
        });
    }

    /**
     * 未绑定设备时显示绑定提示
     */
    private void showBindDeviceTips() {
        showUnbindView(DataManager.instance().getCurrentDevice().getDeviceUid() <= 0,
                getString(R.string.no_bind_device_tips));
    }

    /**
     * One TextView serves both messages; its text is replaced only when it is shown.
     */
    private void showUnbindView(boolean show, String text) {
        Log.i(TAG, "showUnbindView, deviceState = " + deviceState);
        if (show) {
            tvUnbind.setText(text);
            tvUnbind.setVisibility(View.VISIBLE);
        } else {
            tvUnbind.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last back press; it starts at 0, so the first press always passes the 2000 ms
     * test and only shows the toast.
     */
    private long firstTime;
    private BinderCtrl mBindCtrl;

    private HomeGuide mGuide;
    /**
     * Last known device status; 0 triggers the device_no_net banner and any other value hides it.
     */
    private int deviceState = 1;

    // 首页提示语
    private void showTips() {
        // 未绑定设备
        boolean noDevice = DataManager.instance().getCurrentDevice().getDeviceUid() <= 0;
        if (noDevice) {
            showUnbindView(noDevice, getString(R.string.no_bind_device_tips));
        } else {
            Device device = DataManager.instance().getCurrentDevice();
            showUnbindView(deviceState == 0, getString(R.string.device_no_net, device.getDeviceName()));
        }
    }

    // BroadcastReceiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "switch_device":
                    getDeviceState();
                    break;
                case "device_state":
                    JSONObject json = JSONObject.parseObject(intent.getStringExtra("deviceState"));
                    int statusInt = json.getIntValue("status");
                    Log.i(TAG, "DEVICE_STATE = " + statusInt);
                    deviceState = statusInt;
                    if (mSelectIdx == 0) {
                        Device device = DataManager.instance().getCurrentDevice();
                        String topTip = getString(R.string.device_no_net, device.getDeviceName());
                        showUnbindView((statusInt == 0), topTip);
                    }
                    break;
                case "action.msg.read.status":
                    setNum();
                    break;
            }
        }
    };

    /**
     * Device changes are posted to the main thread before showTips touches views.
     */
    private DataManager.OnDeviceChangedListener mDeviceListener = new DataManager.OnDeviceChangedListener() {
        @Override
        public void onChanged(Device device) {
            Log.i(TAG, "OnDeviceChanged, showTips()");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showTips();
                }
            });
        }
    };

    /**
     * The badge is hidden at 0 and capped at "9+" from 10, e.g. 3 shows "3" and 12 shows "9+".
     * Each call also sets the first fragment's read state to true.
     */
    private void setNum() {
        // 设置消息的总条数
        int num = ChatMsg.getNum(this);
        if (num == 0) {
            tvNum.setVisibility(View.GONE);
        } else {
            tvNum.setVisibility(View.VISIBLE);
            tvNum.setText((num >= 10 ? "9+" : ("" + num)));
        }
        if (mFirstFrag != null) {
            mFirstFrag.setRead(true);
        }

    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within 2000 ms, e.g. presses at 10000 and 11500 differ by
        // 1500, so the app exits. Exiting clears HabitData, opens the launcher and finishes.
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 2000) { // 如果两次按键时间间隔大于2秒，则不退出
            toast(R.string.two_back_exit);
            firstTime = secondTime;// 更新firstTime
        } else { // 两次按键小于2秒时，退出应用

            // 清除上次惯例内容记录
            HabitData.getInstance().clearData();

            // 退出时自动启动到桌面
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        // local broadcastreceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        DataManager.instance().removeOnDeviceChangedListener(mDeviceListener);

        // The playback controller made in onCreate is released with this activity.
        this.mBindCtrl.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected boolean isResetHeight() {
        return true;
    }
}
