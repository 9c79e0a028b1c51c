/*
 * Uploads chat files to an OSS bucket and downloads them from it, through one shared client built
 * with temporary STS credentials. Uploads requested before init are held in mQueue, and init
 * replays them once the client exists; downloads instead fail at once with code -1. Each upload
 * asks the OSS service to call a server with the message body, and success is judged from that
 * server's reply. Results reach the caller through ChatSender.UploadCallBack, and a finished image
 * download can also send a local refresh broadcast.
 */
package com.selvolor.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.entity.UrlConstant;
import com.selvolor.net.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

public class AliOssService {
    private static final String TAG = AliOssService.class.getSimpleName();

    // The endpoint comes from the setting @string/ali_oss_endpoint.
    private static final String endpoint = MyApplication.getInstance().getString(R.string.ali_oss_endpoint);
    /**
     * Every put and get request in this class uses this one bucket.
     */
    private static final String bucket = "watch-l310";
    /**
     * Default for STSGetter.stsServer, which the only constructor of STSGetter always replaces
     * with its url argument.
     */
    private static final String STS_SERVER = " http://oss-demo.aliyuncs.com/app-server/sts.php";

    /**
     * Null until init builds it; while it is null, uploadFile queues requests and getFile fails.
     */
    private OSS mClient;
    private static AliOssService singleton;
    /**
     * Uploads asked for while mClient is null, in arrival order; init empties it, and nothing else
     * reads it.
     */
    private ConcurrentLinkedQueue<UploadCache> mQueue = new ConcurrentLinkedQueue<>();

    /**
     * Creates the shared instance on first use; init must still be called before downloads can
     * work.
     */
    public static AliOssService getInstance() {
        if (singleton == null) {
            singleton = new AliOssService();
        }

        return singleton;
    }

    /**
     * A second call does nothing once a client exists, so a different uid passed later is
     * ignored. The client always uses the endpoint setting. Uploads queued before it start now.
     */
    public void init(final Context context, String uid) {
        if (mClient != null) return;
        createClient(context, uid);
        // Each queued entry goes back through uploadFile, so the file and msgBody checks run now,
        // against the file's state at replay time, and its callback hears only of this replayed
        // attempt.
        for (UploadCache c; (c = mQueue.poll()) != null; )
            uploadFile(c.objName, c.filePath, c.msgBody, c.callbackHost, c.cb);
    }

    /**
     * The encode result is discarded. Credentials come from STSGetter, which fetches them from the
     * configured STS URL rather than from uid.
     */
    private void createClient(Context context, String uid) {
        Base64.encode(uid.getBytes(), Base64.DEFAULT);
        // 在移动端建议使用STS的方式初始化OSSClient。
        OSSCredentialProvider credetialProvider = new STSGetter(UrlConstant.WATCH_SERVER_GETSTS);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数

        OSSLog.enableLog();
        // The application context is passed, so the client does not keep the caller's context.
        mClient = new OSSClient(context.getApplicationContext(), endpoint, credetialProvider, conf);
    }

    public void uploadFile(String objName, String filePath, String msgBody, ChatSender.UploadCallBack cb) {
        // Same as the five-argument form, using the default callback URL from UrlConstant.
        this.uploadFile(objName, filePath, msgBody, UrlConstant.ALI_OSS_CALLBACK_URL, cb);
    }

    /**
     * If the client is not built yet, the request is stored in mQueue with no callback fired;
     * init sends it once the client exists. A missing file or an empty msgBody is reported
     * through onError(-100).
     */
    public void uploadFile(final String objName, final String filePath, final String msgBody, String callbackHost, final ChatSender.UploadCallBack cb) {
        if (mClient == null) {
            mQueue.add(new UploadCache(objName, filePath, msgBody, callbackHost, cb));
            return;
        }
        Log.d(TAG, "name:" + objName + ", filePath:" + filePath + ", msgBody: " + msgBody);
        if (!new File(filePath).exists()) {
            Log.e(TAG, "uploadFile file not exist");
            if (cb != null) cb.onError(-100, "文件不存在");
            return;
        }

        if (TextUtils.isEmpty(msgBody)) {
            Log.e(TAG, "msgBody is null");
            if (cb != null) cb.onError(-100, "内容不存在");
            return;
        }

        // The SDK reads the upload content from filePath.
        PutObjectRequest put = new PutObjectRequest(bucket, objName, filePath);

        // These OSS callback parameters make the service POST msgBody as JSON to callbackHost once
        // the object is stored. That server's reply comes back as getServerCallbackReturnBody in
        // onSuccess.
        put.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", callbackHost);
                put("callbackBody", msgBody);
                put("callbackBodyType", "application/json");

            }
        });

        mClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Success needs HTTP 200 and a callback body whose resultCode is 0. A body that
                // is not JSON or has no resultCode reaches onError. With a null cb, even a good
                // result takes the else branch and only logs.
                Integer code = null;
                try {
                    // Example: a reply of {"resultCode":0} with status 200 gives code 0 and
                    // cb.onSuccess; {"resultCode":3} gives onError(-99).
                    code = JSON.parseObject(result.getServerCallbackReturnBody()).getInteger("resultCode");
                } catch (RuntimeException e) {
                    Log.e(TAG, "callback body: " + e);
                }
                if (result.getStatusCode() == 200 && code != null && code == 0
                        && cb != null) {
                    cb.onSuccess();
                } else {
                    Log.e(TAG, "onSuccess() >> result<111>=" + result.getServerCallbackReturnBody()
                            + ", <222>" + result.toString());
                    if (cb != null) cb.onError(-99, "结果异常");
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Either exception may be null, and each one that is present is only logged. The
                // caller gets onError(-100) in every case, the same code used for a missing file.
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                    String clientInfo = clientExcepion.toString();
                    Log.e(TAG, "putObject failure client error info: " + clientInfo);
                }

                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    String serviiceInfo = serviceException.toString();
                    Log.e(TAG, "putObject failure service error info: " + serviiceInfo);
                }

                if (cb != null) cb.onError(-100, "本地异常");
            }
        });
    }

    /**
     * Download with a callback but no broadcast.
     */
    public void getFile(String rootPath, String fileObjectName, String destFileName, ChatSender.UploadCallBack call) {
        this.getFile(rootPath, fileObjectName, destFileName, null, false, call);
    }

    /**
     * Download with no callback and no broadcast; results are only logged.
     */
    public void getFile(String rootPath, String fileObjectName, String destFileName) {
        this.getFile(rootPath, fileObjectName, destFileName, null, false);
    }

    /**
     * Download with no callback that broadcasts a refresh when isImg is true and ctx is not null.
     */
    public void getFile(String rootPath, String fileObjectName, final String destFileName
            , Context ctx, final boolean isImg) {
        this.getFile(rootPath, fileObjectName, destFileName, ctx, isImg, null);
    }

    /**
     * Nothing is queued here: without a client the call fails at once with -1. Codes sent to call
     * are -1 for empty names, a folder that cannot be made, a failed request or a file that cannot
     * be created; 1 when the output stream cannot be opened; and 2 for other I/O errors.
     */
    public void getFile(final String rootPath, String fileObjectName, final String destFileName
            , final Context ctx, final boolean isImg, final ChatSender.UploadCallBack call) {
        if (mClient == null) {
            Log.e(TAG, "client not init");
            if (call != null) {
                call.onError(-1, "client not init");
            }
            return;
        }
        if (TextUtils.isEmpty(fileObjectName) || TextUtils.isEmpty(destFileName)) {
            Log.e(TAG, "get File fileObjectName is null src:"
                    + fileObjectName + ", dest:" + destFileName);
            if (call != null) {
                call.onError(-1, "get File fileObjectName is null src:"
                        + fileObjectName + ", dest:" + destFileName);
            }
            return;
        }
        // The folder to ensure is rootPath, or the parent of destFileName when rootPath is null.
        // Example: with rootPath null and destFileName a/b/c.jpg, the folder a/b is checked.
        File file = (rootPath == null) ? new File(destFileName).getParentFile()
                : new File(rootPath);
        // mkdirs also creates missing parent folders; the download stops only when the folder is
        // absent and cannot be made.
        if (!file.exists() && !file.mkdirs()) {
            Log.e(TAG, "存放路径不存在, 且无法创建.path=" + rootPath);
            if (call != null) {
                call.onError(-1, "存放路径不存在, 且无法创建.path=" + rootPath);
            }
            return;
        }

        GetObjectRequest get = new GetObjectRequest(bucket, fileObjectName);
        // These callbacks run after the request completes, not on the caller's stack.
        mClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 下载成功
                InputStream inputStream = result.getObjectContent();
                File outFile = new File(destFileName);
                // Deleting any old copy first lets createNewFile return true, so a false result
                // means creation itself failed.
                if (outFile.exists()) {
                    outFile.delete();
                }

                try {
                    if (!outFile.createNewFile()) {
                        Log.e(TAG, "file create fail (path=" + destFileName);
                        if (call != null) {
                            call.onError(-1, "file create fail (path=" + destFileName);
                        }
                        return;
                    }

                    OutputStream fos = new FileOutputStream(outFile);
                    byte[] buffer = new byte[8192];
                    int len = 0;
                    try {
                        // A read error stops copying; the partial file is reported as an error
                        // and removed below.
                        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        // 捕捉读取文件的异常
                        e.printStackTrace();
                        // Rethrown so the outer IOException handler reports code 2 and deletes the
                        // partial file; the finally block closes both streams first.
                        throw e;
                    } finally {
                        fos.close();
                        inputStream.close();
                    }
                    // Order after a good copy: the database hook, only for downloads given a
                    // rootPath, then the callback, then the broadcast.
                    if (rootPath != null) {
                        ChatDBStore.clear(rootPath, destFileName);
                    }
                    if (call != null) {
                        call.onSuccess();
                    }
                    if (isImg && ctx != null) {
                        Log.d(TAG, "sendBroadcast ACTION_REFRESH_MSG");
                        // The local broadcast reaches only receivers in this app registered for
                        // action.refresh.msg; k_group is always true here.
                        LocalBroadcastManager.getInstance(ctx)
                                .sendBroadcast(new Intent("action.refresh.msg")
                                        .putExtra("k_group", true));
                    }
                } catch (FileNotFoundException e) {
                    // 设置文件输出流错误
                    e.printStackTrace();
                    // Reached when FileOutputStream cannot open outFile; reported as code 1.
                    Log.e(TAG, "file not found name=" + destFileName);
                    if (call != null) {
                        call.onError(1, "文件不存在");
                    }
                } catch (IOException e) {
                    // Catches I/O errors from createNewFile, the copy loop and closing the
                    // streams. It reports code 2 with the exception message and removes whatever
                    // was written.
                    Log.e(TAG, "ex=" + e.getMessage() + "name=" + destFileName);
                    if (call != null) {
                        call.onError(2, e.getMessage());
                    }
                    e.printStackTrace();
                    deleteFile();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                Log.e(TAG, "get file onFailure");
                // 请求发生异常
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                    String clientInfo = clientExcepion.toString();
                    Log.e(TAG, "putObject failure client error info: " + clientInfo);
                }

                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    String serviiceInfo = serviceException.toString();
                    Log.e(TAG, "putObject failure service error info: " + serviiceInfo);
                }
                if (call != null) {
                    call.onError(-1, "get file onFailure path=" + destFileName);
                }

                // Removes any file at destFileName, including one that existed before this
                // request, because the download did not complete.
                deleteFile();
            }

            // Shared by both failure paths; it acts on destFileName, not on rootPath.
            private void deleteFile() {
                File outFile = new File(destFileName);

                if (outFile.exists()) {
                    outFile.delete();
                }
            }
        });
    }


    /**
     * 从服务器获取STS临时凭证
     */
    private final class STSGetter extends OSSFederationCredentialProvider {

        private String stsServer = STS_SERVER;

        public STSGetter(String url) {
            stsServer = url;
        }

        /**
         * Called by the SDK when it needs credentials. It does a blocking HTTP POST with an empty
         * body and waits for the reply. It returns null when the call throws, the status is not
         * successful, or the reply is not valid JSON.
         */
        @Override
        public OSSFederationToken getFederationToken() {
            Log.d(TAG, "start get sts info");

            OkHttpClient client = new OkHttpClient();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            // The bearer value is read from the current user info on every fetch, so a later
            // access token is used next time.
            builder.addHeader("Authorization",
                    "Bearer " + DataManager.instance().getUserInfo().getAccessToken());

            okhttp3.Request request = builder
                    .url(stsServer)
                    .post(Util.EMPTY_REQUEST)
                    .build();
            //同步调用,返回Response,会抛出IO异常
            String stsJson = null;
            try {
                okhttp3.Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    Log.d(TAG, "get sts fail " );
                    throw new IOException("Unexpected code " + response);
                }
                stsJson = response.body().string();
                Log.d(TAG, "get sts success");

            } catch (IOException e) {
                e.printStackTrace();

                Log.e(TAG, e.toString() );
                return null;
            }

            Log.d(TAG, "start get sts info 222");
            try {
                // Expected reply shape: an object whose data field holds ak, sk, token and
                // expiration strings, which are passed unchanged to OSSFederationToken.
                JSONObject jsonObjs = JSON.parseObject(stsJson);
                JSONObject data = jsonObjs.getJSONObject("data");
                String ak = data.getString("ak");
                String sk = data.getString("sk");
                String token = data.getString("token");
                String expiration = data.getString("expiration");
                return new OSSFederationToken(ak, sk, token, expiration);
            } catch (JSONException e) {

                Log.e(TAG, e.toString() );
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Holds the arguments of one upload made before init until init replays it.
     */
    private final class UploadCache {
        ChatSender.UploadCallBack cb;
        String objName;
        String filePath;
        String msgBody;
        String callbackHost;

        public UploadCache(String objName, String filePath, String msgBody, String callbackHost, ChatSender.UploadCallBack cb) {
            this.objName = objName;
            this.filePath = filePath;
            this.msgBody = msgBody;
            this.callbackHost = callbackHost;
            this.cb = cb;
        }
    }
}
