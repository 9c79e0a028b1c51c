// Stand-in for the Weibo SDK 4.x (not served): how a Weibo share reports back.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
