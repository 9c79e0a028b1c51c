// Stand-in for the Alibaba cloud push SDK (not served): the service form of MessageReceiver; an
// intent started at the app's subclass is read with the same extras (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class AliyunMessageIntentService extends IntentService {

    public AliyunMessageIntentService() {
        super("AliyunMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String type = PushExtras.get(intent, PushExtras.TYPE);
        String title = PushExtras.get(intent, PushExtras.TITLE);
        String content = PushExtras.get(intent, PushExtras.CONTENT);
        if ("notification".equals(type)) {
            onNotification(this, title, content, PushExtras.extMap(intent));
        } else if ("opened".equals(type)) {
            onNotificationOpened(this, title, content, PushExtras.get(intent, PushExtras.EXT));
        } else if ("removed".equals(type)) {
            onNotificationRemoved(this, PushExtras.get(intent, PushExtras.MSG_ID));
        } else {
            onMessage(this, new CPushMessage(title, content));
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);
}
