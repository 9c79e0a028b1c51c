/*
 * Refreshes the current device's owner flag for the logged-in user. Each start command posts the
 * current device uid to the contacts endpoint, finds the contact whose customUid equals the user's
 * uid, and copies that contact's owner value onto the device held by DataManager.
 */
package com.selvolor.settings

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvolor.entity.Constants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager

class MemberChangeService : Service() {

    private val TAG = "MemberChangeService"

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getContacts()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun getContacts() {
        Log.d(TAG, "getContacts")
        val obj = JSONObject()
        val curDevice = DataManager.instance().currentDevice
        // Uids below 1 mean there is no usable current device, so no request is sent.
        if (curDevice.deviceUid < 1L) {
            Log.e(TAG, "getContacts, deviceUid < 1")
            return
        }
        obj["deviceUid"] = DataManager.instance().currentDevice.deviceUid
        OkHttpManager.instance().postAsync(Constants.GET_CONTACTS_URL, obj, object : Callback {
            override fun onResponse(result: Result?) {
                if (null != result && result.resultCode == 0) {
                    Log.i(TAG, "result.data = " + result.data)
                    val array = result.data["contactList"] as JSONArray
                    if (!array.isEmpty()) {
                        val size = array.size
                        for (i in 0 until size) {
                            val jsonObject: JSONObject = array[i] as JSONObject
                            val uid = jsonObject.getLong("customUid")
                            // Only the first matching contact is used; if none matches, the device
                            // is left unchanged.
                            if (uid == DataManager.instance().userInfo.uid) {
                                val curDevice = DataManager.instance().currentDevice
                                // getIntValue yields 0 when the key is absent, so a missing owner
                                // field reads as 0.
                                val owner = jsonObject.getIntValue("owner")
                                if (curDevice.owner != owner) {
                                    curDevice.owner = owner
                                    // The device is reassigned through DataManager only when the
                                    // value changed, so an unchanged owner causes no write.
                                    DataManager.instance().currentDevice = curDevice
                                }
                                break
                            }
                        }
                    }
                }
            }
        })
    }
}
