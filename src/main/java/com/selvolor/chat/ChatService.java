/*
 * Background service that holds the chat lists in memory and carries out commands sent to it by
 * intent, answering through local broadcasts. gMsgList holds the current group's messages and
 * sMsgList the single chat between the user and the current device. Both are filled from the
 * content provider by loadIdInfo and the load-more commands, and extended as pushed messages
 * arrive. New and updated messages go to ChatAction for storing and sending, and send results come
 * back through the ChatSender subclass to update the matching list entry. Exiting trims both
 * lists, mutes refresh broadcasts, and stops the service three seconds later unless a single-chat
 * load cancels it.
 */
package com.selvolor.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvolor.family.MemberUtil;
import com.selvolor.net.DataManager;

import java.util.ArrayList;

public class ChatService extends Service implements IChatKey {
    private static final String TAG = "ChatService";
    private static final int MAX_SHOW_NUM = 20;
    private String sUid;
    private ChatAction mChatAction;
    private String tUid;
    private String mJid;
    private final ArrayList<ChatMsg> gMsgList = new ArrayList<>();
    private final ArrayList<ChatMsg> sMsgList = new ArrayList<>();
    private String mVoiceRootDir;
    private Handler mHandler = new Handler();
    private boolean isExited;
    private Runnable mExitRun  = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    private MemberUtil mMemberUtil;

    @Override
    public void onCreate(){
        // Ids are loaded before the ChatSender is built because its constructor takes sUid; voice
        // files for sending live under voice_send/ in the files directory.
        ChatMsg.updateStatus(this);
        Log.d(TAG, "onCreate()");
        loadIdInfo();
        ChatSender chatSender = new ChatSender(this, sUid) {
            @Override
            public void onSendResult(boolean isGroup, long id, int state) {
                ArrayList<ChatMsg> list = isGroup ? gMsgList : sMsgList;
                if (doSendResult(id, state, list)) refresh(isGroup, 0);
            }
        };
        this.mVoiceRootDir = getFilesDir().getPath() + "/voice_send/";
        ChatDBStore store = new ChatDBStore(getContentResolver(), mVoiceRootDir);
        mChatAction = new ChatAction(store, chatSender);
        mMemberUtil = new MemberUtil(this);
    }

    /**
     * Returns true when a sent message with this id is in the given list; that message gets the
     * new status, is marked for a status column update and is handed to ChatAction. Otherwise the
     * row is updated directly, a refresh broadcast carries the id and status (always flagged as
     * group), and false is returned so no list refresh follows.
     */
    private boolean doSendResult(long id, int state, ArrayList<ChatMsg> list) {

        ChatMsg find = null;
        for (ChatMsg cm : list) {
            if (cm.isSend && id == cm.id) {
                find = cm;
                break;
            }
        }
        if (find != null) {
            Log.d(TAG, "onSendResult() cm is same.");
            find.updateCol = "cl_msg_status";
            find.status = state;
            mChatAction.putMsg(find);
            return true;
        }

        ChatMsg.update(getContentResolver(), id, state);
        Log.e(TAG, "doSendResult() not find ChatMsg. id =" + id);
        Intent intent = new Intent("action.refresh.msg");
        intent.putExtra("k_group", true);
        intent.putExtra("k_ac", AC_LOAD_SEND_STATUS);
        intent.putExtra("cl_msg_status", state);
        intent.putExtra("cl_msg_id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command and goes straight to the superclass.
        if (intent == null) return super.onStartCommand(null, flags, startId);
        int cmd = intent.getIntExtra("k_cmd", 0);
        Log.d(TAG, "onStartCommand() cmd = " + cmd);
        switch (cmd) {
            case CMD_SEND_MSG:
            case CMD_UPDATE_MSG:
                ChatMsg cm = intent.getParcelableExtra("k_msg");
                // Only a new send gets the current user, device and group ids; an update keeps
                // what the message already has.
                setIdInfo(cm, cmd == CMD_SEND_MSG);
                mChatAction.putMsg(cm);
                break;
            case CMD_PUSH_CHAT_MSG://有新消息
                cm = intent.getParcelableExtra("k_msg");//接收的消息
                // A pushed message is shown only when it belongs to this user and to the open
                // group or device, but it is stored in every case.
                if (sUid.equals(cm.sUid)) {//属于当前用户
                    if (cm.isGroup) {//是群组消息
                        if (mJid.equals(cm.jid)) {//属于当前群组
                            gMsgList.add(cm);
                            refresh(true, AC_LOAD_RECEIVE_MSG);
                        }
                    } else {
                        if (tUid.equals(cm.tUid)) {//当前设备跟这个消息的tUid相同
                            sMsgList.add(cm);
                            refresh(false, AC_LOAD_RECEIVE_MSG);
                        }
                    }
                }
                mChatAction.putMsg(cm);
                break;
            case CMD_LOAD_GROUP_MSG:
                loadIdInfo();
                // The list is broadcast from the handler 200 ms later, so it carries whatever the
                // list holds at that moment.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("action.load.group.msg");
                        intent.putExtra("k_list", gMsgList);
                        LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(intent);
                    }
                }, 200);
                break;
            case CMD_LOAD_SINGLE_MSG:
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reopening a single chat undoes an exit: refreshes resume and the pending
                        // stopSelf is cancelled. Group loads do not do this.
                        isExited = false;
                        mMemberUtil.loadMember();
                        mHandler.removeCallbacks(mExitRun);
                        Intent intent = new Intent("action.load.single.msg");
                        intent.putExtra("k_list", sMsgList);
                        intent.putExtra("k_path", mVoiceRootDir);
                        intent.putExtra("k_uid", sUid);//当前用户id
                        LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(intent);
                    }
                }, 200);
                break;
            case CMD_LOAD_MORE_GROUP_MSG:
                int oldSize = gMsgList.size();
                ChatMsg.queryGroup(getContentResolver(), gMsgList, mJid);
                int action = AC_LOAD_MORE_DISABLE;
                // A query that adds exactly 20 rows keeps load-more on; going from 20 to 32
                // messages adds 12 and turns it off.
                if (gMsgList.size() - oldSize == MAX_SHOW_NUM)
                    action = AC_LOAD_MORE_ENABLE;
                refresh(true, action);
                break;
            case CMD_LOAD_MORE_SINGLE_MSG:
                oldSize = sMsgList.size();
                ChatMsg.querySingle(getContentResolver(), sMsgList, sUid, tUid);
                Log.d(TAG, "CMD_LOAD_MORE_SINGLE_MSG() >> size=" + sMsgList.size());
                action = AC_LOAD_MORE_DISABLE;
                if (sMsgList.size() - oldSize == MAX_SHOW_NUM)
                    action = AC_LOAD_MORE_ENABLE;
                refresh(false, action);
                break;
            case CMD_EXIT_CHAT:
                while (gMsgList.size() > MAX_SHOW_NUM) gMsgList.remove(0);
                while (sMsgList.size() > MAX_SHOW_NUM) sMsgList.remove(0);
                isExited = true;
                // stopSelf runs after 3000 ms unless CMD_LOAD_SINGLE_MSG removes this callback
                // first.
                mHandler.postDelayed(mExitRun, 3000);
                break;
            default:
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Pending loads and the exit callback are dropped so none of them runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mMemberUtil.destroy();
        mChatAction.stop();
    }

    /**
     * 通知Activity刷新UI
     */
    private void refresh(boolean isGroup, int action) {
        // Once the chat has exited, no refresh is sent until a single-chat load clears the flag.
        if (isExited) {
            Log.d(TAG, "refresh() isExited=true");
            return;
        }
        Intent intent = new Intent("action.refresh.msg");
        intent.putExtra("k_group", isGroup);
        intent.putExtra("k_ac", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The group list is kept only if it already belongs to the current group; a different device
     * clears it before a new query. The single list is queried afresh each time.
     */
    private void loadIdInfo() {//加载当前设备和用户的id，并查询消息
        tUid = DataManager.instance().getCurrentDevice().getDeviceUid()+"";//设备的id
        final String jid = tUid;
        // When the device id has not changed and the group list already starts with a message of
        // this group, the method returns here, before sUid is read or either list is queried
        // again.
        if (jid.equals(mJid)) {
            if (gMsgList.size() >= 1) {
                ChatMsg gm = gMsgList.get(0);
                if(mJid.equals(gm.jid)){
                    return;
                }
                gMsgList.clear();
            }
        } else {
            mJid = jid;
            gMsgList.clear();
        }
        sUid = "" + DataManager.instance().getUserInfo().getUid();//用户的uid
        // Empty ids are replaced by fixed placeholder strings, so the queries and equals checks
        // never get an empty value.
        sUid = TextUtils.isEmpty(sUid) ? "suid" : sUid;
        tUid = TextUtils.isEmpty(tUid) ? "tUid" : tUid;
        mJid = TextUtils.isEmpty(mJid) ? "mJid" : mJid;
        Log.d(TAG, "querySingle() sUid=" + sUid + ", tUid=" + tUid + ", mJid=" + mJid);

        sMsgList.clear(); // queried afresh: no rows of another device, none twice
        ChatMsg.querySingle(getContentResolver(), sMsgList, sUid, tUid);
        ChatMsg.queryGroup(getContentResolver(), gMsgList, mJid);
        Log.d(TAG, "gSize=" + gMsgList.size() + ", sSize=" + sMsgList.size());
    }

    private void setIdInfo(ChatMsg cm, boolean setBody) {
        if(setBody) {
            cm.sUid = sUid;
            cm.tUid = tUid;
            ArrayList<ChatMsg> list;
            if (cm.isGroup) {
                cm.jid = mJid;
                list = gMsgList;
            } else {
                list = sMsgList;
            }
            //同步列表中相同id的已发送消息
            for (int i = list.size() - 1; i >= 0; i--) {
                ChatMsg msg = list.get(i);
                if (msg.id == cm.id && msg.isSend) {//id相同并且是发出去的消息
                    msg.jid = cm.jid;
                    msg.sUid = sUid;
                    msg.tUid = tUid;
                    break;
                }
            }
        }
    }
}
