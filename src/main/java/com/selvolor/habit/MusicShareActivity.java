/*
 * Shows a share sheet for either a single song or an album, both passed in the launching intent,
 * and sends a title plus a link to WeChat, QQ or Weibo. onCreate reads the two extras and
 * registers each sharing SDK. doClick picks the target, builds the link with getShareUrl and the
 * title with getShareTitle, and closes the screen as soon as the share is handed off. Results come
 * back through mIUIListener (also reached via onActivityResult) and the Weibo callback methods,
 * and each one only shows a toast. When both extras are present, the song wins for both link and
 * title.
 */
package com.selvolor.habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.selvolor.MyApplication;
import com.selvolor.R;
import com.selvolor.activity.ClickActivity;
import com.selvolor.entity.Device;
import com.selvolor.entity.HabitMusic;
import com.selvolor.entity.HabitTheme;
import com.selvolor.net.DataManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class MusicShareActivity extends ClickActivity implements WbShareCallback {
    private Tencent mTencent;
    private WbShareHandler wbShareHandler;
    private IWXAPI iwxapi;
    private HabitMusic mMusic;
    private HabitTheme mHabitTheme;
    /**
     * One listener serves both shareToQQ and handleResultData, so a result delivered directly and
     * one routed through onActivityResult show the same toast.
     */
    private IUiListener mIUIListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            toast(R.string.share_success);
        }

        @Override
        public void onError(UiError error) {
            toast(R.string.share_fail);
        }

        @Override
        public void onCancel() {
            toast(R.string.share_cancel);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_share);

        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.vw_empty).setOnClickListener(this);
        findViewById(R.id.iv_wx).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_wb).setOnClickListener(this);

        // Either extra may be absent. Every later check tests mMusic first, so a song takes
        // precedence over an album.
        mMusic = getIntent().getParcelableExtra("k_music");
        mHabitTheme = getIntent().getParcelableExtra("k_theme");

        if (mMusic != null) {
            Log.i(TAG, "分享歌曲:" + JSON.toJSONString(mMusic));
        } else if (mHabitTheme != null) {
            Log.i(TAG, "分享专辑:" + JSON.toJSONString(mHabitTheme));
        }

        //create wx api
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        // The app is registered once here, before any sendReq in shareWXMusic uses this instance.
        iwxapi.registerApp(getString(R.string.wx_app_id));

        //create wb api
        wbShareHandler = new WbShareHandler(this);
        // Registration happens up front so that shareMessage in shareWb can be called directly on
        // a click.
        wbShareHandler.registerApp();

        //create qq api
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
    }

    @Override
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
            case R.id.vw_empty:
                finish();
                break;
            case R.id.iv_qq:
                // Each share path calls finish() right after starting the share, whether or not
                // the SDK accepted it.
                shareQQ(getShareUrl());
                finish();
                break;
            case R.id.iv_wb:
                shareWb(getShareUrl());
                finish();
                break;
            case R.id.iv_wx:
                shareWXMusic(getShareUrl());
                finish();
                break;
            default:
                break;
        }
    }

    //shareQQ runs on the main thread
    private void shareQQ(String url) {
        final Bundle params = new Bundle();
        // These keys and values are passed straight to the QQ SDK. Only the title and link vary
        // per share.
        params.putInt("req_type", 1);
        params.putString("title", getShareTitle());
        params.putString("targetUrl", url);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mTencent.shareToQQ(MusicShareActivity.this, params, mIUIListener);
            }
        });
    }

    private void shareWb(String url) {
        // When Weibo is missing, the user sees a toast and nothing is sent.
        if (!WbSdk.isWbInstall(this)) {
            toast(R.string.wb_not_install);
            return;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        // Weibo receives plain text only: the title, one space, then the link.
        textObject.text = getShareTitle() + " " + url;
        message.mediaObject = textObject;
        wbShareHandler.shareMessage(message, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only this exact request code, with one of the three listed result codes, is forwarded to
        // the QQ SDK, which then reports through mIUIListener.
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(intent, mIUIListener);
        }
    }

    /**
     * The base comes from MyApplication, where SearchActivity.onSearch stores the server's
     * musicUrl. Ids are appended with no separator after the base: a song gives base + albumUid +
     * "/" + songUid, an album gives base + albumUid, and with neither extra only the base is
     * returned.
     */
    private String getShareUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(MyApplication.getInstance().getMusicShareUrl());
        if (mMusic != null) {
            builder.append(mMusic.getAlbumUid());
            builder.append("/");
            builder.append(mMusic.getSongUid());
        } else if (mHabitTheme != null) {
            builder.append(mHabitTheme.getAlbumUid());
        }
        return builder.toString();
    }

    private String getShareTitle() {
        if (mMusic != null) {
            return mMusic.getTitle();
        }
        return mHabitTheme.getTitle();
    }

    private void shareWXMusic(String musicUrl) {
        if (!iwxapi.isWXAppInstalled()) {
            toast(R.string.wx_not_install);
            return;
        }
        // The link travels as a web page object, with the title from getShareTitle and a fixed
        // description.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = musicUrl;
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = webpage;
        message.title = getShareTitle();
        message.description = "小P好习惯";
        Device dev = DataManager.instance().getCurrentDevice();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id joins the current device uid, "_music_" and the current time in
        // milliseconds, e.g. "d1_music_123". This keeps requests from one device distinct.
        req.transaction = dev.getDeviceUid() + "_music_" + System.currentTimeMillis();
        req.message = message;
        // WXSceneSession targets a single chat rather than the moments feed.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    /**
     * The Weibo callbacks show the same three toasts as the QQ listener.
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
