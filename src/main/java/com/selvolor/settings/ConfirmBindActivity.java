/*
 * Asks the user to accept or refuse another user's request to join a device. The intent supplies
 * deviceUid, customUid, customName and deviceName. Tapping a button posts the two uids to the
 * confirm or refuse URL, and the activity finishes at once without waiting for the reply. Back is
 * swallowed, so the two buttons are the way to leave, and onResume clears all notifications each
 * time the screen comes up.
 */
package com.selvolor.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selvolor.R;
import com.selvolor.activity.BaseActivity;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Result;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;

public class ConfirmBindActivity extends BaseActivity implements View.OnClickListener {

    TextView mTxtTitle, mTxtSummery, mTxtAgree, mTxtRefuse, mTxtTime;
    /**
     * If the extras are missing, both uids default to 0, and that value is posted unchanged.
     */
    long customUid;
    long deviceUid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_bind);
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtSummery = (TextView) findViewById(R.id.summery);
        mTxtRefuse = (TextView) findViewById(R.id.refuse);
        mTxtRefuse.setOnClickListener(this);
        mTxtAgree = (TextView) findViewById(R.id.agree);
        mTxtAgree.setOnClickListener(this);
        mTxtTitle.setText(R.string.new_member_request_join);
        deviceUid = getIntent().getLongExtra("deviceUid", 0);
        Log.d(TAG, " device = " + deviceUid);
        final String customName = getIntent().getStringExtra("customName");
        customUid = getIntent().getLongExtra("customUid", 0);
        final String deviceName = getIntent().getStringExtra("deviceName");
        // request_join takes the requester's name and then the device name as its two format
        // arguments; a missing extra is passed as null.
        mTxtSummery.setText(getString(R.string.request_join, customName, deviceName));
    }

    @Override
    protected void onResume() {
        super.onResume();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.agree:
                handleBind(true);
                // finish() runs right after handleBind queues the request, so the callback may
                // fire after the activity has closed; it only logs, so it never touches the
                // screen.
                finish();
                break;
            case R.id.refuse:
                handleBind(false);
                finish();
                break;
            default:
                break;
        }
    }

    private void handleBind(final boolean agree) {
        // This checks the user's device list in DataManager, not deviceUid. With an empty list
        // nothing is sent, and the activity still finishes.
        if (DataManager.instance().getDevices().size() <= 0) {
            Log.e(TAG, "没有绑定的设备信息");
            toast(R.string.member_device_emp);
            return;
        }
        final JSONObject params = new JSONObject();
        params.put("customUid", customUid);
        params.put("deviceUid", deviceUid);
        String url = Constants.CONFIRM_BIND_DEV_URL;
        // Agree and refuse differ only in the URL; the body is the same customUid and deviceUid
        // pair in both cases.
        if (!agree) {
            url = Constants.REFUSE_BIND_DEV_URL;
        }
        OkHttpManager.instance().postAsync(url, params, new Callback() {
            @Override
            public void onResponse(final Result result) {
                if (result != null) {
                    Log.d(TAG, "agree = " + agree + " ResultCode= " + result.getResultCode());
                } else {
                    Log.d(TAG, "result == null");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key, so the screen cannot be left without a
                // choice; the menu key and all other keys fall through to the default handling.
                return true;
            case KeyEvent.KEYCODE_MENU:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
