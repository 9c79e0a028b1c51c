/*
 * Sends device-related requests to the server: voice upload, song collect and uncollect,
 * push-to-play, play status, and habit add, update and delete. It also opens the system share
 * sheet. Every request except sharing takes the device uid from `DataManager`'s current device, so
 * a device must be selected first. Most calls build a JSON body and hand it to
 * `OkHttpManager.postAsync`. The voice upload instead runs a blocking multipart POST here, with
 * its own token refresh and token-expiry handling, and then passes the parsed `Result`, or null,
 * to the callback.
 */
package com.selvolor.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.entity.Constants;
import com.selvolor.entity.Habit;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.Result;
import com.selvolor.entity.UserInfo;
import com.selvolor.net.Callback;
import com.selvolor.net.DataManager;
import com.selvolor.net.OkHttpManager;
import com.selvolor.register.LoginActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DataService {

    private static final String TAG = "ChatSender";

    /**
     * Content type given to every file part of a multipart upload.
     */
    private static final MediaType MEDIA_OBJECT_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Sends the recording with its duration, using the stored access token. The upload blocks the
     * calling thread until the server answers.
     */
    public static void uploadVoice(String filePath, long duration, final Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("duration", duration);
        upLoadFile(Constants.URL_SEND_VOICE, DataManager.instance().getUserInfo().getAccessToken(), new File(filePath), params, callback);
    }


    /**
     * Builds a multipart form from params plus deviceUid and the file, POSTs it with a bearer
     * token, and calls callback.onResponse once at the end. It passes the parsed Result when the
     * HTTP status was successful, even if the result code reports an error, and null after an HTTP
     * error or an exception.
     */
    private static void upLoadFile(final String url, final String token, final File file, final HashMap<String, Object> params, final Callback callback) {
        Result result = null;
        try {
            // Adds to the caller's map in place. A key already present is overwritten.
            params.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
            params.put("file", file);

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            Set<String> keys = params.keySet();
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object object = params.get(key);

                // File values become file parts named after the file. Every other value is sent as
                // text through toString(), so a null value throws and ends in the catch block.
                if (object instanceof File) {
                    File f = (File) object;
                    builder.addFormDataPart(key, f.getName(), RequestBody.create(MEDIA_OBJECT_STREAM, f));
                } else {
                    builder.addFormDataPart(key, object.toString());
                }
            }

            //创建RequestBody
            RequestBody body = builder.build();

            //创建Request
            final Request request = new Request.Builder().url(url).addHeader("Authorization", "Bearer " + token)
                    .post(body).build();

            // 发送请求获取响应
            Response response = new OkHttpClient().newBuilder().writeTimeout(50, TimeUnit.SECONDS).build().newCall(request).execute();

            // 判断请求是否成功
            if (response.isSuccessful()) {
                // Reading the body as a string consumes and closes it.
                String responseString = response.body().string();
                Log.i(TAG, "upLoadFile(OK) result=" + responseString);
                Result parsed = JSON.parseObject(responseString, Result.class);

                // A returned access_token replaces the stored one, so later requests use the
                // refreshed token.
                if (parsed.getAccess_token() != null) {
                    UserInfo userInfo = DataManager.instance().getUserInfo();
                    userInfo.setAccessToken(parsed.getAccess_token());
                    DataManager.instance().storeUserInfo(userInfo);
                }


                if (parsed.getResultCode() != 0) {
                    //token失效
                    if (parsed.getResultCode() == 3) {
                        synchronized (DataManager.class) {   // one login screen, as in OkHttpManager
                            // Only while the user is still marked as logged in does this open the
                            // login screen (as a new task, since the context is the application)
                            // and log out. Later failures see the user logged out and do nothing.
                            if (DataManager.instance().getUserInfo().isLogin()) {
                                Intent intent = new Intent(MyApplication.getInstance(), LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("token_invalid");
                                MyApplication.getInstance().startActivity(intent);
                                DataManager.instance().logout();
                            }
                        }
                    } else {
                        // Any other non-zero code shows the server's message to the user.
                        ToastUtils.showLongToast(parsed.getMessage());
                    }
                }
                result = parsed;
            } else {
                Log.e(TAG, "network_error:" + url + " httpCode:" + response.code());
                ToastUtils.showLongToast(R.string.network_error);
                // An unsuccessful response is closed here because its body is never read.
                response.close();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, "network_error:" + url + " onResponse:" + e.getMessage(), e);
            } else {
                Log.e(TAG, "network_error:" + url + " onResponse", e);
            }
            // The toast tells a failure with a working connection apart from having no connection
            // at all.
            if (CommonUtil.isConnect(MyApplication.getInstance())) {
                ToastUtils.showLongToast(R.string.network_error);
            } else {
                ToastUtils.showLongToast(R.string.network_not_connnect);
            }
            Log.i(TAG, "uploadFile Exception:", e);
        }
        callback.onResponse(result);
    }


    /**
     * Sends song uids as numbers. A non-null list takes precedence over the single song m, and if
     * both are null an empty songList is sent. isCollect chooses the collect or the cancel
     * endpoint.
     */
    public static void onCollect(boolean isCollect, List<HabitMusic> musics, HabitMusic m, Callback callback) {
        JSONArray jsonArray = new JSONArray();
        if (musics != null) {
            for (HabitMusic music : musics) {
                // A song uid that is not numeric throws NumberFormatException before any request
                // is made.
                jsonArray.add(Long.valueOf(music.getSongUid()));
            }
        } else if (m != null) {
            jsonArray.add(Long.valueOf(m.getSongUid()));
        }
        JSONObject json = new JSONObject();
        json.put("songList", jsonArray);
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        String url = isCollect ? Constants.URL_ALBUM_SONG_COLLECT : Constants.URL_ALBUM_SONG_COLLECT_CANCEL;
        OkHttpManager.instance().postAsync(url, json, callback);
    }

    /**
     * Asks the current device to play one song. albumUid is sent as the isFavourite query
     * parameter while the song and device go in the body.
     */
    public static void pushMusic(long albumUid, HabitMusic m, Callback callback) {
        JSONObject json = new JSONObject();
        json.put("songUid", Long.valueOf(m.getSongUid()));
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        String url = Constants.URL_PUSH_PLAY_SONG + "?isFavourite=" + albumUid;
        OkHttpManager.instance().postAsync(url, json, callback);
    }

    /**
     * Passes an extra false flag to postAsync, unlike the other requests here.
     */
    public static void getPlayStatus(Callback callback) {
        JSONObject json = new JSONObject();
        json.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        OkHttpManager.instance().postAsync(Constants.URL_GET_PLAY_STATUS, json, callback, false);
    }

    public static void deleteHabit(Habit habit, Callback callback) {
        JSONObject jo = new JSONObject();
        jo.put("habitUid", habit.getHabitUid());
        OkHttpManager.instance().postAsync(Constants.URL_HABIT_DELETE, jo, callback);
    }

    /**
     * Builds one body for both adding and updating a habit. The time comes from the hour and
     * minute arguments and the other fields from the habit. isUpdate adds habitUid and enable and
     * chooses the update endpoint.
     */
    public static void editHabit(Habit habit, int hour, int minute, boolean isUpdate, Callback callback) {

        JSONObject jo = new JSONObject();
        jo.put("deviceUid", DataManager.instance().getCurrentDevice().getDeviceUid());
        jo.put("hour", hour);
        jo.put("minute", minute);
        jo.put("daysofweek", habit.getDaysofweek());
        jo.put("playType", habit.getPlayType());
        jo.put("title", habit.getTitle());
        jo.put("albumUid", habit.getAlbum().getAlbumUid());

        JSONArray jsonArray = new JSONArray();
        // Every entry of songUidList must be numeric, or Long.valueOf throws before any request is
        // made.
        for (String songUid : habit.songUidList) {
            jsonArray.add(Long.valueOf(songUid));
        }

        if (isUpdate) {
            jo.put("habitUid", habit.getHabitUid());
            jo.put("enable", habit.getEnable());
        }

        jo.put("songList", jsonArray);

        String url = isUpdate ? Constants.URL_HABIT_UPDATE : Constants.URL_HABIT_ADD;
        OkHttpManager.instance().postAsync(url, jo, callback);
    }

    /**
     * Opens the system chooser to share the address as plain text, with a fixed subject and
     * chooser title. The context must be able to start activities.
     */
    public static void shareLink(Context context, String address) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "f分享");
        shareIntent.putExtra(Intent.EXTRA_TEXT, address);
        context.startActivity(Intent.createChooser(shareIntent, "分享"));
    }

}
