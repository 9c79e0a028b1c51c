/*
 * Fetches the push messages this account missed from the server and hands them on for processing.
 * onHandleIntent chooses where to resume. If the logged-in uid differs from the stored push uid,
 * it restarts from index 0. Otherwise it uses the index and message id passed in the intent, or
 * the stored ones when neither was passed. getOffline then posts the request synchronously on the
 * IntentService worker thread, reschedules the compensation alarm with the duration the server
 * returns and stores it. It either forwards each returned message to MsgManageService with
 * from_ali false or, when none came back, stores the server's pushIndex and msgID as the new
 * resume point.
 */
package com.selvolor.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Result;
import com.selvolor.net.DataManager;
import com.selvolor.tools.SPUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MsgCompensateServeice extends IntentService {
    private static final String TAG = "MsgCompensateServeice";
    /**
     * The request body is always an empty JSON object, because the parameters travel in the query
     * string.
     */
    public static final MediaType JSONAPP = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client = new OkHttpClient();

    public MsgCompensateServeice() {
        super("MsgCompensateServeice");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null)
            return;

        // The stored push uid ties the saved index, id and duration to one account.
        long spUid = SPUtils.getInstance().getPushMsgUid(this);
        Long uid = DataManager.instance(this).getUserInfo(this).getUid();
        if (uid == null) {
            Log.e(TAG, "UserInfo.uid is null! ");
            return;
        }

        // A different account since the last run: the stored push state is dropped and fetching
        // restarts at index 0, message 0, with a duration of 120.
        if (uid != spUid) {
            SPUtils.getInstance().clearPushMsg(this);
            SPUtils.getInstance().setPushMsgUid(this, uid);
            getOffline(0, 0, 120);
            Log.i(TAG, "UserInfo.uid != push msg uid!");
            return;
        }

        int spIndex = intent.getIntExtra("push_msg_index", -1);
        long spMsgId = intent.getLongExtra("push_msg_msg_id", -1);
        int duration = SPUtils.getInstance().getPushMsgDuration(this);
        // The stored values are used only when both extras are absent, since each defaults to -1.
        // MsgManageService passes both extras when it detects skipped indices.
        if (spIndex < 0 && spMsgId < 0) {
            spIndex = SPUtils.getInstance().getPushMsgIndex(this);
            spMsgId = SPUtils.getInstance().getPushMsgId(this);
        }
        // A stored duration below 1 falls back to 120. This includes the -1 that MsgManageService
        // writes when it cancels the alarm.
        if (duration < 1)
            duration = 120;

        getOffline(spIndex, spMsgId, duration);
    }

    public void getOffline(int msgIndex, long msgId, int duration) {
        JSONObject jsonObject = new JSONObject();

        StringBuilder sb = new StringBuilder();
        // For index 5, id 77 and duration 120 this builds ?number=5&msgID=77&duration=120, which
        // is appended to the offline-message URL.
        sb.append("?number=");
        sb.append(msgIndex);
        sb.append("&msgID=");
        sb.append(msgId);
        sb.append("&duration=");
        sb.append(duration);
        Log.i(TAG, "sb = " + sb.toString());
        Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", "Android/" + Build.VERSION.SDK_INT);
        RequestBody body = RequestBody.create(JSONAPP, jsonObject.toJSONString());

        builder.url(Constants.GET_OFFLINE_MESSAGE + sb.toString()).post(body);

        // 添加 Token
        String accessToken = DataManager.instance().getUserInfo().getAccessToken();
        // Without a token the request is still sent, just without the Authorization header.
        if (accessToken != null) {
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }

        Request request = builder.build();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                Log.i(TAG, "response is not Successful");
                response.close();
                return;
            }

            String responseText = response.body().string();
            Log.i(TAG, "rlt = " + responseText);

            Result result = JSON.parseObject(responseText, Result.class);
            JSONObject dataObj = result.getData();
            if (dataObj == null) {
                Log.e(TAG, "dataObj is null!");
                return;
            }

            // The server's duration replaces the one passed in, and it is used both to reschedule
            // the alarm and as the stored value for the next run.
            duration = dataObj.getIntValue("duration");
            // 设置重新校正的 duration
            MyApplication.getInstance().setMsgCompenstateAlarm(duration);
            SPUtils.getInstance().setPushMsgDuration(this, duration);
            JSONArray msgArray = dataObj.getJSONArray("messageList");
            // Each message is processed by MsgManageService, which stores that message's index
            // itself, so no resume point is written here in this case.
            if (msgArray != null && !msgArray.isEmpty()) {
                int size = msgArray.size();
                for (int i = 0; i < size; i++) {
                    String msg = msgArray.getString(i);
                    // 交给 MsgManageService 处理 msg
                    this.startService(new Intent(this, MsgManageService.class).putExtra("push_msg", msg).putExtra("from_ali", false));
                }
            } else {
                // With nothing to deliver, the server's own pushIndex and msgID become the stored
                // resume point.
                msgIndex = dataObj.getIntValue("pushIndex");
                msgId = dataObj.getLongValue("msgID");
                SPUtils.getInstance().setPushMsgData(this, msgIndex, msgId);
            }

        } catch (IOException e) {
            // A network failure is only logged, and the alarm is not rescheduled on this path.
            e.printStackTrace();
        }
    }
}
