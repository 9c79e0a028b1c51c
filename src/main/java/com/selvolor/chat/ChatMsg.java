package com.selvolor.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.selvolor.MyApplication;
import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.net.DataManager;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.DownloadUtil;
import com.selvolor.tools.UNReadUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMsg implements Parcelable, IWatchColumn {

    private static final String TAG = "ChatMsg";
    private static final String k_suid = "suid";
    private static final String k_suid_t = "suid_t";
    private static final String k_device_uid = "deviceUid";
    private static final String k_tuid = "tuid";
    private static final String k_tuid_t = "tuid_t";
    private static final String k_msg_id = "msg_id";

    /*voice message*/
    public static final int MSG_VOICE = 1;
    /**
     * Type values are distinct powers of two.
     */
    public static final int MSG_TEXT = 4;
    public static final int MSG_FACE = 8;
    public static final int MSG_IMG = 16;
    public static final int MSG_MV = 32;

    /**
     * Page size for querySingle and queryGroup.
     */
    public static final int MAX_MSG_NUM = 20;

    public String jid = "";
    public String devUid;
    public String sUid;
    public String tUid;
    public int device = 2;
    public long id;
    public int type;
    public boolean isSend;
    public boolean isGroup;
    public int status;
    public String updateCol;
    public String body = "";
    public long duration;
    public long lastModify;
    public String path = "";
    public boolean isRead;
    private boolean playing;

    public ChatMsg() {
    }

    /**
     * A sent message uses the send time as both its id and its sort time. A received message only
     * gets a sort time here.
     */
    public ChatMsg(boolean isSend) {
        if (isSend) {
            sUid = String.valueOf(DataManager.instance().getUserInfo().getUid());
            id = System.currentTimeMillis();
            lastModify = id;
        } else {
            lastModify = System.currentTimeMillis();
        }
        this.isSend = isSend;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        Log.i(TAG, "setPlaying:" + playing + ";id:" + id);
        this.playing = playing;
    }

    public void setGroup(boolean b) {
        device = b ? 2 : 0;
        isGroup = b;
    }

    /*****
     * create a copy object
     *****/
    public ChatMsg create() {
        ChatMsg msg = new ChatMsg();
        msg.jid = jid;
        msg.sUid = sUid;
        msg.tUid = tUid;
        msg.device = device;
        msg.id = id;
        msg.type = type;
        msg.isSend = isSend;
        msg.isGroup = isGroup;
        msg.status = status;
        msg.body = body;
        msg.duration = duration;
        msg.lastModify = lastModify;
        msg.isRead = isRead;
        msg.path = path;
        return msg;
    }

    /*****
     * build the JSON payload for sending this message
     *
     * @param content value to send instead of body, or null to send body
     ******/
    public String getMsg(String content) {
        String payload = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("appVersion", 20);
            obj.put(k_suid, sUid);
            obj.put(k_suid_t, 1);
            obj.put(k_device_uid, tUid);
            obj.put(k_msg_id, String.valueOf(id));

            JSONObject jobj = new JSONObject();
            // The text is encoded with the platform default charset before Base64, so the receiver
            // must decode with the same charset.
            jobj.put("value", Base64.encodeToString((content == null ? body : content).getBytes(), Base64.NO_WRAP));
            jobj.put("type", String.valueOf(type));
            jobj.put("duration", String.valueOf(duration));
            jobj.put(k_tuid_t, String.valueOf(device));

            JSONObject jobj0 = new JSONObject();
            jobj0.put("102", jobj);

            JSONArray jarr = new JSONArray();
            jarr.put(jobj0);

            obj.put("pl", jarr);

            payload = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public String toString() {
        return "jid=" + jid + ", sUid=" + sUid + ", tUid=" + tUid + ", device=" + device + ", id=" + id + ", type=" + type + ", isSend=" + isSend
                + ", isGroup=" + isGroup + ", status=" + status + ", body=" + body + ", duration=" + duration + ", lastModify=" + lastModify
                + ", isRead=" + isRead + ", updateCol=" + updateCol + ", path=" + path;
    }

    /********
     * query messages for a person
     *
     * @param resolver
     * @param list
     * @param suid
     * @param tuid
     ********/
    public static void querySingle(ContentResolver resolver, List<ChatMsg> list, String suid, String tuid) {
        String[] columns = { "cl_suid", "cl_tuid", "cl_device", "cl_msg_id", "cl_msg_type", "cl_msg_send", "cl_msg_body",
                "cl_msg_dur", "cl_msg_path", "cl_last_modify", "cl_msg_Read", "cl_msg_status" };

        String where = "";
        if (list.size() >= 1) {
            ChatMsg msg = list.get(0);
            where = " and cl_last_modify<=" + msg.lastModify + " and cl_msg_id!=" + msg.id;
        }

        Cursor c = resolver.query(URI_CHAT_SINGLE, columns, "cl_suid=? and cl_tuid=?" + where, new String[] { suid, tuid },
                "cl_last_modify desc, cl_msg_id desc");
        if (c != null) {
            Log.d("ChatService", "c != null >> " + c.getCount());
            int count = 0;
            // count++ is checked before moveToNext, so at most MAX_MSG_NUM rows are read even if
            // the cursor holds more.
            while (count++ < MAX_MSG_NUM && c.moveToNext()) {
                ChatMsg msg = new ChatMsg();
                msg.sUid = c.getString(0);
                msg.tUid = c.getString(1);
                msg.device = c.getInt(2);
                msg.id = c.getLong(3);
                msg.type = c.getInt(4);
                msg.isSend = c.getInt(5) == 1;
                msg.body = c.getString(6);
                msg.duration = c.getLong(7);
                msg.path = c.getString(8);
                msg.lastModify = c.getLong(9);
                msg.isRead = c.getInt(10) == 1;
                msg.status = c.getInt(11);
                list.add(0, msg);
            }
            c.close();
        }
    }

    /********
     * query messages for group
     *
     * @param resolver
     * @param list
     * @param jid
     ********/
    public static void queryGroup(ContentResolver resolver, List<ChatMsg> list, String jid) {
        String[] columns = { "cl_jid", "cl_suid", "cl_tuid", "cl_device", "cl_msg_id", "cl_msg_type", "cl_msg_send",
                "cl_msg_body", "cl_msg_dur", "cl_msg_path", "cl_last_modify", "cl_msg_Read", "cl_msg_status" };

        String where = "";
        if (list.size() >= 1) {
            ChatMsg msg = list.get(0);
            where = " and cl_last_modify<=" + msg.lastModify + " and cl_msg_id!=" + msg.id;
        }

        Cursor c = resolver.query(URI_CHAT_GROUP, columns, "cl_jid=?" + where, new String[] { jid }, "cl_last_modify desc, cl_msg_id desc");
        if (c != null) {
            int count = 0;
            while (count++ < MAX_MSG_NUM && c.moveToNext()) {
                ChatMsg msg = new ChatMsg();
                msg.jid = c.getString(0);
                msg.sUid = c.getString(1);
                msg.tUid = c.getString(2);
                msg.device = c.getInt(3);
                msg.id = c.getLong(4);
                msg.type = c.getInt(5);
                msg.isSend = c.getInt(6) == 1;
                msg.body = c.getString(7);
                msg.duration = c.getLong(8);
                msg.path = c.getString(9);
                msg.lastModify = c.getLong(10);
                msg.isRead = c.getInt(11) == 1;
                msg.status = c.getInt(12);
                msg.isGroup = true;
                list.add(0, msg);
            }
            c.close();
        }
    }

    /**
     * Sets status 1 on every sent group message still at status 0, across all groups.
     */
    public static void updateStatus(Context context) {
        String where = "cl_msg_status=0" + " and " + "cl_msg_send=1";
        ContentValues values = new ContentValues();
        values.put("cl_msg_status", 1);
        context.getContentResolver().update(URI_CHAT_GROUP, values, where, null);
    }

    /*****
     * insert message into database
     *
     * @param resolver
     *****/
    public void insert(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("cl_suid", sUid);
        values.put("cl_tuid", tUid);
        values.put("cl_device", device);
        values.put("cl_msg_id", id);
        values.put("cl_msg_type", type);
        values.put("cl_msg_send", isSend ? 1 : 0);
        values.put("cl_msg_Read", isRead ? 1 : 0);
        values.put("cl_msg_body", body);
        values.put("cl_msg_dur", duration);
        values.put("cl_last_modify", lastModify);
        values.put("cl_msg_path", path);

        // Only group rows store cl_jid. Single rows are keyed by suid and tuid alone.
        if (isGroup) {
            values.put("cl_jid", jid);
            resolver.insert(URI_CHAT_GROUP, values);
        } else {
            resolver.insert(URI_CHAT_SINGLE, values);
        }

        // if is a message that to send,there is no need to refresh
        if (isSend) {
            return;
        }
        // Received messages notify listeners so unread counts can be refreshed.
        Intent intent = new Intent("action.msg.read.status");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    /*****
     * update message 对象之所以要updateCol，是因为要实现 消息发送失败，消息已读
     *
     * @param resolver
     *****/
    public void update(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        // The switch throws NullPointerException if updateCol is null. save() routes only non-null
        // updateCol here. For any other name, values stays empty.
        switch (updateCol) {
            case "cl_msg_Read":
                values.put(updateCol, isRead ? 1 : 0);
                break;
            case "cl_msg_status":
                values.put(updateCol, status);
                break;
            case "resend":
                values.put("cl_last_modify", lastModify);
                values.put("cl_msg_status", status);
                break;
        }

        if (isGroup) {
            // Matches on the full key of jid, sUid, tUid and id, so the same id in another chat is
            // not touched.
            resolver.update(URI_CHAT_GROUP, values, "cl_jid=? and cl_suid=? and cl_tuid=? and cl_msg_id=" + id,
                    new String[] { jid, sUid, tUid });
        } else {
            resolver.update(URI_CHAT_SINGLE, values, "cl_suid=? and cl_tuid=? and cl_msg_id=" + id,
                    new String[] { sUid, tUid });
        }
    }

    /*****
     * 根据消息ID更新消息状态
     *****/
    public static void update(ContentResolver resolver, long id, int status) {
        ContentValues values = new ContentValues();
        values.put("cl_msg_status", status);
        resolver.update(URI_CHAT_GROUP, values, "cl_msg_id=" + id, null);
    }

    /******
     * Get Unread message count for current group device.
     *
     * @param context
     * @return
     ******/
    public static int getNum(Context context) {
        // Counts unread received messages in the current device's group chat for the current user.
        String where = "cl_suid='" + DataManager.instance().getUserInfo().getUid();
        where += "' and cl_jid='" + DataManager.instance().getCurrentDevice().getDeviceUid();
        where += "' and cl_msg_Read=0";
        where += " and cl_msg_send=0";
        Cursor c = context.getContentResolver().query(URI_CHAT_GROUP, new String[] { "cl_msg_id" }, where, null, null);
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /******
     * Get unread message count for the given device, 0 for the current device.
     *
     * @param context
     * @param device
     * @return
     ******/
    public static int getDeviceNum(Context context, Device device) {
        // Compared with ==, so this is true only when both getters give the identical value or
        // reference.
        if (device.getDeviceUid() == DataManager.instance().getCurrentDevice().getDeviceUid()) {
            return 0;
        }
        String where = "cl_suid='" + DataManager.instance().getUserInfo().getUid();
        where += "' and cl_jid='" + device.getDeviceUid();
        where += "' and cl_msg_Read=0";
        where += " and cl_msg_send=0";
        Cursor c = context.getContentResolver().query(URI_CHAT_GROUP, new String[] { "cl_msg_id" }, where, null, null);
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /********
     * get total unread message, exclude current selected group
     *
     * @param context
     * @return
     ********/
    public static int getOtherNum(Context context) {
        List<Device> list = DataManager.instance().getDevices();
        if (list.size() <= 1) {
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        // Group ids of all devices except the current one are joined into a quoted,
        // comma-separated list. With one or no devices it returns 0 early.
        String currDeviceGid = DataManager.instance().getCurrentDevice().getDeviceGid();
        for (Device device : list) {
            String jid = device.getDeviceGid();
            if (!currDeviceGid.equals(jid)) {
                sb.append("'");
                sb.append(jid);
                sb.append("',");
            }
        }

        // Drops the trailing comma. If no other device exists, the IN list stays empty.
        int length = sb.length();
        if (length >= 1) {
            sb.deleteCharAt(length - 1);
        }

        String where = "cl_suid='" + DataManager.instance().getUserInfo().getUid();
        where += "' and cl_jid in (" + sb.toString() + ")";
        where += " and cl_msg_Read=0";
        where += " and cl_msg_send=0";

        Log.i(TAG, "where=" + where);
        Cursor c = context.getContentResolver().query(URI_CHAT_GROUP, new String[] { "cl_msg_id" }, where, null, null);
        if (c == null) {
            return 0;
        }

        int count = c.getCount();
        c.close();
        return count;
    }

    public static void turnPushMsg(Context context, ChatMsg msg) {
        // download file
        if (msg.type == MSG_VOICE || msg.type == MSG_MV || msg.type == MSG_IMG) {
            String root = context.getFilesDir().getPath();
            String receiveDir = root + "/voice_rec/";
            String msgTypePath = msg.isGroup ? "cg/" : "cs/";
            String path = receiveDir + msgTypePath;
            File targetFile = new File(path);
            if (targetFile.exists() || targetFile.mkdirs()) {
                // images and videos keep their object's name (the OSS key, see ChatAdapter.setImage)
                path += msg.type == MSG_VOICE ? msg.body.hashCode() + ".amr" : Uri.parse(msg.body).getLastPathSegment();
                // update remote path to local path
                msg.path = path;
                DownloadUtil.get().download(msg.body, path, null);
            }
        }

        // check imchatservice is for running
        if (CommonUtil.isRunning(context, ChatService.class)) {
            Intent service = new Intent(context, ChatService.class);
            service.putExtra("k_cmd", IChatKey.CMD_PUSH_CHAT_MSG);
            service.putExtra("k_msg", msg);
            context.startService(service);
            // show red dot on home page when service is running
            if (!msg.isGroup && !TextUtils.isEmpty(msg.devUid)
                    && !msg.devUid.equals("" + DataManager.instance().getCurrentDevice().getDeviceUid())) {
                UNReadUtil.setChatUNRead(true, msg.devUid);
            }

        } else {
            // show red dot on home page when service is not running
            msg.insert(context.getContentResolver());
            if (!msg.isGroup && !TextUtils.isEmpty(msg.devUid)) {
                UNReadUtil.setChatUNRead(true, msg.devUid);
            }
        }
    }

    /*******************************************************************************
     *********************************** 以下是Parcelable必须实现的方法
     *******************************************************************************/

    public static final Creator<ChatMsg> CREATOR = new Creator<ChatMsg>() {

        @Override
        public ChatMsg createFromParcel(Parcel in) {
            ChatMsg msg = new ChatMsg();
            msg.readFromParcel(in);
            return msg;
        }

        @Override
        public ChatMsg[] newArray(int size) {
            return new ChatMsg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel field for field. devUid and playing are not carried
     * over.
     */
    private void readFromParcel(Parcel in) {
        jid = in.readString();
        sUid = in.readString();
        tUid = in.readString();
        device = in.readInt();
        id = in.readLong();
        type = in.readInt();
        isSend = in.readInt() == 1;
        isGroup = in.readInt() == 1;
        body = in.readString();
        duration = in.readLong();
        status = in.readInt();
        lastModify = in.readLong();
        isRead = in.readInt() == 1;
        path = in.readString();
        updateCol = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(sUid);
        dest.writeString(tUid);
        dest.writeInt(device);
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(isSend ? 1 : 0);
        dest.writeInt(isGroup ? 1 : 0);
        dest.writeString(body);
        dest.writeLong(duration);
        dest.writeInt(status);
        dest.writeLong(lastModify);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeString(path);
        dest.writeString(updateCol);
    }

}
