/*
 * Constants shared by the helper and the provider: the database file, table and column names, and
 * a content URI built from the authority and table name.
 */
package com.selvolor.provider;

import android.net.Uri;

public interface IPushMsgInterface {

    String PUSH_MSG_AUTHORITY = "com.selvolor.provider.msginfo";

    String DB_NAME = "push_msg_data.db";
    String TABLE_NAME = "push_msg";

    String COLUMN_MSG_INDEX = "msg_index";
    String COLUMN_MSG_ID = "msg_id";
    String COLUMN_USER_ID = "user_id";

    Uri PUSH_MSG_CONTENT_URI = Uri.parse("content://" + PUSH_MSG_AUTHORITY + "/" + TABLE_NAME);
}
