/*
 * Stand-in for the QR scanner screen com.google.zxing.activity.CaptureActivity (not part of the
 * served zxing core): no camera here, so the scanned text is typed into a text field. The rest is
 * done for real: the device named by the code's "mac=" (and "sn=") query parameter is bound
 * through BIND_DEV_URL, and the answer is handled as BindDeviceActivity does (a new device opens
 * SetBabyInfoActivity, one already bound opens HomeActivity). When the device has an admin, the
 * request goes to the admin and this screen stays open for the answer, which MsgManageService
 * forwards as bind_agress_action (opens SetBabyInfoActivity with deviceUid, devPicture, qrCode)
 * or bind_refuse_action.
 */
package com.google.zxing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.BaseActivity;
import com.selvolor.activity.HomeActivity;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.settings.SetBabyInfoActivity;
import com.selvolor.tools.CommonUtil;

/**
 * Builds its title, code field, bind button and status line in code. A tap turns the typed text
 * into mac and sn with CommonUtil and posts them with the user's access token, and the answer is
 * handled on the UI thread. The button stays disabled while a request is out and is enabled again
 * on any result that keeps the screen open. Every outcome that leaves the screen ends in finish().
 * bindReceiver is registered in onCreate and unregistered in onDestroy, so an admin's answer is
 * seen only while this screen exists.
 */
public class CaptureActivity extends BaseActivity {

    private EditText etCode;
    private Button btnBind;
    private TextView tvState;

    private final BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long deviceUid = intent.getLongExtra("deviceUid", -1);
            if (Constants.BIND_AGRESS_ACTION.equals(intent.getAction())) {
                toast(R.string.msg_agree_add);
                openSetBabyInfo(deviceUid, 0, intent.getStringExtra("devPicture"), intent.getStringExtra("qrCode"));
            } else {
                toast(R.string.msg_bind);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setId(R.id.tv_title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        root.addView(title);
        etCode = new EditText(this);
        etCode.setHint("请输入扫描到的二维码内容");
        root.addView(etCode);
        btnBind = new Button(this);
        btnBind.setText(R.string.bind_device);
        root.addView(btnBind);
        tvState = new TextView(this);
        root.addView(tvState);
        setContentView(root);
        setTitle(R.string.la_scan);

        btnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(etCode.getText().toString().trim());
            }
        });
        IntentFilter filter = new IntentFilter(Constants.BIND_AGRESS_ACTION);
        filter.addAction(Constants.BIND_REFUSE_ACTION);
        // Registered on the activity's context rather than with LocalBroadcastManager, so the
        // admin's answer must arrive as an ordinary broadcast.
        registerReceiver(bindReceiver, filter);
    }

    private void bind(String code) {
        String mac = null;
        String sn = null;
        try {
            mac = CommonUtil.getMACString(code);
            sn = CommonUtil.getSNString(code);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "not a device code: " + code);
        }
        if (TextUtils.isEmpty(mac)) {
            toast("无效的二维码");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("mac", mac);
        if (!TextUtils.isEmpty(sn)) {
            body.put("sn", sn);
        }
        btnBind.setEnabled(false);
        tvState.setText("");
        showLoadDialog();
        OkHttpManager.instance().postAsync(Constants.BIND_DEV_URL, body,
                DataManager.instance().getUserInfo().getAccessToken(), new Callback() {
                    @Override
                    public void onResponse(final Result result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadDialog();
                                onBindResult(result);
                            }
                        });
                    }
                }, false);
    }

    private void onBindResult(Result result) {
        if (result == null || result.getResultCode() != 0 || result.getData() == null) {
            // A failure, or a request sent to the admin: this screen stays, and the admin's answer
            // arrives here as a broadcast.
            btnBind.setEnabled(true);
            if (result == null) {   // OkHttpManager has already shown the network toast
                return;
            }
            tvState.setText(result.getMessage());
            toast(result.getMessage());
            return;
        }
        JSONObject data = result.getData();
        long deviceUid = data.getLongValue("deviceUid");
        int owner = data.containsKey("owner") ? data.getIntValue("owner") : 0;
        if (data.getIntValue("bindExist") == 1) {
            // Already bound: straight to Home (as in BindDeviceActivity).
            toast(TextUtils.isEmpty(result.getMessage()) ? getString(R.string.msg_has_bind) : result.getMessage());
            sendBroadcast(new Intent(Constants.CLEAR_ACTIVITY_ACTION).putExtra(Constants.CLEAR_ACTIVITY_TYPE, 1));
            startActivity(new Intent(this, HomeActivity.class).putExtra("deviceUid", deviceUid));
            finish();
            return;
        }
        Device device = DataManager.instance().addDeviceByUid(deviceUid);
        device.setOwner(owner);
        device.setDeviceName(data.getString("deviceName"));
        device.setQrCode(data.getString("qrCode"));
        device.setBirthday(data.getString("birthday"));
        device.setGender(data.getIntValue("gender"));
        device.setDevPicture(data.getString("devPicture"));
        DataManager.instance().setCurrentDevice(device);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_DEVICE_UPDATE));
        toast(owner == 1 ? R.string.bind_success_set_babyinfo : R.string.bind_success_set_relation);
        openSetBabyInfo(deviceUid, owner, data.getString("devPicture"), data.getString("qrCode"));
    }

    private void openSetBabyInfo(long deviceUid, int owner, String devPicture, String qrCode) {
        Intent intent = new Intent(this, SetBabyInfoActivity.class);
        intent.putExtra("owner", owner);
        intent.putExtra("deviceUid", deviceUid);
        intent.putExtra("devPicture", devPicture);
        intent.putExtra("qrCode", qrCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bindReceiver);
        super.onDestroy();
    }
}
