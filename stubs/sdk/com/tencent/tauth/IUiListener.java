// Stand-in for the QQ SDK (not served): how QQ login and share report back.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
