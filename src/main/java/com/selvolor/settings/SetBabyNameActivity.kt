/*
 * Edits the current device's name. The screen is prefilled from the device_name extra, the new
 * name is checked and posted to the server, and the outcome is returned to the caller as a result.
 * Every exit path sets a result with a device_name extra before finishing: RESULT_OK carries the
 * saved name and RESULT_CANCELED carries an empty string.
 */
package com.selvolor.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager
import com.selvolor.tools.CommonUtil
import com.tencent.mm.opensdk.utils.Log

class SetBabyNameActivity : BaseActivity(), View.OnClickListener {
    override protected fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_device_name_layout)
        setTitle(R.string.modify_name)
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).setText(R.string.member_save)
        findViewById<TextView>(R.id.tv_right).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        var deviceName = intent.getStringExtra("device_name")
        findViewById<EditText>(R.id.etSetName).setText(deviceName)
        // Puts the caret after the prefilled name; skipped when the extra is null or empty.
        if (!TextUtils.isEmpty(deviceName) && deviceName.length > 0) {
            findViewById<EditText>(R.id.etSetName).setSelection(deviceName.length)
        }
    }

    override fun onClick(v:View?) {
        if (v == findViewById<ImageView>(R.id.iv_back)) {
            onBackPressed()
        } else if (v == findViewById<TextView>(R.id.tv_right)) {
            // Checks run in order (empty first, then the two CommonUtil checks), and the first one
            // that fails toasts and stops before any request.
            var deviceName = findViewById<EditText>(R.id.etSetName).text
            if (deviceName.length == 0) {
                toast(R.string.msg_name_error)
                return
            }
            if (CommonUtil.compileExChar(deviceName.toString())) {
                toast(R.string.msg_exp_error)
                return
            }
            if (CommonUtil.containsEmoji(deviceName.toString())) {
                toast(R.string.msg_em_error)
                return
            }
            sendBabyName(deviceName.toString())
        }
    }

    private fun sendBabyName(data:String) {
        // Only the uid and new name are sent, to the same endpoint the baby-info screen uses, so
        // the other device fields are left out of this request.
        var device = DataManager.instance().currentDevice
        var jsonObject = JSONObject()
        jsonObject.put("deviceUid", device.deviceUid)
        jsonObject.put("deviceName", data)
        showLoadDialog()
        OkHttpManager.instance().postAsync(Constants.SET_BABY_INFO_URL, jsonObject, object:Callback {
            override fun onResponse(result:Result?):Unit {
                dismissLoadDialog()
                if (result != null) {
                    if (result.resultCode == 0) {
                        // The current device is fetched again inside the callback, and only its
                        // name is changed before it is stored back.
                        var device = DataManager.instance().currentDevice
                        device.deviceName = data
                        DataManager.instance().currentDevice = device
                        setResult(Activity.RESULT_OK, Intent().putExtra("device_name", data))
                        Log.i(TAG, "sendBabyName, modify suc!")
                    } else {
                        setResult(Activity.RESULT_CANCELED, Intent().putExtra("device_name", ""))
                        Log.e(TAG, "sendBabyName, result.resultCode not success")
                    }
                    // The screen finishes after any response, success or not, so the caller always
                    // receives the result set just above.
                    finish()
                } else {
                    setResult(Activity.RESULT_CANCELED, Intent().putExtra("device_name", ""))
                    Log.e(TAG, "sendBabyName, result is null!")
                    finish()
                }
            }

        })
    }

    /**
     * Replaces the default back handling without calling super, so back always reports
     * RESULT_CANCELED with an empty name, the same as the failure paths.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("device_name", ""))
        Log.e(TAG, "sendBabyName, result is null!")
        finish()
    }
}
