/*
 * Saves and loads a PlayStatus as JSON in the play-status content provider, one row per signed-in
 * user uid and current device uid. Saving skips the write when the stored JSON already matches,
 * updates an existing row, or else inserts a new one. Reading replaces the status only when the
 * stored JSON differs from it.
 */
package com.selvolor.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvolor.entity.IWatchColumn;
import com.selvolor.net.DataManager;

public class DBPlayStatus implements IWatchColumn
{
    public static void savePlayStatus(Context aContext, PlayStatus aStatus)
    {
        // Both uids are turned into strings to fill the two ? slots of the selection.
        String suid = DataManager.instance().getUserInfo().getUid() + "";
        String duid = DataManager.instance().getCurrentDevice().getDeviceUid() + "";
        String data = aStatus.toJson();
        String[] args = {suid, duid};

        ContentResolver resolver = aContext.getContentResolver();
        Cursor cursor = resolver.query(URI_PLAY_STATUS, new String[]{"cl_play_status"},
                "cl_suid=? and cl_dev_uid=?", args, null);

        boolean exist = false;
        if (null != cursor)
        {
            // Only the first matching row is read.
            if (cursor.moveToFirst())
            {
                if (data.equals(cursor.getString(0)))
                {
                    // 相同的数据就不要再插了
                    cursor.close();
                    return;
                }
                // A row exists but differs, so it is updated rather than a second row inserted.
                exist = true;
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("cl_play_status", data);
        if (exist)
        {
            resolver.update(URI_PLAY_STATUS, values, "cl_suid=? and cl_dev_uid=?", args);
        }
        else
        {
            // The key columns are needed only on insert; an update leaves them as they are in the
            // matching row.
            values.put("cl_suid", suid);
            values.put("cl_dev_uid", duid);
            resolver.insert(URI_PLAY_STATUS, values);
        }
    }

    public static void readPlayStatus(Context aContext, PlayStatus aStatus)
    {
        String suid = DataManager.instance().getUserInfo().getUid() + "";
        String duid = DataManager.instance().getCurrentDevice().getDeviceUid() + "";
        // The current state's JSON serves only to skip setStatus when nothing changed.
        String data = aStatus.toJson();
        String[] args = {suid, duid};

        ContentResolver resolver = aContext.getContentResolver();
        Cursor cursor = resolver.query(URI_PLAY_STATUS, new String[]{"cl_play_status"},
                "cl_suid=? and cl_dev_uid=?", args, null);

        if (null != cursor)
        {
            if (cursor.moveToFirst())
            {
                final String json = cursor.getString(0);
                if (data.equals(json))
                {
                    cursor.close();
                    return;
                }

                // Loads the stored JSON into the given object in place; with no row the status
                // stays as it was.
                aStatus.setStatus(json);
            }
            cursor.close();
        }
    }
}
