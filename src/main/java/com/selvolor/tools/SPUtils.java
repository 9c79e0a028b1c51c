package com.selvolor.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored state in SharedPreferences: the bound device list (as JSON) and the push-message
 * index state (account uid, last push index, last msg id, compensation duration).
 */
public class SPUtils {
    private static final SPUtils INSTANCE = new SPUtils();

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences devSp(Context ctx) {
        return ctx.getSharedPreferences(Constants.DEVICES_SP_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences pushSp(Context ctx) {
        return ctx.getSharedPreferences(Constants.PUSH_MSG_DATA, Context.MODE_PRIVATE);
    }

    /** The stored device list; empty (never null) when none is stored. */
    public synchronized List<Device> getList(Context ctx) {
        String json = devSp(ctx).getString(Constants.DEVICES_SP_ACTION, null);
        List<Device> list = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                list = JSON.parseArray(json, Device.class);
            } catch (Exception e) {
                list = null;
            }
        }
        return list == null ? new ArrayList<Device>() : list;
    }

    public synchronized void putList(Context ctx, List<Device> list) {
        devSp(ctx).edit()
                .putString(Constants.DEVICES_SP_ACTION, JSON.toJSONString(list == null ? new ArrayList<Device>() : list))
                .commit();
    }

    /** Forgets the account uid, index, msg id and duration. */
    public synchronized void clearPushMsg(Context ctx) {
        pushSp(ctx).edit().clear().commit();
    }

    public synchronized void setPushMsgUid(Context ctx, long uid) {
        pushSp(ctx).edit().putLong(Constants.PUSH_MSG_UID, uid).commit();
    }

    /** -1 when no account's push state is stored. */
    public synchronized long getPushMsgUid(Context ctx) {
        return pushSp(ctx).getLong(Constants.PUSH_MSG_UID, -1L);
    }

    public synchronized int getPushMsgIndex(Context ctx) {
        return pushSp(ctx).getInt(Constants.PUSH_MSG_INDEX, 0);
    }

    public synchronized long getPushMsgId(Context ctx) {
        return pushSp(ctx).getLong(Constants.PUSH_MSG_ID, 0L);
    }

    public synchronized void setPushMsgDuration(Context ctx, int duration) {
        pushSp(ctx).edit().putInt(Constants.PUSH_MSG_DURATION, duration).commit();
    }

    /** 0 when none is stored; callers treat values below 1 as the default. */
    public synchronized int getPushMsgDuration(Context ctx) {
        return pushSp(ctx).getInt(Constants.PUSH_MSG_DURATION, 0);
    }

    public synchronized void setPushMsgData(Context ctx, int index, long msgId) {
        pushSp(ctx).edit()
                .putInt(Constants.PUSH_MSG_INDEX, index)
                .putLong(Constants.PUSH_MSG_ID, msgId)
                .commit();
    }

    /** Also stores the account uid, when the message named one (uid > 0). */
    public synchronized void setPushMsgData(Context ctx, int index, long msgId, long accountUid) {
        SharedPreferences.Editor editor = pushSp(ctx).edit()
                .putInt(Constants.PUSH_MSG_INDEX, index)
                .putLong(Constants.PUSH_MSG_ID, msgId);
        if (accountUid > 0)
            editor.putLong(Constants.PUSH_MSG_UID, accountUid);
        editor.commit();
    }
}
