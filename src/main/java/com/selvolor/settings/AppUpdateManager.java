/*
 * Downloads an APK from a given URL into the app's private files directory while a full-screen
 * progress dialog is shown, then starts the system installer. The caller must call setDownloadUrl
 * before showDownloadDialog, which builds the dialog and then starts downloadApkThread. The thread
 * writes the shared fields progress and mSavePath and posts DOWNLOAD and DOWNLOAD_FINISH to
 * mHandler, which runs on the thread that created the manager. That handler updates the bar and
 * calls installProcess, which checks the unknown-sources permission on Android 8.0 and later.
 * installApk then rebuilds the same file path the thread wrote.
 */
package com.selvolor.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.tools.CommonUtil;
import com.selvolor.tools.ToastUtils;
import com.selvolor.view.BaseDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    /**
     * This is an Activity rather than a plain Context because installProcess needs
     * startActivityForResult.
     */
    private Activity mContext;
    private Dialog mDownloadDialog;
    private TextView mProgressText;
    private ProgressBar mProgress;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private String mDownLoadUrl;
    private String mSavePath;
    /**
     * A percentage written by the download thread and read by the handler; DOWNLOAD messages carry
     * no data, so the handler always shows the latest value.
     */
    private int progress;
    /**
     * Checked after each chunk is written; when it is true the loop stops without posting
     * DOWNLOAD_FINISH, so no install starts.
     */
    private boolean cancelUpdate = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    mProgress.setProgress(progress);
                    mProgressText.setText(progress + "%");
                    break;
                case DOWNLOAD_FINISH:
                    installProcess();
                    break;

                default:
                    break;
            }
        }
    };

    public AppUpdateManager(final Activity context) {
        mContext = context;
    }

    public void setDownloadUrl(final String url) {
        mDownLoadUrl = url;
    }

    public void showDownloadDialog() {
        // Because the dialog is not cancelable, back cannot close it during the download; only the
        // end of downloadApkThread dismisses it.
        mDownloadDialog = new Dialog(mContext, R.style.ProgressDialog);
        mDownloadDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.app_dialog_download_layout, null);
        mProgress = (ProgressBar) view.findViewById(R.id.softupdate_progress);
        mProgressText = (TextView) view.findViewById(R.id.tv_progress);
        Window mWindow = mDownloadDialog.getWindow();
        mDownloadDialog.show();
        //将dialog的大小设置为和屏幕一样大
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); // 获取屏幕宽、高用
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = mWindow.getAttributes(); // 获取对话框当前的参数值
        params.width = windowManager.getDefaultDisplay().getWidth();
        params.height = windowManager.getDefaultDisplay().getHeight();
        mWindow.setAttributes(params);
        mWindow.setContentView(view);
        // The download starts last, after mProgress and mProgressText exist, because the handler
        // writes into them as soon as the first DOWNLOAD message arrives.
        downloadApk();
    }

    private void downloadApk() {
        new downloadApkThread().start();
    }

    private void installProcess() {
        // Android 8.0 (API 26) and later need per-app permission to install from unknown sources;
        // older versions go straight to installApk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //先获取是否有安装未知来源应用的权限
            final boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
            Log.i("hello", "haveInstallPermission = " + haveInstallPermission);
            if (!haveInstallPermission) {//没有权限
                //弹框提示用户手动打开
                new BaseDialog(mContext).showTwoBtnDialog(R.string.notice, R.string.unknown_source_app).setCancelOnClickListener()
                        .setSureOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {//此方法需要API>=26才能使用
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The settings screen is opened for this package's own name,
                                    // and its result goes to mContext's onActivityResult with
                                    // AppSetActivity.REQUEST_CODE_UNKNOWN_APP; this class does not
                                    // retry the install by itself.
                                    final Uri packageURI = Uri.parse("package:" + AmsGlobalHolder.getPackageName());
                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                    mContext.startActivityForResult(intent, AppSetActivity.REQUEST_CODE_UNKNOWN_APP);
                                }
                            }
                        }).build().show();
            } else {
                installApk();
            }
        } else {
            installApk();
        }
    }

    /**
     * This method rebuilds the path filesDir/selvolor_path/Selvolor.apk, which must match the path
     * downloadApkThread writes; renaming only one side would break the install. It does nothing
     * unless external storage is mounted, the same test the thread uses.
     */
    public void installApk() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // the app's own storage: no other app can replace the package before it is installed
            File filesDir = mContext.getFilesDir();
            // File(parent, child) treats the leading slash as part of the child name, so this
            // resolves to a selvolor_path folder inside filesDir.
            File file = new File(filesDir, "/selvolor_path");
            if (!file.exists()) {
                file.mkdir();
            }
            final File apkfile = new File(file, "Selvolor.apk");
            Log.i("hello", "apkfile = " + apkfile);
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // 使用FileProvider
                final Uri contentUri = FileProvider.getUriForFile(mContext, "com.selvolor.provider",
                        apkfile);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            }
            mContext.startActivity(i);
        }
    }

    /**
     * Runs the whole download off the main thread. It reaches the UI only through mHandler, apart
     * from the failure toast and the closing mDownloadDialog.dismiss(), which runs after both
     * success and failure.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String filesPath = mContext.getFilesDir() + "/";   // private to the app, as installApk reads it
                    mSavePath = filesPath + "selvolor_path";
                    URL url = new URL(mDownLoadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getContentLength returns -1 when the server sends no length; the progress
                    // formula then gives negative values.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, "Selvolor.apk");
                    // Any earlier Selvolor.apk is removed before the new file is written in its
                    // place.
                    if (apkFile.exists()) {
                        Log.i("hello", "apkFile.exists, delete");
                        apkFile.delete();
                    }
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    while (true) {

                        int numread = is.read(buf);
                        count += Math.max(numread, 0);   // the end (-1) adds nothing
                        // Worked example: after 512000 of 1024000 bytes, 512000 / 1024000 × 100 =
                        // 50. The float cast keeps integer division from yielding 0 until the last
                        // byte.
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // read returns -1 at the end of the stream. The last DOWNLOAD is queued
                        // before DOWNLOAD_FINISH on the same handler, so the bar shows its final
                        // value before the install check runs.
                        if (numread <= 0) {
                            // 下载完成通知安装
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, numread);
                        if (cancelUpdate)
                            break;
                    }
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "network_error: onFailure:" + e.getMessage());
                // The message separates a failure while connected (network_error) from having no
                // connectivity; ToastUtils is called here on the download thread.
                if (CommonUtil.isConnect(MyApplication.getInstance())) {
                    ToastUtils.showLongToast(R.string.network_error);
                } else {
                    ToastUtils.showLongToast(R.string.network_not_connnect);
                }
            } finally {
                // a failed read or write leaves nothing open
                try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                try { if (is != null) is.close(); } catch (Exception ignored) { }
                if (conn != null) conn.disconnect();
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    }
}
