/*
 * Handles a broadcast that carries action_num and deviceUid extras, the same extras
 * MsgManageService.showNotification puts on its notifications. It first clears every notification
 * this app has posted. Then, for action 102 only, it makes the matching device current and opens
 * ChatActivity for it.
 */
package com.selvolor.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvolor.chat.ChatActivity;
import com.selvolor.entity.Device;
import com.selvolor.net.DataManager;

public class MsgCNCReceiver extends BroadcastReceiver {
    private static final String TAG = "MsgCNCReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        long deviceUid;
        int action = -1;

        Log.i(TAG, "MsgCNCReceiver, onReceive");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A missing extra gives -1, which matches no case, so only the notifications are cleared.
        action = intent.getIntExtra("action_num", -1);
        switch (action) {
            case 102:
                deviceUid = intent.getLongExtra("deviceUid", -1);
                // the chat shown is the current device's: make the message's device current
                Device device = DataManager.instance().getDeviceByUid(deviceUid);
                // If no device matches the uid, the current device stays as it was, but the chat
                // screen is still opened with that uid.
                if (device != null)
                    DataManager.instance().setCurrentDevice(device);
                intent = new Intent(context, ChatActivity.class);
                intent.putExtra("deviceUid", deviceUid);
                // This flag is needed because the activity is started from a receiver's context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }

    }
}
