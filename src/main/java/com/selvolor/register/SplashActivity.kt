/*
 * Decides where the app goes after a fixed 2.5-second splash. A logged-in user is sent to the chat
 * screen when the launch came from a chat notification, otherwise to the home screen, and anyone
 * else goes to login. For logged-in users it also fetches the bound-device list in the background,
 * stores it in DataManager, broadcasts a device update, and records the uid and owner flag of the
 * first device that has no relation, so they can go along as extras. The fetch and the delay run
 * independently, so the extras carry whatever the fetch has set when the delay fires, or -1 if it
 * has not answered yet.
 */
package com.selvolor.register

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvolor.MyApplication
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.chat.ChatActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.Device
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager

class SplashActivity : BaseActivity() {

    /**
     * Stays -1 unless the fetch finds a device with an empty relation; it then becomes 1 if that
     * device's owner field is 1, and 0 otherwise.
     */
    private var owner = -1

    private var mDeviceUid = -1L

    // Holds the pending redirect, dropped when the splash is left (onDestroy)
    private val handler = Handler()

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DataManager.instance().userInfo.isLogin) {
            checkBabyInfo()
        }
        Log.i(TAG, "SplashActivity onCreate, checkBabyInfo");

        // The handler binds to the main looper, so the redirect runs on the UI thread 2500 ms
        // after onCreate.
        handler.postDelayed({

            if (DataManager.instance().userInfo.isLogin) {
                var intent: Intent? = null
                if (MyApplication.getInstance().isFromChatNotification) {
                    // Cleared before launching, so a later splash goes home instead of reopening
                    // chat.
                    MyApplication.getInstance().isFromChatNotification = false
                    intent = Intent(this@SplashActivity, ChatActivity::class.java)
                    intent.putExtra("fromNotification", true)
                } else {
                    intent = Intent(this@SplashActivity, HomeActivity::class.java)
                }
                // Clearing the task makes the destination the new root, so Back cannot return to
                // the splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra("owner", owner).putExtra("deviceUid", mDeviceUid)
                Log.i(TAG, "owner = $owner, mDeviceUid = $mDeviceUid")
                startActivity(intent)
            } else {
                val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                startActivity(intent)
            }
            finish()

        }, 2500)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun checkBabyInfo() {
        OkHttpManager.instance().postAsync(Constants.GET_BIND_DEV_URL, null, object : Callback {
            override fun onResponse(result: Result?) {
                if (null != result) {
                    // A non-zero result code leaves the device list and both fields untouched and
                    // sends no broadcast.
                    if (result.resultCode == 0) {
                        val data = result.data
                        Log.i(TAG, "checkBabyInfo, result.getData() = " + result.data.toString())
                        val array = data["bindDevList"] as JSONArray
                        if (!array.isEmpty()) {
                            val list: MutableList<Device> = JSON.parseArray(array.toString(), Device::class.java)
                            DataManager.instance().devices = list
                            // Example: with [A owner 1 relation "dad", B owner 0 relation ""], A
                            // is skipped and B is picked with owner 0. Only the first device with
                            // an empty relation counts.
                            for (device in list) {
                                if (device.owner == 1 && TextUtils.isEmpty(device.relation)) {
                                    mDeviceUid = device.deviceUid
                                    owner = 1
                                    break
                                } else if (TextUtils.isEmpty(device.relation)) {
                                    mDeviceUid = device.deviceUid
                                    owner = 0
                                    break
                                }
                            }
                        } else {
                            DataManager.instance().devices = null
                        }
                        LocalBroadcastManager.getInstance(this@SplashActivity).sendBroadcast(Intent("action_device_update"))
                    }
                } else {
                    Log.e(TAG, "checkBabyInfo, result is null or getResultCode not success!")
                }
            }
        })
    }
}
