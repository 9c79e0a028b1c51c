/*
 * Receives push callbacks and acts on two of them: a pass-through message is handed to
 * MsgManageService, and an opened notification is parsed to pick a device and possibly open the
 * chat screen. The other callbacks only log. onNotificationOpened reads a JSON string shaped as
 * data.deviceUid plus data.pl, an array of objects. It changes shared state through DataManager's
 * current device and MyApplication's chat-notification flag.
 */
package com.selvolor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.selvolor.MyApplication;
import com.selvolor.chat.ChatActivity;
import com.selvolor.entity.Device;
import com.selvolor.net.DataManager;

import java.util.Map;

public class MyMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "receiver";

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.i(REC_TAG, "@Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
            }
        } else {
            Log.i(REC_TAG, "@收到通知 && 自定义消息为空");
        }
        Log.i(REC_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap,
            int openType, String openActivity, String openUrl) {
        Log.i(REC_TAG, "onNotificationReceivedInApp ：  : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        Log.i(REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        // Only the message body is passed on, as the "push_msg" string extra; the title is logged
        // but not forwarded.
        context.startService(new Intent(context, MsgManageService.class).putExtra("push_msg", cPushMessage.getContent()));
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.i(REC_TAG, "onNotificationOpened ：  : " + title + " : " + summary + " : " + extraMap);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of the app is cleared, not just the tapped one, and this happens
        // before parsing, so it occurs even when the extras are missing.
        notificationManager.cancelAll();

        final JSONObject extras = JSON.parseObject(extraMap);
        if (extras == null || !extras.containsKey("data")) { // no extra parameters
            return;
        }
        final JSONObject data = extras.getJSONObject("data");
        if (!data.containsKey("deviceUid")) {
            return;
        }
        // A uid that DataManager does not know leaves the current device unchanged, but the same
        // uid is still put on the ChatActivity intent below.
        long deviceUid = data.getLongValue("deviceUid");
        Device pushDev = DataManager.instance().getDeviceByUid(deviceUid);
        if (pushDev != null) {
            DataManager.instance().setCurrentDevice(pushDev);
        }

        // The current device has already been switched at this point, so a payload without "pl"
        // still changes the device.
        if (!data.containsKey("pl")) {
            return;
        }

        final JSONArray payloadArray = data.getJSONArray("pl");
        final int size = payloadArray.size();
        for (int i = 0; i < size; i++) {
            final JSONObject entry = payloadArray.getJSONObject(i);
            // Each array entry that holds a "102" key triggers the chat branch once; entries
            // without that key are skipped.
            if (entry.containsKey("102")) {
                // When getAppCount is above 0, the chat screen is started directly, with
                // FLAG_ACTIVITY_NEW_TASK because a receiver context is starting the activity.
                // Otherwise only MyApplication's chat-notification flag is set.
                if (MyApplication.getInstance().getAppCount() > 0) {
                    final Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("deviceUid", deviceUid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    MyApplication.getInstance().setFromChatNotification(true);
                }
            }
        }
    }


    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i(REC_TAG, "onNotificationRemoved ： " + messageId);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.i(REC_TAG, "onNotificationClickedWithNoAction ：  : " + title + " : " + summary + " : " + extraMap);
    }
}
