/*
 * Runs the QQ authorization flow and turns its result into an app login. onCreate starts the SDK
 * login unless a session is already valid, and onActivityResult hands the activity result to the
 * SDK with a BaseUiListener. A successful callback stores openid and accessToken and posts
 * MSG_GET_OPENID_SUC to the base class handler; every failure path posts MSG_GET_OPENID_FAI.
 * login() then sends the stored pair to doLogin tagged "QQ".
 */
package com.selvolor.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginActivity extends BaseLoginActivity {

    private BaseUiListener listener = new BaseUiListener();
    /**
     * Both values start empty and only onComplete fills them, so calling login() before a
     * successful callback sends empty strings.
     */
    private String openid = "";
    private String accessToken = "";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String APP_ID = "YOUR_QQ_APP_ID";
        final String SCOPE = "all";
        final Tencent tencent = Tencent.createInstance(APP_ID, this.getApplicationContext());
        if (!tencent.isSessionValid()) {
            tencent.login(this, SCOPE, listener);
        }
    }

    @Override
    protected void login() {
        super.login();
        doLogin(null, null, openid, accessToken, "QQ");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Using a new listener here behaves the same as using the field, because BaseUiListener
        // keeps no state of its own and writes straight into the outer activity's fields.
        Tencent.onActivityResultData(requestCode, resultCode, data, new BaseUiListener());
    }

    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(final Object response) {
            Log.d(TAG, "授权");
            try {
                final JSONObject obj = new JSONObject(response.toString());
                final String openid = obj.getString("openid");
                final String accessToken = obj.getString("access_token");
                // getString throws JSONException when a key is absent, which leads to the catch
                // below; this check covers keys that are present but empty.
                if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(accessToken)) {
                    getHandler().sendEmptyMessage(MSG_GET_OPENID_FAI);
                    Log.e(TAG, "init Openid or Token id is null!");
                } else {
                    QQLoginActivity.this.openid = openid;
                    QQLoginActivity.this.accessToken = accessToken;
                    getHandler().sendEmptyMessage(MSG_GET_OPENID_SUC);
                }
            } catch (final JSONException e) {
                getHandler().sendEmptyMessage(MSG_GET_OPENID_FAI);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final UiError uiError) {
            Log.d(TAG, "onError:code:" + uiError.errorCode + ", msg:" + uiError.errorMessage + ", detail:" + uiError.errorDetail);
            getHandler().sendEmptyMessage(MSG_GET_OPENID_FAI);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            getHandler().sendEmptyMessage(MSG_GET_OPENID_FAI);
        }
    }
}
