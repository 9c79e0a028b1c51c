package com.selvolor.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selvolor.MyApplication;
import com.selvolor.entity.Device;
import com.selvolor.entity.IWatchColumn;
import com.selvolor.entity.ParameterConstants;
import com.selvolor.net.DataManager;

/**
 * Unread state per account, device and message type (1 chat, 2 dyna) in t_unread_msg.
 * cl_msg_Read: 1 read, any other value is an unread state.
 */
public class UNReadUtil {
    private static final int TYPE_CHAT = 1;
    private static final int READ     = 1;
    private static final int UNREAD   = 0;
    private static final int MSG_TYPE_VOICE = 1;

    /**
     * Clears the unread state of the current device for this type. For chat, the received
     * non-voice messages of the current device's group are marked read (a voice message stays
     * unread until it is played), and the home badge is told to refresh.
     */
    public static void setUNReadMsg(Context ctx, int type) {
        String sUid = String.valueOf(DataManager.instance().getUserInfo().getUid());
        Device dev = DataManager.instance().getCurrentDevice();
        String dUid = String.valueOf(dev.getDeviceUid());
        save(ctx, sUid, dUid, type, READ);
        if (type == TYPE_CHAT) {
            ContentValues values = new ContentValues();
            values.put(IWatchColumn.CL_MSG_READ, READ);
            ctx.getContentResolver().update(IWatchColumn.URI_CHAT_GROUP, values,
                    "cl_suid=? and (cl_jid=? or cl_jid=?) and cl_msg_send=0 and cl_msg_Read=0 and cl_msg_type<>?",
                    new String[]{sUid, dUid, dev.getDeviceGid(), String.valueOf(MSG_TYPE_VOICE)});
            LocalBroadcastManager.getInstance(ctx)
                    .sendBroadcast(new Intent(ParameterConstants.ACTION_MSG_READ_STATUS));
        }
    }

    /** Stores the state of (account, device, type). */
    public static void setUNReadMsg(String sUid, String dUid, int type, int state) {
        save(MyApplication.getInstance(), sUid, dUid, type, state);
    }

    /** Marks the chat of another device as (un)read for the current account. */
    public static void setChatUNRead(boolean unread, String devUid) {
        String sUid = String.valueOf(DataManager.instance().getUserInfo().getUid());
        save(MyApplication.getInstance(), sUid, devUid, TYPE_CHAT, unread ? UNREAD : READ);
    }

    private static void save(Context ctx, String sUid, String dUid, int type, int state) {
        if (ctx == null || sUid == null || dUid == null)
            return;
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(IWatchColumn.CL_MSG_READ, state);
        String where = "cl_suid=? and cl_tuid=? and cl_msg_type=?";
        String[] args = {sUid, dUid, String.valueOf(type)};
        if (cr.update(IWatchColumn.URI_UNREAD_MSG, values, where, args) < 1) {
            values.put(IWatchColumn.CL_SUID, sUid);
            values.put(IWatchColumn.CL_TUID, dUid);
            values.put(IWatchColumn.CL_MSG_TYPE, type);
            cr.insert(IWatchColumn.URI_UNREAD_MSG, values);
        }
    }
}
