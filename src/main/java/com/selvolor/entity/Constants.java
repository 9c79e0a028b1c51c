/*
 * Gathers shared string keys, action names and the server endpoint URLs in one static holder. Most
 * endpoint URLs are built by joining HOST, which is read from a string resource when the class
 * loads, to a fixed API path. Because of that, the class should first be touched only after the
 * application instance can serve resources. Only the text of these values matters to code that
 * compares against them. Changing one changes what every sender and receiver of that text must
 * agree on.
 */
package com.selvolor.entity;

import com.selvolor.MyApplication;
import com.selvolor.R;

public class Constants {

    /**
     * These plain strings carry no behavior of their own. Any two pieces of code match only when
     * they use exactly the same text.
     */
    public static final String CLEAR_ACTIVITY_ACTION = "clear_activity_action";
    public static final String BIND_AGRESS_ACTION = "bind_agress_action";
    public static final String BIND_REFUSE_ACTION = "bind_refuse_action";
    public static final String CLEAR_ACTIVITY_TYPE = "clear_type";
    public static final String TOKEN_INVALID = "token_invalid";

    /**
     * These keys and actions are compared by value, so renaming one changes the text seen on both
     * sides of a message.
     */
    public static final String ACTION_DEVICE_UPDATE = "action_device_update";
    public static final String SWITCH_DEVICE = "switch_device";
    public static final String DEVICE_STATE = "device_state";
    public static final String LOGIN_NOTICE_MESSAGE = "login_notice_message";
    public static final String FROM_NOTIFICATION = "fromNotification";
    public static final String PL = "pl";

    /**
     * A notification channel is identified by its id string, so changing this value makes a
     * different channel from the one already created.
     */
    public static final String NOTIFICATION_CHANNEL_ID          = "1";
    public static final String NOTIFICATION_CHANNEL_NAME        = "watch";

    /**
     * Unlike most keys here, these two carry a package-style prefix. Receivers must match the full
     * string.
     */
    public static final String MSG_COMPENSTATE_ALARM_ACTION     = "com.onego.push.MSG_COMPENSTATE_ALARM_ACTION";
    public static final String MSG_COMPENSTATE_NOTIFICATION     = "com.onego.push.MSG_COMPENSTATE_NOTIFICATION";

    public static final String UPDATE_WATCH_STATE_KEY = "update_watch_state_key";

    public static final String UPDATE_WATCH_STATE_ACTION = "update_watch_state_action";
    public static final String DEVICES_SP_NAME = "devices_sp_name";
    public static final String DEVICES_SP_ACTION = "devices_sp_action";
    /**
     * The field name and its string value differ, so matching code has to use the value, not the
     * name.
     */
    public static final String LOCAL_BROADCAST_UPDATE_DEVICE_LIST = "update_devices_action";
    /**
     * These extra keys only label values stored under them, and reading code must use the same
     * keys.
     */
    public static final String PUSH_MSG = "push_msg";
    public static final String PUSH_MSG_DATA = "push_msg_data";
    public static final String PUSH_MSG_FROM_ALI = "from_ali";
    public static final String PUSH_MSG_INDEX = "push_msg_index";
    public static final String PUSH_MSG_ID = "push_msg_msg_id";
    public static final String PUSH_MSG_UID = "push_msg_uid";
    public static final String PUSH_MSG_DURATION = "push_msg_duration";
    public static final String LOCAL_BROADCAST_PLAY_STATUS_CHANGE = "play_status_change";

    /**
     * Two separate action strings, so a listener for one will not receive the other.
     */
    public static final String HABIT_UPDATE = "habit_update";
    public static final String HABIT_DELETE = "habit_delete";

    /**
     * The key and the action have different texts; one labels content and the other names the
     * event.
     */
    public static final String TOAST_CONTENT = "toast_content";
    public static final String SHOW_TOAST = "show_toast";

    /**
     * Read once from the watch_server_host resource when the class loads. Every derived URL below
     * copies its value at that point, so HOST should carry no trailing slash, or the joins would
     * give a double slash. For example, a host value of h makes LOGIN_URL equal to
     * h/api/auth/login.
     */
    private static String HOST                  = MyApplication.getInstance().getString(R.string.watch_server_host);

    /**
     * These URLs are public and not final, so they can be reassigned. Reassigning one replaces
     * only that field, because each was built from HOST once, at class load.
     */
    public static String SEND_VERIFYCODE_URL    = Constants.HOST + "/api/auth/sendVerifyCode";
    public static String VERIFYCODE_URL         = Constants.HOST + "/api/auth/verifyCode";
    public static String REGISTER_URL           = Constants.HOST + "/api/auth/register";
    public static String LOGIN_URL              = Constants.HOST + "/api/auth/login";
    public static String THIRD_LOGIN_URL        = Constants.HOST + "/api/auth/thirdLogin";
    public static String LOGOUT_URL             = Constants.HOST + "/api/auth/logout";
    public static String RESETPWD_URL           = Constants.HOST + "/api/auth/resetPW";
    public static String GET_BIND_DEV_URL       = Constants.HOST + "/api/bind/getBindDev";
    public static String BIND_DEV_URL           = Constants.HOST + "/api/bind/bindDev";
    public static String UNBIND_DEV_URL         = Constants.HOST + "/api/bind/unBindDev";
    public static String CONFIRM_BIND_DEV_URL   = Constants.HOST + "/api/bind/confirmBindDev";
    public static String REFUSE_BIND_DEV_URL   = Constants.HOST + "/api/bind/refuseBindDev";
    public static String GET_CONTACTS_URL       = Constants.HOST + "/api/bind/getContacts";
    public static String GET_BABY_INFO_URL      = Constants.HOST + "/api/bind/getBabyInfo";
    public static String SET_BABY_INFO_URL      = Constants.HOST + "/api/bind/setBabyInfo";

    /**
     * This one does not use HOST. It ends in a question mark so callers can append query
     * parameters directly.
     */
    public static String GET_WX_OPENID          = "https://api.weixin.qq.com/sns/oauth2/access_token?";

    /**
     * From here on the derived URLs are final. They stay at the value built from HOST when the
     * class loaded.
     */
    public static final String CHECK_UPDATE     = Constants.HOST + "/api/version/appCheck";
    public static final String CHECK_DEVICE_UPDATE = Constants.HOST + "/api/version/deviceCheck";
    public static final String PUSH_DEVICE_UPDATE = Constants.HOST + "/api/version/deviceUpdate";
    public static final String SET_DEV_PICTURE  = Constants.HOST + "/api/bind/setDevicePicture";

    public static final String SET_CUSTOM_PICTURE  = Constants.HOST + "/api/auth/setCustomPicture";
    public static final String GET_CUSTOM_PICTURE = Constants.HOST + "/api/auth/getCustomPicture";

    public static final String GET_BANNER_LIST  = Constants.HOST + "/api/banner/list";
    public static final String GET_DEVICE_STATE = Constants.HOST + "/api/device/getStatus";
    public static final String UPLOAD_DEVICE_LOG = Constants.HOST + "/api/device/uploadLog";
    public static final String GET_OFFLINE_MESSAGE = Constants.HOST + "/api/auth/getOffline";
    public static final String URL_ALBUM_TYPE_LIST = Constants.HOST + "/api/album/typeList";
    public static final String URL_ALBUM_LIST = Constants.HOST + "/api/album/list";
    public static final String URL_ALBUM_SONG_LIST = Constants.HOST + "/api/album/songList";
    public static final String URL_ALBUM_SONG_COLLECT = Constants.HOST + "/api/favorite/addSong";
    public static final String URL_ALBUM_SONG_COLLECT_CANCEL = Constants.HOST + "/api/favorite/deleteSong";
    public static final String URL_HABIT_ADD = Constants.HOST + "/api/habit/add";
    public static final String URL_HABIT_LIST = Constants.HOST + "/api/habit/list";
    public static final String URL_HABIT_DELETE = Constants.HOST + "/api/habit/delete";
    public static final String URL_HABIT_UPDATE = Constants.HOST + "/api/habit/update";
    public static final String URL_PUSH_PLAY_SONG = Constants.HOST + "/api/album/songPlay";
    public static final String URL_GET_PLAY_STATUS = Constants.HOST + "/api/album/getPlayStatus";
    public static final String URL_SEARCH_KEY = Constants.HOST + "/api/album/search";
    public static final String URL_SEARCH_REFER = Constants.HOST + "/api/album/searchSuggest";
    public static final String URL_PUSH_PLAY_CMD = Constants.HOST + "/api/album/songPlayCommand";
    public static final String URL_SEND_VOICE = Constants.HOST + "/api/chat/sendToDevice";
    /**
     * These page addresses are fixed strings, independent of the server host resource.
     */
    public static final String HELP_URL = "https://app.example/help.html";
    public static final String MY_MARKET_URL = "https://shop.example/market";
    public static final String SERVICE_AGREEMENT_URL = "https://app.example/agreement.html";

}
