/*
 * Stores chat, message, member, search and play-status data in a local SQLite database and exposes
 * it through a content provider. Seven paths under one authority each map to one table. Every
 * query, insert, update and delete first resolves its table through getMatcherTable. A null or
 * unmatched URI returns null or 0 without touching the database. Writes notify observers through
 * the resolver, and query registers the URI on its cursor, so observers of the URI are told when
 * rows change. mResolver and mWatchHelp are set only in onCreate, which the framework runs before
 * any of these calls.
 */
package com.selvolor.chat;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.selvolor.entity.IWatchColumn;

public class WatchProvider extends ContentProvider implements IWatchColumn {

    private static final String TAG = "WatchProvider";

    /**
     * The codes only need to be distinct, because getMatcherTable is the one place that turns them
     * back into table names.
     */
    private static final int CODE_CHAT_SINGLE  = 1;
    private static final int CODE_CHAT_GROUP   = 2;
    private static final int CODE_DYNA_MSG     = 3;
    private static final int CODE_UNREAD_MSG   = 4;
    private static final int CODE_MEMBER       = 5;
    private static final int CODE_SEARCH_KEY = 6;
    private static final int CODE_PLAY_STATUS  = 7;

    private static final UriMatcher mUriMatcher;
    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each path is matched exactly, with no wildcard, so a URI such as .../chatGroup/5 gives
        // NO_MATCH and every operation on it does nothing.
        mUriMatcher.addURI("com.onego.habit.auth", "chatGroup",  CODE_CHAT_GROUP);
        mUriMatcher.addURI("com.onego.habit.auth", "chatSingle", CODE_CHAT_SINGLE);
        mUriMatcher.addURI("com.onego.habit.auth", "dynaMsg",    CODE_DYNA_MSG);
        mUriMatcher.addURI("com.onego.habit.auth", "unReadMsg",  CODE_UNREAD_MSG);
        mUriMatcher.addURI("com.onego.habit.auth", "member",     CODE_MEMBER);
        mUriMatcher.addURI("com.onego.habit.auth", "searchKey",  CODE_SEARCH_KEY);
        mUriMatcher.addURI("com.onego.habit.auth", "playStatus", CODE_PLAY_STATUS);
    }

    private ContentResolver mResolver;
    private WatchHelp mWatchHelp;

    private static class WatchHelp extends SQLiteOpenHelper {
        WatchHelp(Context context) {
            // The version number 12 is what triggers onUpgrade when an installed database has an
            // older version.
            super(context, "watch.db", null, 12);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate()");
            // None of the tables declares a key or a unique constraint, so duplicate rows are
            // accepted as they are.
            db.execSQL("create table t_chat_group(cl_jid text,cl_suid text,cl_tuid text,cl_device integer,cl_msg_id integer,cl_msg_type integer,cl_msg_send integer,cl_msg_status integer,cl_msg_body text,cl_msg_dur integer,cl_msg_Read integer,cl_msg_path text,cl_last_modify integer)");
            db.execSQL("create table t_chat_single(cl_suid text,cl_tuid text,cl_device integer,cl_msg_id integer,cl_msg_type integer,cl_msg_send integer,cl_msg_status integer,cl_msg_body text,cl_msg_dur integer,cl_msg_Read integer,cl_msg_path text,cl_last_modify integer)");
            db.execSQL("create table t_dyna_msg(cl_suid text,cl_tuid text,cl_msg_id integer,cl_msg_type integer,cl_msg_body text,cl_msg_Read integer,cl_last_modify integer)");
            db.execSQL("create table t_unread_msg(cl_suid text,cl_tuid text,cl_msg_type integer,cl_msg_Read integer)");
            db.execSQL("create table t_member(cl_suid text,cl_head text,cl_name text)");
            db.execSQL("create table t_search_key(cl_suid text,cl_dev_uid text,cl_last_modify integer,cl_key text)");
            db.execSQL("create table t_play_status(cl_suid text,cl_dev_uid text,cl_play_status text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade()");
            db.execSQL("drop table if exists t_chat_group");
            db.execSQL("drop table if exists t_chat_single");
            db.execSQL("drop table if exists t_dyna_msg");
            db.execSQL("drop table if exists t_unread_msg");
            db.execSQL("drop table if exists t_member");
            db.execSQL("drop table if exists t_search_key");
            db.execSQL("drop table if exists t_play_status");
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        String tab = getMatcherTable(uri);
        if (tab == null) return 0;

        SQLiteDatabase db = mWatchHelp.getWritableDatabase();
        // Unlike query and update, delete has no try block, so a database error here reaches the
        // caller as an exception.
        int count = db.delete(tab, where, args);
        mResolver.notifyChange(uri, null);
        Log.d(TAG, "delete() id = "+count);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        String tab = getMatcherTable(uri);
        if (tab == null) return null;

        SQLiteDatabase db = mWatchHelp.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, and that value is appended to the returned
        // URI unchanged.
        long id = db.insert(tab, "_id", cv);
        Uri res = ContentUris.withAppendedId(uri, id);
        // Observers are notified with the row URI that carries the new id, while delete and update
        // notify with the URI as given.
        mResolver.notifyChange(res, null);
        Log.d(TAG, "insert() "+tab+" , id = "+id+", cv="+cv.toString());
        return res;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            Log.d(TAG, "onCreate(OK)");
            mResolver = context.getContentResolver();
            mWatchHelp = new WatchHelp(context);
            return true;
        }
        Log.e(TAG, "onCreate(FAIL)");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        String tab = getMatcherTable(uri);
        if (tab == null) return null;

        try {
            SQLiteDatabase db = mWatchHelp.getReadableDatabase();
            Cursor cursor     = db.query(tab, projection, sel, args, null, null, order);
            // This lets a notifyChange on the same URI reach anyone observing this cursor.
            cursor.setNotificationUri(mResolver, uri);
            Log.d(TAG, "query() table "+tab);
            return cursor;
        } catch (Exception e) {
            Log.e(TAG, "query() " + tab, e);
            // Query errors are logged and turn into a null cursor, so callers must handle null
            // both for an unknown URI and for a failed query.
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] args) {
        String tab = getMatcherTable(uri);
        if (tab == null) return 0;

        try {
            SQLiteDatabase db  = mWatchHelp.getReadableDatabase();
            int            res = db.update(tab, cv, where, args);
            // As delete and insert do, update notifies observers of this URI.
            mResolver.notifyChange(uri, null);
            Log.d(TAG, "update() "+tab +" > num = "+res);
            return res;

        } catch (Exception e) {
            Log.e(TAG, "update() " + tab, e);
            return 0;
        }
    }

    /**
     * Shared by all four data operations. It maps each match code to its table name and logs, then
     * returns null, for a null or unmatched URI.
     */
    private String getMatcherTable(Uri uri) {
        if (uri == null) {
            Log.e(TAG, "getMatcherTable(1) is null,");
            return null;
        }

        int type = mUriMatcher.match(uri);
        switch (type) {
            case CODE_CHAT_SINGLE: {
                return "t_chat_single";
            }
            case CODE_CHAT_GROUP: {
                return "t_chat_group";
            }
            case CODE_DYNA_MSG: {
                return "t_dyna_msg";
            }
            case CODE_UNREAD_MSG: {
                return "t_unread_msg";
            }
            case CODE_MEMBER: {
                return "t_member";
            }
            case CODE_SEARCH_KEY: {
                return "t_search_key";
            }
            case CODE_PLAY_STATUS: {
                return "t_play_status";
            }
            default: {
                Log.e(TAG, "getMatcherTable(2) is null,");
                return null;
            }
        }
    }
}
