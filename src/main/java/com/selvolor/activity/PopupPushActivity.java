/*
 * Handles a tapped push notification through the push SDK's popup activity. It clears this app's
 * notifications and reads the "data" JSON from the extras. If that JSON holds a "deviceUid", the
 * matching cached device becomes current, and any "pl" entry with key "102" sets the application's
 * from-chat-notification flag. It then starts SplashActivity in a new task and finishes.
 */
package com.selvolor.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.selvolor.MyApplication;
import com.selvolor.entity.Device;
import com.selvolor.net.DataManager;
import com.selvolor.register.SplashActivity;

import java.util.Map;

public class PopupPushActivity extends AndroidPopupActivity {

    static final String TAG = "PopupPushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
        Log.d(TAG, "OnMiPushSysNoticeOpened, title: " + title + ", content: " + content + ", extMap: " + extMap);

        // 清掉对应的notify
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the one that was tapped.
        notificationManager.cancelAll();

        if (extMap.containsKey("data")) {
            JSONObject data = JSON.parseObject(extMap.get("data"));
            if (data.containsKey("deviceUid")) {
                long deviceUid = data.getLongValue("deviceUid");
                // A uid not found in the device cache leaves the current device as it was.
                Device device = DataManager.instance().getDeviceByUid(deviceUid);
                if (device != null) {
                    DataManager.instance().setCurrentDevice(device);
                }
                // "pl" is read only when "deviceUid" is present.
                if (data.containsKey("pl")) {
                    JSONArray pl = data.getJSONArray("pl");
                    int size = pl.size();
                    // The flag is only ever set to true; the loop does not stop early, so later
                    // entries cannot clear it.
                    for (int i = 0; i < size; i++) {
                        JSONObject json = pl.getJSONObject(i);
                        if (json.containsKey("102")) {
                            MyApplication.getInstance().setFromChatNotification(true);
                        }
                    }
                }
            }
        }

        Intent intent = new Intent(this, SplashActivity.class);//设置跳转的Activity
        // Needed for starting from this popup context; the app restarts at SplashActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//设置标记
        startActivity(intent);

        // Finishes so this activity does not stay on the back stack.
        finish();
    }
}
