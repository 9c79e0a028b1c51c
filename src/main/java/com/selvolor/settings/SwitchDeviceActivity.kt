/*
 * Lists the account's bound devices and lets the user pick one as current, or open
 * BindDeviceActivity to add another. onCreate requests the list from the server. A non-empty
 * result is stored in DataManager.devices and given to the adapter on the UI thread. Tapping a row
 * sets DataManager.currentDevice, stops ChatService if it is running, sends a local
 * "switch_device" broadcast and closes the screen. Adding is refused once five devices are stored.
 */
package com.selvolor.settings

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.chat.ChatService
import com.selvolor.entity.Constants
import com.selvolor.entity.Device
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager
import com.selvolor.tools.CommonUtil

class SwitchDeviceActivity : BaseActivity(), AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Nullable because it is created in onCreate; the network callback reaches it only through
     * safe calls.
     */
    private var adapter: SetDeviceAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_switch_device)
        findViewById<TextView>(R.id.setSwitchBtn).setOnClickListener(this)
        findViewById<ImageView>(R.id.switchDeviceBack).setOnClickListener(this)
        getBindList()
        adapter = SetDeviceAdapter(this, R.layout.customer_item_layout)
        findViewById<ListView>(R.id.setDeviceList).onItemClickListener = this
        findViewById<ListView>(R.id.setDeviceList).adapter = adapter
    }

    /*接口请求设备列表*/
    private fun getBindList() {
        showLoadDialog()
        // Posts with no body; the callback gets the parsed Result or null.
        OkHttpManager.instance().postAsync(Constants.GET_BIND_DEV_URL, null, object : Callback {
            override fun onResponse(result: Result?) {
                // Dismissed before any check, so the dialog closes even when the result is null or
                // unsuccessful.
                dismissLoadDialog()
                if (result != null) {
                    if (result.resultCode == 0) {
                        val resultData = result.data
                        Log.i(TAG, "getBindList, result.getData() = " + result.data.toString())
                        // Expects the data to hold a JSON array under bindDevList.
                        val devArray = resultData["bindDevList"] as JSONArray
                        // An empty array leaves DataManager.devices and the adapter unchanged.
                        if (!devArray.isEmpty()) {
                            val devices = JSON.parseArray(devArray.toString(), Device::class.java)
                            val dm = DataManager.instance()
                            // onClick and onItemClick read this shared list, so a ListView
                            // position indexes the same entry here.
                            dm.devices = devices
                            Log.i(TAG, "lists = $devices")

                            if (devices != null && devices.size >= 1) {
                                // Adapter changes and notifyDataSetChanged must run on the main
                                // thread, since the ListView reads the data there.
                                runOnUiThread {
                                    adapter?.setDevices(devices)
                                    adapter?.notifyDataSetChanged()
                                }
                            } else {
                                Log.i(TAG, "devices is null!")
                            }
                        }
                    } else {
                        Log.e(TAG, "ResultCode not success!")
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {
        if (v == findViewById<View>(R.id.setSwitchBtn)) {//添加设备
            val dm = DataManager.instance()
            val devices = dm.devices
            if (devices != null) {
                // For example, 5 stored devices shows the toast and stays here, while 4 opens
                // BindDeviceActivity. A null list, before any load, is also allowed through.
                if (devices.size >= 5) {
                    Log.i(TAG, "devices.size cannot > 5")
                    toast(R.string.most_five)
                    return
                }
            }
            val intent = Intent(this, BindDeviceActivity::class.java)
            startActivity(intent)
        } else if (v == findViewById<View>(R.id.switchDeviceBack)) {
            onBackPressed()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.i(TAG, "onDeviceClick, position = $position")
        val dm = DataManager.instance()
        // Indexes DataManager's list because the adapter was given that same list.
        val device = dm.devices[position]
        dm.currentDevice = device
        // The service is stopped only when it is running and is not restarted here.
        if (CommonUtil.isRunning(this, ChatService::class.java)) {
            val chatService = Intent(this, ChatService::class.java)
            stopService(chatService)
        }
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app process
        // get it, before the screen finishes.
        val intent = Intent("switch_device")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }
}
