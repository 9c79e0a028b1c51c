/*
 * Sends a chat message to the server and reports the outcome through the abstract onSendResult,
 * which a subclass supplies. Voice messages are uploaded from their local path with their
 * duration; all other types are posted as JSON built from msg.getMsg(null). Either way, a result
 * code of 0 counts as sent, and a null result or any other code counts as failed.
 */
package com.selvolor.chat;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selvolor.entity.Result;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.Callback;
import com.selvolor.net.OkHttpManager;
import com.selvolor.tools.DataService;

public abstract class ChatSender implements IChatKey{
    private static final String TAG = "ChatSender";
    private AliOssService mAliOssService = AliOssService.getInstance();

    /**
     * Initialises the shared AliOssService instance with this context and user id when the sender
     * is built.
     */
    public ChatSender(Context context, String uid) {
        mAliOssService.init(context, uid);
    }
    public void send(final ChatMsg msg){//将咨询信息发送到服务端
        // The id and group flag are copied before the asynchronous call, so the result is reported
        // with the values the message had when it was sent.
        final long id = msg.id;
        final boolean isGroup = msg.isGroup;
        if (msg.type != ChatMsg.MSG_VOICE) {// 非语音消息
            String payload = msg.getMsg(null);
            // A null payload is reported as a failed send.
            if (payload == null) {
                Log.e(TAG,"send() msg is null." );
                onSendResult(isGroup, id, SEND_STATUS_FAIL);
                return;
            }
            Log.d(TAG,"send=" + payload );
            OkHttpManager.instance().postAsync(UrlConstant.SEND_MSG_URL, JSON.parseObject(payload), new Callback() {
                @Override
                public void onResponse(Result result) {
                    if (result == null ||result.getResultCode() != 0) { //服务端返回的状态不是0
                        Log.e(TAG,"onFailure() > " + (result == null ? null : result.toString()));
                        onSendResult(isGroup, id, SEND_STATUS_FAIL);
                        return;
                    }
                    onSendResult(isGroup, id, SEND_STATUS_OK);
                }
            });
        }else{//type=1 发送语音
            Log.i(TAG,"ChatSender send:" + id);
            DataService.uploadVoice(msg.path, msg.duration, new Callback() {
                @Override
                public void onResponse(Result result) {
                    if(result != null){
                        if (result.getResultCode() == 0) {
                            Log.i(TAG,"ChatSender send sucess:" + id);
                            onSendResult(isGroup, id, SEND_STATUS_OK);
                        } else {
                            Log.i(TAG,"ChatSender send fail:" + id + ";resultCode:" + result.getResultCode());
                            onSendResult(isGroup, id, SEND_STATUS_FAIL);
                        }
                    }else{
                        Log.i(TAG,"ChatSender send fail:" + id + ";network error");
                        onSendResult(isGroup, id, SEND_STATUS_FAIL);
                    }
                }
            });
        }
    }
    /**
     * Receives SEND_STATUS_OK or SEND_STATUS_FAIL for the message id: synchronously when the
     * payload is null, and otherwise from the network callback.
     */
    public abstract void onSendResult(boolean isGroup, long id, int state);


    public interface UploadCallBack{
        public void onError(int code, String msg);
        public void onSuccess();
    }
}
