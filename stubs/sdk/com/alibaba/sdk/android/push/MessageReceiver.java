/*
 * Stand-in for the Alibaba cloud push SDK (not served): no push channel here, so a message
 * "arrives" when a broadcast reaches this receiver (send it to the app's subclass, e.g.
 * push.MyMessageReceiver, by explicit intent). Extras, all strings:
 *   push_type  "message" (default): onMessage(context, CPushMessage(title, content))
 *              "notification": onNotification(context, title, content, map of ext)
 *              "opened": onNotificationOpened(context, title, content, ext as given)
 *              "removed": onNotificationRemoved(context, msg_id)
 *   title, content, msg_id; ext = a JSON object text, e.g. {"data":{"deviceUid":1,"pl":[{"102":1}]}}
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = PushExtras.get(intent, PushExtras.TYPE);
        String title = PushExtras.get(intent, PushExtras.TITLE);
        String content = PushExtras.get(intent, PushExtras.CONTENT);
        if ("notification".equals(type)) {
            onNotification(context, title, content, PushExtras.extMap(intent));
        } else if ("opened".equals(type)) {
            onNotificationOpened(context, title, content, PushExtras.get(intent, PushExtras.EXT));
        } else if ("removed".equals(type)) {
            onNotificationRemoved(context, PushExtras.get(intent, PushExtras.MSG_ID));
        } else {
            onMessage(context, new CPushMessage(title, content));
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);
}
