/*
 * Turns one push message into app actions. onHandleIntent either unwraps an envelope whose code
 * must be 200, or takes an already-unwrapped message forwarded by MsgCompensateServeice. handMsg
 * finds this account's push index, drops duplicates through the push-message content provider and
 * records the latest index in SPUtils. It also starts a compensation fetch when indices were
 * skipped. It then walks the pl payload array, dispatching each entry by its numeric key to chat
 * storage, local broadcasts, activity launches, helper services or notifications. Each
 * LocalBroadcastManager dispatch applies only when the message's deviceUid is the current
 * device's.
 */
package com.selvolor.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.activity.CaptureActivity;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.HomeActivity;
import com.selvolor.chat.ChatMsg;
import com.selvolor.entity.Device;
import com.selvolor.entity.PushMsg;
import com.selvolor.net.DataManager;
import com.selvolor.provider.IPushMsgInterface;
import com.selvolor.register.LoginActivity;
import com.selvolor.settings.ConfirmBindService;
import com.selvolor.settings.MemberChangeService;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.SPUtils;
import com.selvolor.tools.ToastUtils;

import java.util.Iterator;
import java.util.Set;


public class MsgManageService extends IntentService implements IPushMsgInterface{
    private static final String TAG = "msg_manage_service";

    public MsgManageService() {
        super("MsgManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String msg = intent.getStringExtra("push_msg");
        // 如果是阿里云推送，解析数据
        boolean isFromAli = intent.getBooleanExtra("from_ali", true);
        if (isFromAli) {
            JSONObject msgJson = (JSONObject) JSON.parse(msg);
            Log.e(TAG, "jsonObject=" + msgJson.toJSONString());
            int code;
            Object codeValue = msgJson.get("code");
            // code may arrive as text or as a number: "200" is parsed with parseInt and 200 is
            // read with getIntValue. Any other code drops the whole message.
            if (codeValue instanceof String) {
                code = Integer.parseInt((String) codeValue);
            } else {
                code = msgJson.getIntValue("code");
            }
            if (code == 200) {
                handMsg(msgJson.getJSONObject("data"), true);
            }
        } else { // 已经解析好的数据
            // These come from MsgCompensateServeice, which sends one messageList entry per intent.
            JSONObject jsonObject = (JSONObject) JSON.parse(msg);
            handMsg(jsonObject, false);
        }
    }

    private void handMsg(JSONObject data, boolean isFromAli) {
        Log.i(TAG, "data = " + data + ", fromAli = " + isFromAli);

        PushMsg pushMsg = new PushMsg();
        // The index array holds one pushIndex per account. Only the entry whose accountUid equals
        // the logged-in uid is used.
        JSONArray indexArray = data.getJSONArray("index");
        if (indexArray != null) {
            // A message with an index array needs a logged-in uid. Without one it is dropped
            // before any stored state changes.
            Long uid = DataManager.instance().getUserInfo().getUid();
            if (uid == null) {
                Log.e(TAG, "local uid is null!");
                return;
            }

            // -1 is the unmatched marker, because the check below treats only an accountUid above
            // 0 as a match.
            pushMsg.setAccountUid(-1L);
            for (int i = 0; i < indexArray.size(); i++) {
                JSONObject indexEntry = indexArray.getJSONObject(i);
                long indexUid = indexEntry.getLong("accountUid");
                // The first matching entry wins; any later entry for the same account is ignored.
                if (indexUid == uid) {
                    pushMsg.setAccountUid(uid);
                    pushMsg.setPushIndex(indexEntry.getIntValue("pushIndex"));
                    break;
                }
            }

            // deviceUid and msg_id are read only for a matched account; they feed deduplication
            // and the notification.
            if (pushMsg.getAccountUid() > 0) {
                pushMsg.setDeviceUid(data.getLongValue("deviceUid"));
                pushMsg.setMsgId(data.getLongValue("msg_id"));
            } else {
                // A message with no entry for this account resets the stored push state to the
                // current uid; it is for other accounts, so it is not dispatched.
                SPUtils.getInstance().clearPushMsg(this);
                SPUtils.getInstance().setPushMsgUid(this, uid);
                Log.e(TAG, "UserInfo.uid != push msg uid!, UserInfo().getUid = " + uid);
                return;
            }

            // 如果是阿里云推送进来, 补充遗漏的消息
            if (isFromAli) {
                // This path runs the duplicate insert before storing the new index, so a repeated
                // message leaves the stored index untouched. The forwarded path stores the index
                // first and then inserts, so there the stored index advances even for a duplicate.
                int spIndex = SPUtils.getInstance().getPushMsgIndex(this);
                Log.i(TAG, "spIndex = " + spIndex);
                // A gap larger than one means indices were skipped. With 5 stored and 8 arriving,
                // 8 - 5 = 3, so the pending alarm is cancelled and the stored duration is set to
                // -1, which the compensation service turns into 120. A fetch then starts from the
                // stored index 5 and the stored id, read before the new index is saved.
                if (pushMsg.getPushIndex() - spIndex > 1) {
                    // 取消正在倒计时的消息补偿
                    MyApplication.getInstance().cancelMsgCompenstateAlarm();
                    // 清除duration数据
                    SPUtils.getInstance().setPushMsgDuration(this, -1);
                    // 启动消息补偿
                    startService(new Intent(this, MsgCompensateServeice.class)
                            .putExtra("push_msg_index", spIndex)
                            .putExtra("push_msg_msg_id", SPUtils.getInstance().getPushMsgId(this)));
                }
                // 把 msg 放到数据库, 如果已经在数据库，则跳过
                if (!insertPushData(pushMsg, true))
                    return;
                // 存储最新的 index
                SPUtils.getInstance().setPushMsgData(this, pushMsg.getPushIndex(), pushMsg.getMsgId(), pushMsg.getAccountUid());
            } else {
                // 存储最新的 index
                SPUtils.getInstance().setPushMsgData(this, pushMsg.getPushIndex(), pushMsg.getMsgId(), pushMsg.getAccountUid());
                // 把 msg 放到数据库, 如果已经在数据库，则跳过
                if (!insertPushData(pushMsg, false))
                    return;
            }
        } else if (!isFromAli)
            return;

        // This point is reached with an index array only after a successful insert; without an
        // index array, only from_ali messages get here. Each pl entry is an object whose first key
        // is the action number as text and whose value is that action's payload. For example,
        // {"2031":{...}} gives action 2031 and messageJson.getJSONObject("2031"). Any further keys
        // in the same entry are not read.
        if (data.containsKey("pl")) {
            JSONArray payloadArray = (JSONArray) data.get("pl");
            int size = payloadArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject messageJson = (JSONObject) payloadArray.get(i);
                Set<String> set = messageJson.keySet();
                Iterator<String> iterator = set.iterator();
                if (iterator.hasNext()) {
                    String actionString = iterator.next();
                    // Integer.parseInt accepts a leading minus sign; such negative actions are
                    // logged and skipped below.
                    int action = Integer.parseInt(actionString);
                    if (action < 0) {
                        Log.e(TAG, "message error jsonItem:" + messageJson
                                + ", actionString:" + actionString
                                + ", action:" + action);
                        continue;
                    }
                    switch (action) {
                        case 102:
                            processSubAction102(messageJson, data, actionString);

                            // Notifications are posted only for messages forwarded by
                            // MsgCompensateServeice (from_ali false), using the push index as the
                            // notification id.
                            if (!isFromAli)
                                showNotification(pushMsg.getPushIndex(), action, pushMsg.getDeviceUid(), actionString);
                            break;
                        case 205:
                            // Like every local broadcast in this switch, it is sent only when the
                            // message's deviceUid names the current device.
                            if (isCurDeviceMsg(data)) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.add.member"));
                            }
                            break;
                        case 220://解绑手表
                            // The current device's uid is taken before removeDevice runs, so the
                            // comparison below uses the device that was current when the message
                            // arrived.
                            long currentDeviceUid = DataManager.instance().getCurrentDevice().getDeviceUid();
                            long unbindDeviceUid = data.getLongValue("deviceUid");
                            DataManager.instance().removeDevice(unbindDeviceUid);
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                            // Screens change only while getAppCount() is positive and the removed
                            // device was current. With devices left, the app restarts at
                            // HomeActivity on a cleared task. With none left, it clears
                            // activities, opens LoginActivity, logs out and unbinds the push
                            // account.
                            if (MyApplication.getInstance().getAppCount() > 0) {
                                if (unbindDeviceUid == currentDeviceUid) {
                                    if (DataManager.instance().getDevices().size() > 0) {
                                        Intent unbind = new Intent(this, HomeActivity.class);
                                        unbind.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(unbind);
                                    } else {
                                        sendBroadcast(new Intent("clear_activity_action"));
                                        Intent intent = new Intent(this, LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        DataManager.instance().logout();
                                        MyApplication.getInstance().unBindPushAccount();
                                    }
                                }
                            }
                            // The toast is shown whatever the app count. A disbanded value of 1
                            // selects the unbind text and any other value the delete text, both
                            // formatted with deviceName.
                            JSONObject unbindData = messageJson.getJSONObject(actionString);
                            String deviceName = unbindData.getString("deviceName");
                            if (unbindData.getIntValue("disbanded") == 1) {
                                ToastUtils.showLongToast(getResources().getString(R.string.unbind_by_admin, deviceName));
                            } else {
                                ToastUtils.showLongToast(getResources().getString(R.string.delete_by_admin, deviceName));
                            }
                            break;
                        case 1000:
                            Log.i(TAG, "WatchApplication.getInstance().getAppCount:" + MyApplication.getInstance().getAppCount());
                            if (MyApplication.getInstance().getAppCount() > 0) {    //在应用中token失效才启用此操作
                                // LoginActivity, with the token_invalid action and a notice
                                // string, is opened only while the user is still marked as logged
                                // in.
                                if (DataManager.instance().getUserInfo().isLogin()) {
                                    Intent loginExpire = new Intent(MyApplication.getInstance(), LoginActivity.class);
                                    loginExpire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    loginExpire.setAction("token_invalid");
                                    loginExpire.putExtra("login_notice_message", getString(R.string.login_in_other_device));
                                    MyApplication.getInstance().startActivity(loginExpire);
                                }
                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                            } else {
                                // With getAppCount() not positive, logout(true) runs here without
                                // opening any screen. The push account is unbound on both paths.
                                DataManager.instance().logout(true);
                            }
                            MyApplication.getInstance().unBindPushAccount();
                            break;
                        case 1003:
                            if (isCurDeviceMsg(data)) {
                                // The payload object of this action is forwarded as a string
                                // extra.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(
                                        new Intent("update_watch_state_action").
                                                putExtra("update_watch_state_key", messageJson.getJSONObject(actionString).toString()));
                            }
                            break;
                        case 2000: //添加  或绑定 系统通知

                            // deviceUid comes from the outer data and the rest from this action's
                            // payload; msg_id is passed on as the timestamp.
                            processSubAction2000(data.getLong("deviceUid"), messageJson.getJSONObject(actionString), data.getLongValue("msg_id"));
                            break;
                        case 2001:
                            if (!isFromAli)
                                showNotification(pushMsg.getPushIndex(), action, pushMsg.getDeviceUid(), actionString);

                            processSubAction2001(messageJson, data, actionString);
                            break;
                        case 2010:
                            if (!isFromAli)
                                showNotification(pushMsg.getPushIndex(), action, pushMsg.getDeviceUid(), actionString);

                            processSubAction2010(messageJson, data, actionString);
                            break;
                        case 2020:
                            if (!isFromAli)
                                showNotification(pushMsg.getPushIndex(), action, pushMsg.getDeviceUid(), actionString);

                            if (isCurDeviceMsg(data)) { //判断是不是当前手表发送的消息
                                // MemberChangeService starts only for the current device, while
                                // the notification above is posted regardless.
                                startService(new Intent(this, MemberChangeService.class));
                            }
                            break;
                        case 2031:
                            if (isCurDeviceMsg(data)) {
                                // The payload object is passed on as a JSON string under the
                                // status extra.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("play_status_change").putExtra("status", messageJson.getJSONObject(actionString).toJSONString()));
                            }
                            break;
                        case 2032:
                            Log.i(TAG, "push msg 2032, date = " + data.toJSONString());
                            if (isCurDeviceMsg(data)) {
                                // The same pattern as the 2031 branch, with the payload under the
                                // deviceState extra.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("device_state").putExtra("deviceState", messageJson.getJSONObject(actionString).toJSONString()));
                            }
                            break;
                        case 2040:
                            if (isCurDeviceMsg(data)) {
                                // This broadcast carries no payload, only the action.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("habit_update"));
                            }
                            break;
                        case 2050:
                            if (isCurDeviceMsg(data)) {
                                JSONObject object = messageJson.getJSONObject(actionString);
                                Intent intent = new Intent("habit_delete");
                                // A missing habitUid becomes 0 through getLongValue.
                                intent.putExtra("habitUid", object.getLongValue("habitUid"));
                                intent.putExtra("relation", object.getString("relation"));
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            break;
                        default:
                            Log.e(TAG, "message not define" + messageJson);
                    }
                } else {
                    // An entry object with no keys is logged and skipped.
                    Log.e(TAG, "message error jsonItem:" + messageJson);
                }
            }
        } else {
            // Without pl, nothing is dispatched; deduplication and the stored index above have
            // already been applied.
            Log.e(TAG, "no payload found");
        }
    }

    /**
     * 把 msg 放到数据库, 如果已经在数据库，则跳过
     *
     * @param pushMsg
     * @param isFromAliyun 是阿里云推送过来的 msg
     * @return
     */
    private boolean insertPushData(PushMsg pushMsg, boolean isFromAliyun) {
        if (pushMsg.getAccountUid() < 1) // no index for this account, so nothing to deduplicate against
            return true;
        // A true result lets handMsg continue to the payload, and false ends handling of this
        // message. The row is keyed by index, message id and account uid.
        ContentValues values = new ContentValues();
        values.put("msg_index", pushMsg.getPushIndex());
        values.put("msg_id", pushMsg.getMsgId());
        values.put("user_id", pushMsg.getAccountUid());

        Uri insertUri = getContentResolver().insert(PUSH_MSG_CONTENT_URI, values);
        if (insertUri == null) {// 代表 msg 已经存在数据库, 丢弃掉这条 msg
            Log.e(TAG, "insertPushData, msg has been handled!!!, from Ali = " + isFromAliyun);
            return false;
        } else {
            Log.i(TAG, "insertPushData, values = " + values.toString() + ", insert Success! fromAli = " + isFromAliyun);
            return true;
        }
    }

    /**
     * Returns false when data has no deviceUid; otherwise it compares that value with the current
     * device's uid.
     */
    private boolean isCurDeviceMsg(JSONObject jsonObject) {
        return jsonObject.containsKey("deviceUid") && DataManager.instance().getCurrentDevice().getDeviceUid() == jsonObject.getLong("deviceUid").longValue();
    }

    //2000
    private void processSubAction2000(long deviceUid, JSONObject jsonObject, long msgTimeStamp) {
        Log.d(TAG, " processSubAction2000  jsonItem = " + jsonObject);
        String customName = (String) jsonObject.get("customName");
        long customUid = jsonObject.getLongValue("customUid");
        String deviceName = (String) jsonObject.get("deviceName");
        // An absent customUid becomes 0, and the name fields may be null.
        startService(new Intent(this, ConfirmBindService.class).putExtra("customName", customName).putExtra("customUid", customUid).putExtra("deviceName", deviceName).putExtra("deviceUid", deviceUid).putExtra("timeStamp", msgTimeStamp));
    }

    //102
    private void processSubAction102(JSONObject messageJson, JSONObject data, String actionString) {
        // Builds a group ChatMsg from this action's payload. suid becomes tUid, msg_id the id, and
        // the optional suidT the device field. devUid and jid are both the outer data's deviceUid,
        // and sUid is the logged-in uid. Missing or unparsable numeric fields become 0 through
        // toLong and toInt.
        JSONObject jsonObject = messageJson.getJSONObject(actionString);

        ChatMsg msg = new ChatMsg();
        msg.lastModify = System.currentTimeMillis();
        msg.tUid = String.valueOf(jsonObject.getLong("suid"));
        msg.id = toLong(data.getLong("msg_id"));
        msg.type = toInt(jsonObject.getInteger("type"));
        msg.body = jsonObject.getString("value");
        msg.duration = toLong(jsonObject.getLong("duration"));
        if (jsonObject.containsKey("suidT")) {
            msg.device = toInt(jsonObject.getInteger("suidT"));
        }
        msg.sUid = String.valueOf(DataManager.instance().getUserInfo().getUid()); // My uid
        msg.devUid = String.valueOf(data.getLong("deviceUid")); // device uid
        msg.jid = msg.devUid;  // device jid
        msg.isGroup = true;//是device 即群聊
        ChatMsg.turnPushMsg(this, msg);
    }

    //107
    private void processSubAction107(JSONObject messageJson, JSONObject data, String actionString, int type) {
        // Unlike the 102 builder, the sender and device uid come from the outer data, device is
        // fixed at 2, and jid is looked up as the matching device's group id.
        JSONObject jsonObject = messageJson.getJSONObject(actionString);
        ChatMsg msg = new ChatMsg();
        msg.lastModify = System.currentTimeMillis();
        msg.tUid = data.getString("suid");
        msg.id = toLong(data.getLong("msg_id"));
        msg.type = type;
        msg.duration = toLong(jsonObject.getLong("duration"));
        msg.body = jsonObject.getString("value");
        msg.device = 2;
        msg.sUid = "" + DataManager.instance().getUserInfo().getUid();
        msg.isGroup = true;
        msg.devUid = data.getString("deviceUid");
        // An absent or empty deviceUid falls back to the current device's uid.
        if (TextUtils.isEmpty(msg.devUid)) {
            msg.devUid = "" + DataManager.instance().getCurrentDevice().getDeviceUid();
        }
        if (!TextUtils.isEmpty(msg.devUid)) {
            // Devices are matched by comparing uid strings, and the first match supplies jid.
            for (Device dvc : DataManager.instance().getDevices()) {
                if (msg.devUid.equals("" + dvc.getDeviceUid())) {
                    msg.jid = dvc.getDeviceGid();
                    break;
                }
            }
        }

        // If no device matched, jid is still empty and the fixed placeholder is used.
        if (TextUtils.isEmpty(msg.jid)) {
            //默认一个 jid
            msg.jid = "mJid";
        }
        ChatMsg.turnPushMsg(this, msg);
    }

    //为空或解析失败时返回 0
    private long toLong(Object value) {
        try {
            // For example, "42" gives 42, while "12.5" or "abc" makes parseLong throw and yields
            // 0.
            return value != null ? Long.parseLong(value.toString()) : 0;
        } catch (Exception e) {
            return 0;
        }

    }

    //为空或解析失败时返回 0
    private int toInt(Object value) {
        try {
            // The same rule for int: "7" gives 7, while a value beyond the int range such as
            // "3000000000" fails and yields 0.
            return value != null ? Integer.parseInt(value.toString()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    //2010
    private void processSubAction2010(JSONObject messageJson, JSONObject data, String actionString) {
        Log.i(TAG, "processSubAction2010");
        // The agree broadcast goes out only while CaptureActivity is running; otherwise the only
        // effect is a log line.
        if (CommonUtil.isActivityRunning(this, CaptureActivity.class.getName())) {
            Log.i(TAG, "processSubAction2010 isActivityRunning");
            JSONObject jsonObject = messageJson.getJSONObject(actionString);
            long deviceUid = data.getLongValue("deviceUid");
            // devPicture and qrCode are sent as empty strings when the payload lacks them.
            String devPicture = jsonObject.containsKey("devPicture") ? jsonObject.getString("devPicture") : "";
            String qrCode = jsonObject.containsKey("qrCode") ? jsonObject.getString("qrCode") : "";

            Intent intentLocal = new Intent("bind_agress_action");
            intentLocal.putExtra("deviceUid", deviceUid);
            intentLocal.putExtra("devPicture", devPicture);
            intentLocal.putExtra("qrCode", qrCode);
            // This is a global broadcast through the context, not a LocalBroadcastManager one.
            sendBroadcast(intentLocal);
        } else {
            Log.i(TAG, "processSubAction2010 startService");
        }
    }

    private void processSubAction2001(JSONObject messageJson, JSONObject data, String actionString) {
        // As with the agree branch, the refuse broadcast is sent only while CaptureActivity is
        // running.
        if (CommonUtil.isActivityRunning(this, CaptureActivity.class.getName())) {
            Log.i(TAG, "processSubAction2001 isActivityRunning");
            long deviceUid = data.getLongValue("deviceUid");
            Intent intentLocal = new Intent("bind_refuse_action");
            intentLocal.putExtra("deviceUid", deviceUid);
            sendBroadcast(intentLocal);
        } else {
            Log.i(TAG, "processSubAction2001 startService");
        }
    }

    /**
     * 显示通知，点击后发送带有动作和 deviceUid 的广播
     *
     * @param id          通知 id
     * @param actionNum   推送消息的动作
     * @param deviceUid   设备 uid
     * @param curTip      未知动作时显示的内容
     */
    private void showNotification(int id, int actionNum, long deviceUid, String curTip) {
        String title = null; // 标题
        String text = curTip; // 消息内容
        // For any other action, title stays null and text stays curTip. Every call in this class
        // passes one of these four actions.
        switch (actionNum) {
            case 102:
                title = getString(R.string.msg_chat);
                text = title;
                break;
            case 2001:
                title = getString(R.string.msg_bind);
                text = title;
                break;
            case 2010:
                title = getString(R.string.msg_agree_add);
                text = title;
                break;
            case 2020: // 成员改变了
                title = getString(R.string.msg_member_change);
                text = title;
                break;
        }

        // Tapping the notification sends this broadcast with the action_num and deviceUid extras
        // that MsgCNCReceiver reads.
        Intent intent = new Intent("com.onego.push.MSG_COMPENSTATE_NOTIFICATION");
        intent.setPackage(getPackageName()); // manifest receivers get no implicit broadcasts from API 26
        intent.putExtra("action_num", actionNum);
        intent.putExtra("deviceUid", deviceUid);
        // One PendingIntent per notification id, with this notification's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O the notification names channel "1", which must already exist for the
        // notification to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(title)//设置标题
                    .setContentText(text)//设置内容
                    .setSmallIcon(R.drawable.alicloud_notification_smallicon) //设置小图标(通知展示时的图标)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo)) //设置大图标(下达通知栏时的图标)
                    .setChannelId("1")
                    .setContentIntent(pendingIntent)
                    .build();
            // Because the push index is the notification id, a later notification with the same
            // index replaces the earlier one.
            notificationManager.notify(id, notification);
        } else {
            // Releases before O use the compat builder with no channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)//设置标题
                    .setContentText(text)//设置内容
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo)) //设置大图标(显示通知栏时的图标)
                    .setSmallIcon(R.drawable.alicloud_notification_smallicon) //设置小图标(通知展示时的图标)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.notify(id, builder.build());
        }
    }
}
