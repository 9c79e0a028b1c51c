/*
 * Shows the current device's name, serial number and head image, turns the device's QR string into
 * a bitmap and lets the user share that bitmap to QQ, WeChat or Weibo. The bitmap is built once in
 * onCreate through loadQrCode and kept in mBmp, which every share path reads. WeChat and Weibo
 * take the bitmap from memory. QQ takes a local file path, so shareQQ first writes the bitmap as a
 * PNG on a background thread and then passes the path to Tencent. Weibo results come back through
 * onNewIntent and the WbShareCallback methods, and QQ results through mIUIListener.
 */
package com.selvolor.family;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.selvolor.R;
import com.selvolor.entity.Device;
import com.selvolor.net.DataManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemberQrCodeActivity extends MemberBaseActivity implements WbShareCallback {

    /**
     * Together with DIR_DATA, the package name and "files", this forms the folder <external
     * storage>/Android/data/<package>/files, where shareQQ writes its PNG.
     */
    public final static String DIR_ANDROID = "Android";

    private final static String DIR_DATA = "data";

    private Tencent mTencent;

    private WbShareHandler wbShareHandler;

    private Bitmap mBmp;
    /**
     * Set to true in the QQ task's onPreExecute and back to false in onPostExecute; shareQQ reads
     * it only for its log line.
     */
    private boolean savingPicture = false;

    private IWXAPI iwxapi;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_qrcode);
        setTitle(R.string.member_add_family);

        // The WeChat API is created and registered here, once, with the same app id, so that later
        // sendReq calls from shareWx go out under that id.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        iwxapi.registerApp(getString(R.string.wx_app_id));

        // Registering here lets the handler send shares and later route the returned intent in
        // onNewIntent.
        wbShareHandler = new WbShareHandler(this);
        wbShareHandler.registerApp();

        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_wx).setOnClickListener(this);
        findViewById(R.id.iv_wb).setOnClickListener(this);

        // The log line calls toString on the device, so a current device must already be set in
        // DataManager before this screen opens.
        Device device = DataManager.instance().getCurrentDevice();
        Log.i(TAG, "CurrentDevice = " + device.toString());

        // Head images are kept under the app's private files/head/ folder.
        MemberUtil.setHead(this, (ImageView) findViewById(R.id.iv_head), getFilesDir().getPath() + "/head/", device.getDeviceName(), device.getDevPicture());

        ((TextView) findViewById(R.id.tv_name)).setText(device.getDeviceName());
        ((TextView) findViewById(R.id.tv_sn)).setText(device.getSn());
        // An empty QR string leaves mBmp null, and every share path then has no bitmap to work
        // with.
        loadQrCode(device.getQrCode());

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
    }

    @Override
    protected long getSpaceTime() {
        return 1000;
    }

    @Override
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qq:
                shareQQ();
                break;
            case R.id.iv_wx:
                shareWx(mBmp);
                break;
            case R.id.iv_wb:
                shareWb(mBmp);
                break;
        }
    }

    /**
     * WXSceneSession sends the image to a chat session rather than to another WeChat scene.
     */
    private void shareWx(Bitmap bitmap) {

        if (!iwxapi.isWXAppInstalled()) {
            toast(R.string.wx_not_install);
            return;
        }

        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    private void shareWb(Bitmap bitmap) {

        if (!WbSdk.isWbInstall(this)) {
            toast(R.string.wb_not_install);
            return;
        }

        WeiboMultiMessage message = new WeiboMultiMessage();
        ImageObject image = new ImageObject();
        image.setImageObject(bitmap);
        message.imageObject = image;
        wbShareHandler.shareMessage(message, false);
    }

    /**
     * The Weibo client returns here with a new intent, and doResultIntent turns it into a call to
     * onWbShareSuccess, onWbShareCancel or onWbShareFail.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        wbShareHandler.doResultIntent(intent, this);
    }

    private void loadQrCode(String url) {

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "loadQrCode() url is null");
            return;
        }
        Log.d(TAG, "loadQrCode() url=" + url);
        ImageView ivQrCode = (ImageView) findViewById(R.id.iv_code);
        // The QR code is a square of 280 dp converted to pixels, for example 840 x 840 px at
        // density 3.0.
        int size = (int) (280 * getResources().getDisplayMetrics().density);
        mBmp = QRCodeUtil.getQrCode(url, size, size, null, null);
        ivQrCode.setImageBitmap(mBmp);
    }

    /**
     * QQ image sharing takes a file path, so the bitmap is written to disk off the UI thread
     * before the share call.
     */
    public void shareQQ() {

        Log.i(TAG, "shareQQ:" + savingPicture);
        new AsyncTask<Void, Void, String>() {

            @Override
            public synchronized void onPreExecute() {

                savingPicture = true;
            }

            @Override
            protected String doInBackground(Void... voids) {

                // A null path makes onPostExecute skip the share without any message.
                if (mBmp == null) return null;   // no QR content: nothing to share
                try {
                    File out = buildPath(Environment.getExternalStorageDirectory(),
                            DIR_ANDROID, DIR_DATA, getPackageName(), "files");

                    if (!out.exists()) {
                        out.mkdirs();
                    }
                    Device device = DataManager.instance().getCurrentDevice();
                    // The file is named after the device uid, so each share overwrites the earlier
                    // PNG for the same device.
                    final File target = new File(out, device.getDeviceUid() + ".png");
                    if (target.exists()) {
                        target.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(target);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    mBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    return target.getAbsolutePath();
                } catch (IOException e) {

                    e.printStackTrace();
                }
                // Also reached after an IOException, which makes onPostExecute skip the share.
                return null;
            }

            @Override
            protected void onPostExecute(String filePath) {

                savingPicture = false;
                if (filePath != null) {

                    final Bundle params = new Bundle();
                    params.putInt("req_type", 5);
                    params.putString("title", "扫描绑定小P");
                    params.putString("imageLocalUrl", filePath);

                    // onPostExecute already runs on the main thread, so runOnUiThread runs this at
                    // once.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mTencent.shareToQQ(MemberQrCodeActivity.this, params, mIUIListener);
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Receives the outcome of shareToQQ and turns each of the three results into a toast.
     */
    private IUiListener mIUIListener = new IUiListener() {

        @Override
        public void onComplete(Object o) {
            toast(R.string.share_success);
        }

        @Override
        public void onError(UiError uiError) {
            toast(R.string.share_fail);
        }

        @Override
        public void onCancel() {
            toast(R.string.share_cancel);
        }
    };

    /**
     * Joins the segments onto base one at a time. For example, /sdcard with Android, data, pkg,
     * files gives /sdcard/Android/data/pkg/files. With a null base the first segment starts a
     * relative path, and with no segments base comes back unchanged.
     */
    private File buildPath(File base, String... segments) {

        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * The three Weibo callbacks are reached through doResultIntent in onNewIntent.
     */
    @Override
    public void onWbShareSuccess() {
        toast(R.string.share_success);
    }

    @Override
    public void onWbShareCancel() {
        toast(R.string.share_cancel);
    }

    @Override
    public void onWbShareFail() {
        toast(R.string.share_fail);
    }
}
