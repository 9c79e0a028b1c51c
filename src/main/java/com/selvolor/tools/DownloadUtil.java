/*
 * Downloads a URL to a file through one shared OkHttp client. A download validates its inputs,
 * enqueues the request, streams the body into a ".tmp" sibling, and only on complete success
 * deletes any old target and renames the temp file over it. Every failure path goes through fail,
 * which logs and notifies the listener.
 */
package com.selvolor.tools;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous download of a URL into a file. The body goes to "<path>.tmp" first and is renamed
 * when complete, so a reader never sees half a file.
 */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    private static DownloadUtil sInstance;
    /**
     * One client shared by every download, so connections and threads are pooled; reads may stall
     * up to 30 seconds before failing.
     */
    private final OkHttpClient mClient;

    public interface OnDownloadListener {
        void onSuccess(String path);

        void onFail(String msg);
    }

    private DownloadUtil() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily created under the class lock, so concurrent first calls still make just one instance.
     */
    public static synchronized DownloadUtil get() {
        if (sInstance == null)
            sInstance = new DownloadUtil();
        return sInstance;
    }

    /** The listener (may be null) is called on OkHttp's thread. */
    public void download(final String url, final String savePath, final OnDownloadListener listener) {
        // This early failure calls the listener synchronously on the caller's thread, not on
        // OkHttp's thread.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            fail(listener, "url or path is empty");
            return;
        }
        Request request;
        try {
            // OkHttp's builder throws IllegalArgumentException for a malformed or non-http(s) URL,
            // which becomes an onFail here instead of a crash.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(listener, "bad url: " + url);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx code such as 404 is a failure even though the request completed;
                // closing the response releases its connection.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    fail(listener, "http " + response.code());
                    return;
                }
                File dest = new File(savePath);
                File tmp = new File(savePath + ".tmp");
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // A partial temp file is removed so the next attempt starts fresh.
                    tmp.delete();
                    fail(listener, e.getMessage());
                    return;
                } finally {
                    // Runs on both the success and the error path, so the response is always
                    // released before the rename.
                    response.close();
                }
                // The old file is removed first because File.renameTo can fail when the target
                // already exists.
                if (dest.exists())
                    dest.delete();
                // On rename failure the old file is already gone and the temp file is removed too,
                // so neither copy remains.
                if (!tmp.renameTo(dest)) {
                    tmp.delete();
                    fail(listener, "rename failed: " + savePath);
                    return;
                }
                Log.i(TAG, "downloaded " + url + " -> " + savePath);
                if (listener != null)
                    listener.onSuccess(savePath);
            }
        });
    }

    private static void fail(OnDownloadListener listener, String msg) {
        Log.e(TAG, "download failed: " + msg);
        if (listener != null)
            listener.onFail(msg);
    }
}
