/*
 * Constants shared with the watch-side content provider: its authority, table names, URI path ids,
 * the content URIs built from them, column names and column type fragments. Classes such as
 * SearchKey implement the interface so they can use these names unqualified when building queries.
 */
package com.selvolor.entity;

import android.net.Uri;

/**
 * 手表端列的相关信息
 */

public interface IWatchColumn {

    /**
     * 手表端内容提供者认证
     */
    String WATCH_AUTH = "com.onego.habit.auth";

    /**
     * 数据表名
     */
    String T_PLAY_STATUS = "t_play_status";
    String T_SEARCH_KEY = "t_search_key";
    String T_CHAT_SINGLE = "t_chat_single";
    String T_CHAT_GROUP = "t_chat_group";
    String T_DYNA_MSG = "t_dyna_msg";
    String T_UNREAD_MSG = "t_unread_msg";
    String T_MEMBER = "t_member";

    /**
     * Uri的id
     */
    String ID_PLAY_STATUS = "playStatus";
    String ID_SEARCH_KEY = "searchKey";
    String ID_CHAT_SINGLE = "chatSingle";
    String ID_CHAT_GROUP = "chatGroup";
    String ID_DYNA_MSG = "dynaMsg";
    String ID_UNREAD_MSG = "unReadMsg";
    String ID_MEMBER = "member";

    /**
     * Uri
     */
    Uri URI_PLAY_STATUS = Uri.parse("content://" + WATCH_AUTH + "/" + ID_PLAY_STATUS);
    Uri URI_SEARCH_KEY = Uri.parse("content://" + WATCH_AUTH + "/" + ID_SEARCH_KEY);
    Uri URI_CHAT_SINGLE = Uri.parse("content://" + WATCH_AUTH + "/" + ID_CHAT_SINGLE);
    Uri URI_CHAT_GROUP = Uri.parse("content://" + WATCH_AUTH + "/" + ID_CHAT_GROUP);
    Uri URI_DYNA_MSG = Uri.parse("content://" + WATCH_AUTH + "/" + ID_DYNA_MSG);
    Uri URI_UNREAD_MSG = Uri.parse("content://" + WATCH_AUTH + "/" + ID_UNREAD_MSG);
    Uri URI_MEMBER = Uri.parse("content://" + WATCH_AUTH + "/" + ID_MEMBER);

    /**
     * 所有表的公共字段
     */
    String CL_SUID = "cl_suid";     // 账户
    String CL_DEV_UID = "cl_dev_uid";   //设备
    String CL_LAST_MODIFY = "cl_last_modify";   // 最后修改时间

    /**
     * 播放状态表字段
     */

    // 播放状态
    String CL_PLAY_STATUS = "cl_play_status";

    // 搜索关键字
    String CL_KEY = "cl_key";

    /**
     * 单聊和群聊表字段
     */
    String CL_JID = "cl_jid";
    String CL_TUID = "cl_tuid";
    String CL_HEAD = "cl_head";
    String CL_NAME = "cl_name";
    String CL_MSG_ID = "cl_msg_id";     // 消息ID
    String CL_MSG_BODY = "cl_msg_body"; // 消息内容
    String CL_MSG_TYPE = "cl_msg_type"; // 消息类型
    String CL_MSG_SEND = "cl_msg_send"; // 消息发送者
    String CL_MSG_STATUS = "cl_msg_status"; // 消息状态
    /**
     * This column name keeps an upper-case R, unlike the other columns.
     */
    String CL_MSG_READ = "cl_msg_Read"; // 消息是否已读
    String CL_MSG_DUR = "cl_msg_dur"; // 消息时长
    String CL_MSG_PATH = "cl_msg_path";

    /**
     * 成员表字段
     */
    String CL_DEVICE = "cl_device"; // 绑定该好友的设备

    /*数据表字段类型*/
    String FIELD_TYPE_INT = " integer";
    String FIELD_TYPE_TEXT = " text";
}
