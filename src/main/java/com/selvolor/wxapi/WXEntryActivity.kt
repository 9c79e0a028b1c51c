/*
 * Handles the WeChat SDK's callbacks for this app's authorization and share requests, and turns a
 * successful authorization into an openid and access token. Both onCreate and onNewIntent pass the
 * incoming Intent to the IWXAPI, which reports back through onReq or onResp. onResp closes the
 * activity on every result except an OK that carries an auth code, which starts getWXOpenid. That
 * exchange runs over OkHttp, stores openid and token, and reports through the inherited handler
 * with a success or failure message. login reads those two fields, so it only gets them after a
 * successful exchange.
 */
package com.selvolor.wxapi

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvolor.R
import com.selvolor.entity.Constants
import com.selvolor.entity.WXAccessTokenEntity
import com.selvolor.register.BaseLoginActivity
import com.selvolor.tools.ToastUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class WXEntryActivity : BaseLoginActivity(), IWXAPIEventHandler {

    /**
     * Set in onCreate. onNewIntent dereferences it with !!, so it relies on onCreate having run
     * first.
     */
    private var api: IWXAPI? = null
    /**
     * Written from the OkHttp callback thread just before MSG_GET_OPENID_SUC is sent, and later
     * read by login.
     */
    private var openid = ""
    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), false)
        api!!.registerApp(getString(R.string.wx_app_id))
        try {
            // A false result means the SDK did not accept the Intent, so the activity closes
            // itself.
            val result = api!!.handleIntent(intent, this)
            if (!result) {
                Log.e(TAG, "onCreate, 参数不合法，SDK未处理，退出！！！")
                finish()
            } else {
                Log.i(TAG, "onCreate, result is $result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResp(resp: BaseResp?) {
        Log.i(
            TAG, "onResp = ${resp?.errStr} , ${resp?.openId}, ${resp?.transaction}, ${resp?.errCode}"
        )
        val code = (resp as? SendAuth.Resp)?.code  // a share reply is not a SendAuth.Resp
        var result: String
        // The !! throws if the SDK delivers a null response.
        when (resp!!.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                result = "发送被拒绝"
                Log.i(TAG, "result = $result")
                ToastUtils.showLongToast(result)
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                result = "发送取消"
                Log.i(TAG, "result = $result")
                ToastUtils.showLongToast(result)
                finish()
            }
            BaseResp.ErrCode.ERR_BAN -> {
                result = "签名错误"
                Log.i(TAG, "result = $result")
                ToastUtils.showLongToast(result)
                finish()
            }
            // Only this branch can keep the activity open. With an auth code it waits for the
            // exchange; a reply without one, such as a share, just finishes.
            BaseResp.ErrCode.ERR_OK -> {
                result = getString(R.string.send_suc)
                Log.i(TAG, "result = $result")
                if (code != null) getWXOpenid(code) else finish()
            }
            else -> {
                result = "发送返回"
                Log.i(TAG, "result = $result")
                ToastUtils.showLongToast(result)
                finish()
            }
        }
    }

    private fun getWXOpenid(code: String) {
        val client = OkHttpClient()
        val json = JSONObject()
        json["appid"] = getString(R.string.wx_app_id)
        json["code"] = code
        json["grant_type"] = "authorization_code"
        Log.i(TAG, "onResp, json = $json")
        // The exchange is a GET with appid, secret, code and grant_type in the query string. The
        // JSONObject above is only logged and never sent.
        val request = Request.Builder()
            .url(Constants.GET_WX_OPENID + "appid=" + getString(R.string.wx_app_id) + "&secret=" + getString(R.string.wx_app_secret) +
                    "&code=" + code + "&grant_type=authorization_code")
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "e = ${e?.printStackTrace()}")
                handler.sendEmptyMessage(MSG_GET_OPENID_FAI)
            }

            // Runs on an OkHttp worker thread, so results reach the activity only as handler
            // messages.
            override fun onResponse(call: Call?, response: Response?) {
                if (response!!.isSuccessful) {
                    val responseJson = response.body()!!.string()
                    val accessTokenEntity = JSON.parseObject(responseJson, WXAccessTokenEntity::class.java)
                    if (accessTokenEntity != null) {
                        // Both openid and access_token must be non-empty. If either is missing,
                        // the exchange counts as a failure.
                        if (!TextUtils.isEmpty(accessTokenEntity.openid) && !TextUtils.isEmpty(accessTokenEntity.access_token)) {
                            openid = accessTokenEntity.openid!!
                            token = accessTokenEntity.access_token!!
                            Log.i(TAG, "GET_WX_OPENID_SUC")
                            handler.sendEmptyMessage(MSG_GET_OPENID_SUC)
                        } else {
                            Log.i(TAG, "GET_WX_OPENID_FAI, openid = null")
                            handler.sendEmptyMessage(MSG_GET_OPENID_FAI)
                        }
                    } else {
                        Log.e(TAG, "GET_WX_OPENID_FAI, accessTokenEntity = null")
                        handler.sendEmptyMessage(MSG_GET_OPENID_FAI)
                    }
                } else {
                    Log.e(TAG, "network_error:httpCode:" + response.code())
                    ToastUtils.showLongToast(R.string.network_error)
                    handler.sendEmptyMessage(MSG_GET_OPENID_FAI)
                }
            }
        })
    }

    /**
     * Passes the stored openid and token with the login type "Wechat" and null for the first two
     * arguments.
     */
    override fun login() {
        super.login()
        doLogin(null, null, openid, token, "Wechat")
    }

    override fun onReq(req: BaseReq?) {
        Log.i(TAG, "onReq, BaseReq = ${JSON.toJSON(req)}")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this Intent before it is handed to the SDK.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }
}
