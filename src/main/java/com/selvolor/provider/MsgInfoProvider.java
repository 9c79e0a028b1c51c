/*
 * Exposes the push_msg table through a ContentProvider so other components can query, insert,
 * update and delete rows by content URI. Every operation first maps the URI through a matcher that
 * knows only the authority plus table name. Any other URI makes delete and update return -1 and
 * insert and query return null. Matched calls go straight to the shared MsgDataDBHelper database,
 * passing selection, arguments and values through unchanged.
 */
package com.selvolor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MsgInfoProvider extends ContentProvider implements IPushMsgInterface {

    private static final String TAG = MsgInfoProvider.class.getSimpleName();

    private static final int CODE_PUSH_MSG_TABLE = 1;

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the exact table path matches; a path with a row id appended, such as the URI insert
        // returns, is rejected by every operation.
        mUriMatcher.addURI(IPushMsgInterface.PUSH_MSG_AUTHORITY, TABLE_NAME, CODE_PUSH_MSG_TABLE);
    }

    private MsgDataDBHelper mMsgDataDBHelper;


    @Override
    public boolean onCreate() {
        // Only the helper is fetched here; SQLiteOpenHelper opens the file on the first
        // getWritableDatabase call.
        mMsgDataDBHelper = MsgDataDBHelper.getInstance(getContext());
        Log.i(TAG, "onCreate");
        return true;
    }

    /**
     * Returns TABLE_NAME for a matching URI and null for a null or unmatched one; callers test the
     * result with TextUtils.isEmpty.
     */
    private String getMatcherTable(Uri uri) {
        String result = null;
        if (uri == null ){
            Log.e(TAG, "getMatcherTable uri is null,");
            return result ;
        }
        int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case CODE_PUSH_MSG_TABLE:
                result = TABLE_NAME ;
                break ;
            default:
                Log.e(TAG, "getMatcherTable(2) is null,");
                break ;
        }
        return result ;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getMatcherTable(uri);
        if(TextUtils.isEmpty(tableName)){
            // -1 marks an unknown URI, which keeps it apart from a result of 0 rows deleted.
            return -1 ;
        }

        SQLiteDatabase db = mMsgDataDBHelper.getWritableDatabase();
        return db.delete(tableName, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getMatcherTable(uri);
        // id stays -1 when the URI does not match, when insert reports failure (for example a
        // duplicate msg_index and user_id pair against the unique constraint), or when anything is
        // thrown, and each of these ends in null.
        long id = -1;
        try {
            Log.i(TAG, "insert, tableName = "+tableName);
            if(TextUtils.isEmpty(tableName)){
                return null ;
            }

            SQLiteDatabase db = mMsgDataDBHelper.getWritableDatabase();
            id = db.insert(tableName, null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure is treated as a failed insert
        } finally {
            Log.i(TAG, "insert, id = "+id);
        }

        if (id == -1) {
            return null;
        }
        // Success returns the given URI with the new row id appended, e.g. id 7 adds "/7" to the
        // table URI.
        return ContentUris.withAppendedId(uri, id);

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName = getMatcherTable(uri);
        if(TextUtils.isEmpty(tableName)){
            return null ;
        }

        SQLiteDatabase db = mMsgDataDBHelper.getWritableDatabase();
        // A null selection returns every row, and a null sortOrder leaves ordering to SQLite.
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tableName = getMatcherTable(uri);
        if(TextUtils.isEmpty(tableName)){
            return -1 ;
        }

        SQLiteDatabase db = mMsgDataDBHelper.getWritableDatabase();
        // Returns the number of rows changed; the -1 above means the URI did not match.
        return db.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Returns the URI path minus its first character, e.g. "/push_msg" becomes "push_msg".
     */
    private String getTableName(Uri uri) {
        if (uri == null ) {
            return null ;
        }
        String path = uri.getPath();
        return path.substring(1) ;
    }

}
