/*
 * Stores the search history in the watch content provider, scoped to the current user uid and
 * current device uid from DataManager. add inserts a key or refreshes its last-modified time.
 * query reads the newest ten keys into a list and trims older rows. delete removes the whole
 * history for this user and device.
 */
package com.selvolor.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvolor.net.DataManager;

import java.util.List;

public class SearchKey implements IWatchColumn {

    /**
     * 更新搜索关键字
     */
    public static void query(Context context, List<String> list) {
        // The uid and device uid are compared as quoted strings, matching the string values that
        // add writes.
        StringBuilder builder = new StringBuilder();
        builder.append(CL_SUID).append("='").append(DataManager.instance().getUserInfo().getUid());
        builder.append("' and ");
        builder.append(CL_DEV_UID).append("='").append(DataManager.instance().getCurrentDevice().getDeviceUid()).append("'");
        String condition = builder.toString();

        Cursor cursor = context.getContentResolver().query(URI_SEARCH_KEY, new String[]{CL_KEY, CL_LAST_MODIFY}, condition, null, CL_LAST_MODIFY + " desc");
        // When the provider returns no cursor, the caller's list is left untouched.
        if (cursor == null) {
            return;
        }

        list.clear();
        long time = 0;
        // The bound is tested before moveToNext, so at most ten rows are read (i from 0 to 9), and
        // time ends as the last-modified value of the oldest row kept.
        for (int i = 0; i <= 9 && cursor.moveToNext(); ++i) {
            String key = cursor.getString(0);
            list.add(key);
            time = cursor.getLong(1);
        }
        // The row count is read before the cursor is closed.
        int count = cursor.getCount();
        cursor.close();
        // Reuses the builder, so the delete keeps the user and device filter and adds a strict
        // less-than on time. With 12 rows, rows 11 and 12 are removed, while any rows tied with
        // the tenth row's time survive.
        if (count >= 10) {  // 删除早期的关键字
            builder.append(" and ");
            builder.append(CL_LAST_MODIFY).append("<").append(time);
            condition = builder.toString();
            context.getContentResolver().delete(URI_SEARCH_KEY, condition, null);
        }
    }

    /**
     * 添加关键字
     */
    public static void add(Context context, String key) {
        StringBuilder builder = new StringBuilder();
        builder.append(CL_SUID).append("=").append("'").append(DataManager.instance().getUserInfo().getUid());
        builder.append("' and ");
        builder.append(CL_DEV_UID).append("=").append("'").append(DataManager.instance().getCurrentDevice().getDeviceUid());
        builder.append("' and ");
        builder.append(CL_KEY).append("=?");
        String condition = builder.toString();
        // 关键字作为参数传入，避免拼接进条件语句
        String[] args = new String[]{key};

        // A match means the key already exists: its time is set to now so the next query lists it
        // first, and no second row is added.
        Cursor cursor = context.getContentResolver().query(URI_SEARCH_KEY, new String[]{CL_KEY}, condition, args, null);
        // A null cursor falls through to the insert below.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                ContentValues v = new ContentValues();
                v.put(CL_LAST_MODIFY, System.currentTimeMillis());
                context.getContentResolver().update(URI_SEARCH_KEY, v, condition, args);
                return;
            } else {
                cursor.close();
            }
        }

        ContentValues v = new ContentValues();
        // Appending an empty string stores the uids as text, matching the quoted comparisons in
        // the conditions.
        v.put(CL_SUID, DataManager.instance().getUserInfo().getUid() + "");
        v.put(CL_DEV_UID, DataManager.instance().getCurrentDevice().getDeviceUid() + "");
        v.put(CL_KEY, key);
        v.put(CL_LAST_MODIFY, System.currentTimeMillis());
        context.getContentResolver().insert(URI_SEARCH_KEY, v);
    }

    /**
     * 清除搜索关键字
     */
    public static void delete(Context context) {
        // Deletes every stored key for this user and device without reading them first.
        StringBuilder builder = new StringBuilder();
        builder.append(CL_SUID).append("='").append(DataManager.instance().getUserInfo().getUid());
        builder.append("' and ");
        builder.append(CL_DEV_UID).append("='").append(DataManager.instance().getCurrentDevice().getDeviceUid()).append("'");
        String condition = builder.toString();

        context.getContentResolver().delete(URI_SEARCH_KEY, condition, null);
    }
}
