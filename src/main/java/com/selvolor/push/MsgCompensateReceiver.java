/*
 * Starts MsgCompensateServeice when the compensation alarm broadcast arrives; any other action is
 * only logged.
 */
package com.selvolor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvolor.MyApplication;

public class MsgCompensateReceiver extends BroadcastReceiver {
    private static final String TAG = "MsgCompensateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "action = " + action);
        // The action must match this exact string, and the service is started through the
        // application instance rather than the receiver's context.
        if ("com.onego.push.MSG_COMPENSTATE_ALARM_ACTION".equals(action)) {
            // 启动服务
            MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), MsgCompensateServeice.class));
        }
    }
}
