/*
 * Sends the app's HTTP requests through OkHttp and turns each reply into a Result for a Callback.
 * postAsync posts a JSON body carrying a version field and an optional Bearer token.
 * upLoadFileAsync posts a multipart form with a device id and a file. Both run asynchronously on a
 * fresh client and show a toast for transport or HTTP failures. Both store any access_token the
 * server returns in DataManager, treat result code 3 as an ended session, and finally hand the
 * callback either the parsed Result or null.
 */
package com.selvolor.net;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.entity.Result;
import com.selvolor.entity.UserInfo;
import com.selvolor.register.LoginActivity;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpManager
{
    /**
     * Content type of every postAsync body, so the JSON text is sent as UTF-8.
     */
    public static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");
    private final String TAG = OkHttpManager.class.getSimpleName();
    /**
     * Shared instance returned by instance(), created on its first call.
     */
    private static volatile OkHttpManager mOkHttpManager;
    /**
     * Content type of the file part in an upload.
     */
    private static final MediaType MEDIA_OBJECT_STREAM = MediaType.parse("application/octet-stream");


    /**
     * Builds a new client for each call. NO_PROXY makes it connect directly even when the device
     * has a proxy set, and connect, write and read each get a 30-second limit. The upload path
     * starts from this client and raises only the write limit.
     */
    private OkHttpClient newOkHttpClient()
    {
        return new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Returns the shared manager, creating it when none exists yet.
     */
    public static OkHttpManager instance()
    {
        if (null == mOkHttpManager)
        {
            mOkHttpManager = new OkHttpManager();
        }

        return mOkHttpManager;
    }

    public OkHttpManager()
    {

    }

    /**
     * Gives "Android/" plus the SDK level, so API 30 yields "Android/30". Only postAsync sends it.
     */
    private String getUserAgent()
    {
        int versionCode = Build.VERSION.SDK_INT;
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("Android");
        userAgent.append("/");
        userAgent.append(versionCode);
        return userAgent.toString();
    }

    /**
     * Posts with the stored access token and error toasts on; the five-argument form does the
     * work.
     */
    public void postAsync(final String url, JSONObject jsonObject, com.selvolor.net.Callback callback)
    {
        String accessToken = DataManager.instance().getUserInfo().getAccessToken();
        postAsync(url, jsonObject, accessToken, callback, true);
    }

    /**
     * Posts with the given token, which may be null to send no Authorization header, and with
     * error toasts on.
     */
    public void postAsync(final String url, JSONObject jsonObject, String postToken, com.selvolor.net.Callback callback)
    {
        postAsync(url, jsonObject, postToken, callback, true);
    }


    /**
     * Posts with the stored access token and lets the caller turn off the toast for a nonzero
     * result code.
     */
    public void postAsync(final String url, JSONObject jsonObject, com.selvolor.net.Callback callback,
                          boolean showErrorMessage)
    {
        String accessToken = DataManager.instance().getUserInfo().getAccessToken();
        postAsync(url, jsonObject, accessToken, callback, showErrorMessage);
    }

    /**
     * Reports back through callback once per request, with the parsed Result or null.
     * showErrorMessage only governs the server-message toast; timeout, network and HTTP toasts
     * still show.
     */
    public void postAsync(final String url, JSONObject jsonObject, String postToken, final com.selvolor.net.Callback callback,
                          final boolean showErrorMessage)
    {
        // A null body becomes an empty object so the version field can still be sent.
        if (jsonObject == null)
        {
            jsonObject = new JSONObject();
        }

        // Every body gets appVersion 20. This writes into the caller's object, so the caller sees
        // the field after the call.
        jsonObject.put("appVersion", 20);

        final Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", getUserAgent());

        RequestBody requestBody = RequestBody.create(MEDIA_JSON, jsonObject.toJSONString());

        builder.url(url).post(requestBody);

        // A null token sends no Authorization header at all.
        if (postToken != null)
        {
            builder.addHeader("Authorization", "Bearer " + postToken);
        }

        Request request = builder.build();
        OkHttpClient okHttpClient = newOkHttpClient();
        // enqueue returns at once; both handlers below run later on an OkHttp worker thread, not
        // the caller's.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                Log.e(TAG, "network_error:" + url + " onFailure:" + e.getMessage());

                // The toast tells three cases apart: a timeout, a failure while a network is
                // reported up, and no network at all.
                if (e instanceof SocketTimeoutException)
                {
                    ToastUtils.showLongToast(R.string.network_timeout);
                }
                else if (CommonUtil.isConnect(MyApplication.getInstance()))
                {
                    ToastUtils.showLongToast(R.string.network_error);
                }
                else
                {
                    ToastUtils.showLongToast(R.string.network_not_connnect);
                }
                // The callback still learns of the failure, with a null Result.
                callback.onResponse(null);
            }

            @Override
            public void onResponse(Call call, final Response response)
            {
                Result result = null;
                try
                {
                    // Only 2xx replies are parsed; any other code gets a generic toast and a null
                    // Result.
                    if (response.isSuccessful())
                    {
                        Log.i(TAG, "onResponseSuccess:" + url);
                        String body = response.body().string();
                        // A body that cannot be parsed into a Result throws and ends in the catch
                        // with a null Result.
                        Result parsed = JSON.parseObject(body, Result.class);

                        //update token
                        if (parsed.getAccess_token() != null)
                        {
                            // Any reply may carry a new token. It replaces the stored one before
                            // the result code is checked, so the next request already uses it.
                            UserInfo userInfo = DataManager.instance().getUserInfo();
                            userInfo.setAccessToken(parsed.getAccess_token());
                            DataManager.instance().storeUserInfo(userInfo);
                        }
                        // Nonzero codes still reach the callback as the parsed Result; only code 3
                        // and the optional toast differ.
                        if (parsed.getResultCode() != 0)
                        {
                            // Code 3 is treated as an expired session: open screens are closed,
                            // login is started and local user data is cleared. This only happens
                            // while logged in, and check and logout hold one lock, so parallel
                            // requests failing the same way do not open login twice.
                            if (parsed.getResultCode() == 3)
                            {
                                synchronized (DataManager.class)
                                {
                                    if (DataManager.instance().getUserInfo().isLogin())
                                    {
                                        //发送关闭广播
                                        Intent finishBroadcast = new Intent("clear_activity_action");
                                        MyApplication.getInstance().sendBroadcast(finishBroadcast);

                                        Intent loginIntent = new Intent(MyApplication.getInstance(), LoginActivity.class);
                                        // NEW_TASK is required because the activity is started
                                        // from the application context, not from an activity.
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        loginIntent.setAction("token_invalid");
                                        MyApplication.getInstance().startActivity(loginIntent);

                                        DataManager.instance().logout();
                                    }
                                }
                            }
                            else if (showErrorMessage)
                            {
                                // Shows the server's own message, and only when the caller left
                                // showErrorMessage on.
                                ToastUtils.showLongToast(parsed.getMessage());
                            }
                        }
                        result = parsed;
                    }
                    else
                    {
                        Log.e(TAG, "network_error:" + url + " httpCode:" + response.code());
                        ToastUtils.showLongToast(R.string.network_error);
                    }
                }
                catch (Exception e)
                {
                    // Some exceptions have no message, so the log line drops that part rather than
                    // print null.
                    if (e.getMessage() != null)
                    {
                        Log.e(TAG, "network_error:" + url + " onResponse:" + e.getMessage(), e);
                    }
                    else
                    {
                        Log.e(TAG, "network_error:" + url + " onResponse", e);
                    }
                    ToastUtils.showLongToast(R.string.network_error);
                }
                finally
                {
                    // Closing here frees the connection on every path, a parse failure included,
                    // before the callback runs.
                    response.close();
                }

                // Reached on every path of this handler; result is null unless a 2xx body parsed.
                callback.onResponse(result);
            }
        });
    }

    /**
     * Answers the callback with null at once when there is no token or the file is missing.
     */
    public void upLoadFileAsync(String requestUrl, String filePath, long deviceUid, com.selvolor.net.Callback callback)
    {
        String accessToken = DataManager.instance().getUserInfo().getAccessToken();
        if (TextUtils.isEmpty(accessToken))
        {
            Log.e(TAG, "upLoadFileAsync, access_token is null!");
            callback.onResponse(null);
            return;
        }

        File outFile = new File(filePath);
        if (!outFile.exists())
        {
            Log.e(TAG, "upLoadFileAsync, outFile not exist!");
            callback.onResponse(null);
            return;
        }

        // Past these checks, the callback runs on an OkHttp worker thread instead of the caller's.
        upLoadFileAsync(requestUrl, accessToken, outFile, deviceUid, callback);
    }

    /**
     * Builds the form, posts it, and handles the reply like postAsync, with these differences: no
     * User-Agent header or appVersion field, and a 50-second write limit. There is also no toast
     * for a nonzero result code, and code 3 is handled without the lock or the closing broadcast.
     */
    private void upLoadFileAsync(final String requestUrl, String accessToken, File outFile, long deviceUid,
                                 final com.selvolor.net.Callback callback)
    {
        // In this raw map a File value becomes a file part and any other value its toString, so
        // deviceUid 42 is sent as "42". HashMap keeps no set order, so the order of the two parts
        // is not fixed.
        HashMap params = new HashMap();
        params.put("deviceUid", deviceUid);
        params.put("file", outFile);
        MultipartBody.Builder reqBuilder = new MultipartBody.Builder();
        reqBuilder.setType(MultipartBody.FORM);
        for (Object keyObj : params.keySet())
        {
            String key = (String) keyObj;
            Object obj = params.get(key);
            if (obj instanceof File)
            {
                File file = (File) obj;
                // The file part carries the file's own name and is streamed as octet-stream.
                reqBuilder.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_OBJECT_STREAM, file));
            }
            else
            {
                reqBuilder.addFormDataPart(key, obj.toString());
            }
        }
        RequestBody requestBody = reqBuilder.build();

        Request request = new Request.Builder().url(requestUrl)
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(requestBody).build();

        // newBuilder keeps the 30-second connect and read limits and raises only the write limit,
        // leaving more time to send a large file.
        OkHttpClient okHttpClient = newOkHttpClient().newBuilder()
                .writeTimeout(50, TimeUnit.SECONDS)
                .build();

        okHttpClient.newCall(request)
                .enqueue(new okhttp3.Callback()
                {
                    @Override
                    public void onFailure(Call call, final IOException e)
                    {
                        Log.e(TAG, "network_error:" + requestUrl + " " + e.getMessage());
                        // Same three-way toast as postAsync; the callback then gets null.
                        if (e instanceof SocketTimeoutException)
                        {
                            ToastUtils.showLongToast(R.string.network_timeout);
                        }
                        else if (CommonUtil.isConnect(MyApplication.getInstance()))
                        {
                            ToastUtils.showLongToast(R.string.network_error);
                        }
                        else
                        {
                            ToastUtils.showLongToast(R.string.network_not_connnect);
                        }
                        callback.onResponse(null);
                    }

                    @Override
                    public void onResponse(Call call, final Response response)
                    {
                        Result result = null;
                        try
                        {
                            if (response.isSuccessful())
                            {
                                Log.i(TAG, "onResponseSuccess:" + requestUrl);
                                String body = response.body().string();
                                Result parsed = JSON.parseObject(body, Result.class);

                                // A returned token replaces the stored one, as in postAsync.
                                if (parsed.getAccess_token() != null)
                                {
                                    UserInfo userInfo = DataManager.instance().getUserInfo();
                                    userInfo.setAccessToken(parsed.getAccess_token());
                                    DataManager.instance().storeUserInfo(userInfo);
                                }
                                if (parsed.getResultCode() != 0)
                                {
                                    if (parsed.getResultCode() == 3)
                                    {
                                        // Only a logged-in user is sent to login. This check and
                                        // logout run without the DataManager lock that postAsync
                                        // takes.
                                        if (DataManager.instance().getUserInfo().isLogin())
                                        {
                                            Intent intent = new Intent(MyApplication.getInstance(), LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setAction("token_invalid");
                                            MyApplication.getInstance().startActivity(intent);
                                            DataManager.instance().logout();
                                        }
                                    }
                                }
                                // Nonzero codes other than 3 show nothing here and reach the
                                // callback as the parsed Result.
                                result = parsed;
                            }
                            else
                            {
                                ToastUtils.showLongToast(R.string.network_error);
                                Log.e(TAG, "network_error:" + requestUrl + " httpCode:" + response.code());
                            }
                        }
                        catch (Exception e)
                        {
                            if (e.getMessage() != null)
                            {
                                Log.e(TAG, "network_error:" + requestUrl + " onResponse:" + e.getMessage(), e);
                            }
                            else
                            {
                                Log.e(TAG, "network_error:" + requestUrl + " onResponse", e);
                            }

                            ToastUtils.showLongToast(R.string.network_error);
                        }
                        finally
                        {
                            response.close();
                        }

                        // As in postAsync, the response is already closed, and result is null
                        // unless a 2xx body parsed.
                        callback.onResponse(result);
                    }

                });
    }

}
