/*
 * Owns the SQLite file behind the push-message provider. One process-wide helper creates the
 * push_msg table on first open, and any version upgrade drops and recreates it. Each row keeps a
 * message index, message id and user id, with at most one row per index and user pair. A separate
 * check opens the same file directly to test whether a table has a positive first column in its
 * first row.
 */
package com.selvolor.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class MsgDataDBHelper extends SQLiteOpenHelper implements IPushMsgInterface {
    /**
     * Raising this value makes onUpgrade run on the next open, which deletes all stored rows.
     */
    private static final int DB_VERSION = 1;// 修改表结构之后，需要改数据库版本号，更新升级时则将数据库版本号+1
    private static final String TAG = "MsgDataDBHelper";
    private static MsgDataDBHelper singleton;

    private static final String COMMA_SEP = ",";
    private static final String SQL_DELETE = "DROP TABLE IF EXISTS ";
    // compound usage, multiple columns
    private static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + " ("
            + "_id integer primary key autoincrement,"
            + COLUMN_MSG_INDEX + " integer ,"
            + COLUMN_MSG_ID + " long ,"
            + COLUMN_USER_ID + " long" + " , unique (" + COLUMN_MSG_INDEX + COMMA_SEP
            + COLUMN_USER_ID + "))";

    private MsgDataDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first Context passed builds the helper; later calls return that same helper whatever
     * context they pass.
     */
    public static MsgDataDBHelper getInstance(Context context) {
        if (singleton == null) {
            synchronized (MsgDataDBHelper.class) {
                if (singleton == null) {
                    singleton = new MsgDataDBHelper(context);
                }
            }
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are not migrated: the table is dropped and rebuilt empty.
        db.execSQL(SQL_DELETE + TABLE_NAME);
        onCreate(db);
    }

    public boolean sqlTableIsExist(Context context, String tableName) {
        // A null or empty name returns false without opening the database.
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            // Opens DB_NAME where SQLiteOpenHelper stores it. Returns true only if the first row
            // has a first column greater than 0. Any exception yields false.
            db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), null);
            Cursor cursor = db.rawQuery("select * from " + tableName.trim(), null);
            if (cursor != null) {
                // For push_msg the first column is the autoincrement _id, which starts at 1, so
                // any row makes this true and an empty table gives false.
                if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                    result = true;
                }
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) db.close();
        }
        return result;
    }

}
