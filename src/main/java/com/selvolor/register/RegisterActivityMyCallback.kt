/*
 * Handles the replies to the code check, register and reset requests, which RegisterActivity sends
 * with one shared instance. Which request answered is read from activity.mInputViewType at reply
 * time. A success in the code step posts MSG_REFRESH_VIEW for the password step. A success in the
 * password step fills and stores the user info, records the bound devices, sets settingSuc and
 * schedules MSG_SUCC. An error code or a null result changes no step and re-enables tvNext.
 */
package com.selvolor.register

import android.util.Log
import android.widget.Button
import android.widget.EditText

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvolor.MyApplication
import com.selvolor.R
import com.selvolor.entity.Device
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager

class RegisterActivityMyCallback internal constructor(private val activity: RegisterActivity) : Callback {

    public override fun onResponse(result: Result?) {
        activity.dismissLoadDialog()
        // Stays true on an error code or a null result, so tvNext is re-enabled at the end. On
        // success the button is left as the next step sets it.
        var finish = true
        if (result != null) {
            Log.i(activity.TAG, "Result:$result")
            if (result.resultCode == 0) {
                finish = false
                when (activity.mInputViewType) {
                    RegisterActivity.VIEW_INPUT_CODE -> {
                        val msg = activity.mHandler.obtainMessage()
                        msg.what = RegisterActivity.MSG_REFRESH_VIEW
                        msg.arg1 = RegisterActivity.VIEW_INPUT_PWD
                        activity.mHandler.sendMessage(msg)
                    }

                    RegisterActivity.VIEW_INPUT_PWD -> {
                        val userInfo = DataManager.instance().userInfo
                        val data = result.data
                        // customUid comes from the response data. The phone and password come from
                        // the form fields, which still hold the submitted values.
                        userInfo.uid = data.getLong("customUid")
                        userInfo.phoneNum = (activity.findViewById(R.id.etPhone) as EditText).text.toString()
                        userInfo.pwd = (activity.findViewById(R.id.etSetPwd) as EditText).text.toString()
                        if (activity.mViewType == RegisterActivity.VIEW_REGISTER) {
                            activity.toast(R.string.msg_register_succ)
                            // A new account is marked as logged in with no devices; its push
                            // account is bound once it is stored.
                            userInfo.isLogin = true
                            DataManager.instance().setDevices(null)
                        } else {
                            activity.toast(R.string.msg_pwd_reset_succ)
                            // After a reset, the devices come from bindDevList; a missing or empty
                            // list clears the stored devices.
                            if (data.containsKey("bindDevList")) {
                                val bindDevList = data["bindDevList"] as JSONArray
                                if (!bindDevList.isEmpty()) {
                                    val devices = JSON.parseArray(bindDevList.toString(), Device::class.java)
                                    DataManager.instance().setDevices(devices)
                                } else {
                                    DataManager.instance().setDevices(null)
                                }
                            } else {
                                DataManager.instance().setDevices(null)
                            }
                        }
                        DataManager.instance().storeUserInfo(userInfo)
                        if (activity.mViewType == RegisterActivity.VIEW_REGISTER) {
                            MyApplication.getInstance().bindPushAccount()
                        }
                        activity.settingSuc = true
                        activity.mHandler.sendEmptyMessageDelayed(RegisterActivity.MSG_SUCC, RegisterActivity.DELAY_SUCC_SHOW)
                    }
                }
            } else {
                activity.toast(result.message)
            }
        }
        if (finish) {
            // Goes through runOnUiThread, so the view change runs on the UI thread whichever
            // thread delivers the reply.
            activity.runOnUiThread { (activity.findViewById(R.id.tvNext) as Button).isEnabled = true }
        }
    }
}
