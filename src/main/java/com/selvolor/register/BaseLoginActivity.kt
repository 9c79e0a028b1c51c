/*
 * Sends a login request with either mobile/password or third-party openid/token credentials, saves
 * the returned user and device data, then routes the outcome through a Handler. doLogin builds the
 * JSON body and posts it asynchronously. Its callback stores the uid, token and bound devices
 * through DataManager, then posts MSG_LOGIN_SUC or MSG_LOGIN_FAI. MyHandler holds the activity
 * weakly. It calls the overridable login() on MSG_GET_OPENID_SUC, opens HomeActivity with owner
 * and deviceUid extras on success, and finishes the activity on a third-party failure. loginType
 * is set inside doLogin before the request is posted, and both the callback and the handler read
 * it.
 */
package com.selvolor.register

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvolor.MyApplication
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.Device
import com.selvolor.entity.Result
import com.selvolor.entity.UserInfo
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager

import android.support.v4.content.LocalBroadcastManager

import java.lang.ref.WeakReference

open class BaseLoginActivity : BaseActivity() {

    /**
     * 0 selects the mobile/password path; doLogin only ever sets it to 1, when all three
     * third-party values are present, so it stays 1 for later calls on the same instance.
     */
    var loginType = 0  //登陆方式

    companion object {
        const val MSG_GET_OPENID_SUC = 0x10
        const val MSG_GET_OPENID_FAI = 0x11
        const val MSG_LOGIN_SUC = 0x12
        /**
         * Never sent as a message's own what; doLogin puts it in arg1 of MSG_LOGIN_SUC to flag
         * that arg2 carries the owner value and obj the device uid.
         */
        const val MSG_SET_BABY_INFO = 0x13
        const val MSG_LOGIN_FAI = 0x14
    }

    /**
     * Created during construction with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that builds the activity.
     */
    val handler = MyHandler(this)
    /**
     * No-op hook that MyHandler invokes on MSG_GET_OPENID_SUC; subclasses override it to start
     * their own login.
     */
    protected open fun login() {}

    var mUserInfo: UserInfo?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loaded before any subclass view setup; the response callback updates this same object
        // and then stores it, and the null-safe calls skip each update if it is null.
        mUserInfo = DataManager.instance().getUserInfo()
    }

    /**
     * 登陆请求
     */
    fun doLogin(name: String?, pwd: String?, openid: String?, accessToken: String?, platform: String?) {
        showLoadDialog()

        try {
            val params = JSONObject()
            // Credentials are added only as complete pairs or triples; if both groups are
            // complete, all five keys are sent and the third-party URL is used because loginType
            // becomes 1.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                params["mobile"] = name
                params["password"] = pwd
            }
            if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(platform)) {
                params["openid"] = openid
                params["accessToken"] = accessToken
                params["platform"] = platform

                loginType = 1
            }

            //获取推送账号UUID
            params["uuid"] = MyApplication.getInstance().getPushAccountUUID()

            params["appVersion"] = 20
            params["appType"] = "Android"

            //获取本机pushId
            val userInfo = DataManager.instance().getUserInfo()
            val pushId = userInfo.getPushDeviceId()
            params["pushId"] = pushId

            //登陆Url
            val url = if (loginType == 1) Constants.THIRD_LOGIN_URL else Constants.LOGIN_URL
            // onResponse runs later, outside this try block, so an exception thrown inside the
            // callback is not caught by the catch below.
            OkHttpManager.instance().postAsync(url, params, null, object : Callback {
                override fun onResponse(result: Result?) {
                    //设置可点击
                    dismissLoadDialog()
                    // Only the mobile path disables btnLogin (LoginActivity.onClick), so only that
                    // path re-enables it, whatever the outcome.
                    if (loginType == 0){
                        runOnUiThread {
                            val btnLogin = findViewById<Button>(R.id.btnLogin)
                            btnLogin.isEnabled = true }
                    }

                    if (result != null) {
                        Log.d(TAG, "doLogin:$result")
                        // A result code of 0 means success; any other code shows the server
                        // message and is treated as a failure.
                        if (result.getResultCode() == 0) {

                            //Toast
                            toast(R.string.msg_login_succ)

                            val data = result.data
                            val uid = data.getLong("customUid")

                            mUserInfo?.setUid(uid)
                            // For the mobile path, the credentials saved are the current contents
                            // of etId and etPwd, read when the response arrives.
                            if (loginType == 0) {
                                val etId = findViewById<EditText>(R.id.etId)
                                mUserInfo?.setPhoneNum(etId.text.toString())
                                val etPwd = findViewById<EditText>(R.id.etPwd)
                                mUserInfo?.setPwd(etPwd.text.toString())
                            }

                            mUserInfo?.setAccessToken(result.getAccess_token())
                            mUserInfo?.setLogin(true)

                            // 保存用户信息到本地
                            DataManager.instance().storeUserInfo(mUserInfo)

                            //重新绑定推送账号
                            MyApplication.getInstance().bindPushAccount()

                            val devArray = data["bindDevList"] as JSONArray
                            // The message is obtained first and tagged only if a matching device
                            // is found; otherwise it reaches the handler with arg1 0, and the
                            // handler sends -1 for both extras.
                            val message = handler.obtainMessage(MSG_LOGIN_SUC)
                            if (!devArray.isEmpty()) {

                                //发送通知更新设备
                                val intent = Intent("action_device_update")
                                LocalBroadcastManager.getInstance(this@BaseLoginActivity).sendBroadcast(intent)
                                val dataList = JSON.parseArray(devArray.toString(), Device::class.java)
                                DataManager.instance().setDevices(dataList)
                                Log.i(TAG, "已经绑定！")
                                // -1 in both values means no device was chosen.
                                var owner = -1
                                var deviceUid = -1L

                                // 取第一个relation为空的设备
                                for (dev in dataList) {
                                    if (dev.getOwner() == 1 && TextUtils.isEmpty(dev.getRelation())) {
                                        owner = 1
                                        deviceUid = dev.getDeviceUid()
                                        break
                                    } else if (TextUtils.isEmpty(dev.getRelation())) {
                                        owner = 0
                                        deviceUid = dev.getDeviceUid()
                                        break
                                    }
                                }

                                if (owner != -1) {
                                    message.arg1 = MSG_SET_BABY_INFO  // 标记需要获取owner,
                                    message.arg2 = owner
                                    // Boxed as a Long here; MSG_LOGIN_SUC handling casts obj back
                                    // to Long.
                                    message.obj = deviceUid
                                }
                            } else {
                                Log.i(TAG, "未绑定！")
                                // Clears any previously stored device list when the account has no
                                // bound devices.
                                DataManager.instance().setDevices(null)
                            }
                            handler.sendMessage(message)
                        } else {
                            toast(result.getMessage())
                            handler.obtainMessage(MSG_LOGIN_FAI).sendToTarget()
                        }
                    } else {
                        // A null result is handled the same way as a non-zero result code, except
                        // that no server message is shown.
                        handler.obtainMessage(MSG_LOGIN_FAI).sendToTarget()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 静态类无法访问非静态变量，所以用弱引用
    class MyHandler(context: BaseLoginActivity) : Handler() {
        /**
         * Only a weak reference is kept, so queued messages do not keep a finished activity
         * reachable; get() may then return null.
         */
        val context: WeakReference<BaseLoginActivity> = WeakReference(context)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            val activity = context.get()
            if (activity == null) {
                Log.e("LoginActivity", "handleMessage, activity is null!")
                return
            }
            // A null message matches no branch and is ignored.
            when (msg?.what) {
                MSG_GET_OPENID_SUC -> activity.login()

                MSG_GET_OPENID_FAI -> {
                    Log.e("LoginActivity", "activity.MSG_GET_WX_OPENID_FAI")
                    activity.finish()
                }
                MSG_LOGIN_SUC -> {
                    Log.d("LoginActivity", "MSG_LOGIN_SUC")
                    var owner = -1
                    var uid = -1L
                    if (msg!!.arg1 == MSG_SET_BABY_INFO) {
                        owner = msg.arg2
                        uid = msg.obj as Long
                    }
                    // The clear-task flags make HomeActivity the root of a fresh task, so back
                    // navigation cannot return to the login screen.
                    activity.startActivity(Intent(activity, HomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("owner", owner)
                            .putExtra("deviceUid", uid))

                    activity.finish()
                }
                MSG_LOGIN_FAI -> {
                    Log.i("LoginActivity", "MSG_LOGIN_FAI")
                    // A failed third-party login closes this screen; a failed mobile login keeps
                    // it open so the user can retry.
                    if (activity.loginType != 0) {
                        activity.finish()
                    }
                }
            }
        }
    }
}
