/*
 * Drives the two-page flow that puts a device on the phone's current Wi-Fi network and then binds
 * it to the user's account. A broadcast receiver tracks the connected network, scan results and
 * location providers, and fills the SSID label, the BSSID and the 5 GHz and open-network flags.
 * The bind button starts an EsptouchAsyncTask that broadcasts the credentials. Its result reaches
 * MyHandler, which either posts the device MAC to the bind endpoint through bindDevice or goes
 * straight to the home screen. The HTTP callback reports back through the same handler, so every
 * later UI change runs on the thread that created the activity.
 */
package com.selvolor.settings

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchListener
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.espressif.iot.esptouch.util.ByteUtil
import com.espressif.iot.esptouch.util.EspNetUtil
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager


import java.lang.ref.WeakReference

/**
 * The activity shows one of two pages, the connection tips and the Wi-Fi password form, tracked by
 * viewType. Leaving the form cancels any running provisioning task.
 */
class BindDeviceActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds at most one provisioning task. It is replaced on each bind click and set to null on
     * cancel, on loss of Wi-Fi and after onPostExecute.
     */
    private var mTask: EsptouchAsyncTask? = null
    /**
     * Set only by scan results for the connected BSSID. When true, the bind button may be enabled
     * with an empty password.
     */
    private var openWifi: Boolean = false
    private var startTime: Long = 0
    private var wifiManager: WifiManager? = null

    /**
     * Starts at -1, which matches neither page, so the first refreshView call in initView is never
     * skipped by its equality guard.
     */
    private var viewType: Int = -1

    // 1:未绑定设备
    private var deviceState = 1

    /**
     * BSSID of the connected access point, copied in onWifiChanged. It is used to pick the
     * matching scan result and is passed as bytes to the task. While it is empty, no scan result
     * can match it.
     */
    private var wifiBssid = ""

    // Whether mReceiver is registered (on P and later only once location access is granted)
    private var receiverRegistered = false

    // The layout's views
    private val btnBind by lazy { findViewById<Button>(R.id.btnBind) }
    private val btnBindNext by lazy { findViewById<Button>(R.id.btnBindNext) }
    private val iv_back by lazy { findViewById<ImageView>(R.id.iv_back) }
    private val isHideWifiPwd by lazy { findViewById<TextView>(R.id.isHideWifiPwd) }
    private val etWifiPwd by lazy { findViewById<EditText>(R.id.etWifiPwd) }
    private val tvWifiNameInfo by lazy { findViewById<TextView>(R.id.tvWifiNameInfo) }
    private val wifi_freq_tip by lazy { findViewById<View>(R.id.wifi_freq_tip) }
    private val bindIcon by lazy { findViewById<View>(R.id.bindIcon) }
    private val tvBindInfo by lazy { findViewById<View>(R.id.tvBindInfo) }
    private val wifiName by lazy { findViewById<View>(R.id.wifiName) }
    private val wifiPassword by lazy { findViewById<View>(R.id.wifiPassword) }
    private val progress by lazy { findViewById<ProgressBar>(R.id.progress) }

    companion object {
        private const val VIEW_BIND_TIPS : Int =  0
        private const val VIEW_BIND_WIFI : Int =  1
        // 开放（无加密）WiFi 的 capabilities
        private const val WIFI_AUTH_OPEN = ""
        /**
         * A scan result whose capabilities equal WIFI_AUTH_OPEN or WIFI_AUTH_ROAM is treated as a
         * network without a password.
         */
        private const val WIFI_AUTH_ROAM = "[ESS]"
        /**
         * MSG_GET_MAC_* is sent from EsptouchAsyncTask.onPostExecute, and MSG_BIND_* from the
         * bindDevice HTTP callback. MyHandler switches on these values.
         */
        private const val MSG_BIND_SUC = 103
        private const val MSG_BIND_FAI = 104
        private const val MSG_GET_MAC_SUC = 101
        private const val MSG_GET_MAC_FAI = 102
        private const val PERMISSION_REQUEST_CODE = 0x10
        private const val AES_SECRET_KEY = "YOUR_AES_SECRET_KEY"
        private const val AES_ENABLE = false
    }

    /**
     * On Android P and later, the receiver is registered only after the location permission is
     * granted, in permissionAllGranted. On earlier versions it is registered at once. The platform
     * withholds SSID and BSSID from apps without location access on those versions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bind_activity_layout)
        wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
        initView()
        if (isSDKAtLeastP()) {
            doRequestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_CODE)
        } else {
            registerBroadcastReceiver()
        }
    }

    private fun initView() {
        //1:未绑定设备
        deviceState = intent.getIntExtra("deviceState", 1)
        Log.i(TAG, "initView, deviceState = " + deviceState)

        btnBind.setOnClickListener(this)
        btnBindNext.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        isHideWifiPwd.setOnClickListener(this)
        //true, 默认隐藏密码
        isHideWifiPwd.tag = true

        //默认显示绑定链接手机wifi页面
        refreshView(VIEW_BIND_TIPS)
        // Must follow refreshView, because the tips page sets btnBind enabled. This keeps the bind
        // button off until a valid password or an open network is seen.
        btnBind.isEnabled = false

        etWifiPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        etWifiPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The bind button needs eight or more characters unless the network is open. For
            // example, "abc" (3) keeps it disabled and "12345678" (8) enables it.
            override fun afterTextChanged(s: Editable?) {
                btnBind.isEnabled = (
                        s != null && s.isNotEmpty() && s.length >= 8
                        ||
                        openWifi)
            }
        })
    }

    private fun isSDKAtLeastP(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    }

    /**
     * Scan results are listened to so the open-network check can run. Provider changes are added
     * only on P and later, where location state decides whether Wi-Fi details are visible.
     */
    private fun registerBroadcastReceiver() {
        val intentFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (isSDKAtLeastP()) {
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        registerReceiver(mReceiver, intentFilter)
        receiverRegistered = true
    }

    //默认是不显示Wifi密码界面的，即显示绑定手机链接的Wifi页面，点击'下一步'显示输入密码框
    override fun onClick(v: View?) {
        if (v == btnBindNext) {
            refreshView(VIEW_BIND_WIFI)
        } else if (v == iv_back) {
            onTitleBackClick()
        } else if (v == btnBind) {
            // The tag is true when onWifiChanged saw a 5 GHz frequency (null before any network
            // was seen). Provisioning is refused with a toast instead of starting.
            if (btnBindNext.tag == true) {
                Toast.makeText(this, R.string.wifi_5g_message, Toast.LENGTH_SHORT).show()
                return
            }
            // Uses the raw bytes stored in tvWifiNameInfo.tag by onWifiChanged when present, and
            // otherwise re-encodes the visible label text.
            val ssid = if (tvWifiNameInfo.tag == null) ByteUtil.getBytesByString(tvWifiNameInfo.text.toString()) else tvWifiNameInfo.tag as ByteArray
            val password = ByteUtil.getBytesByString(etWifiPwd.text.toString())
            val bssidBytes = EspNetUtil.parseBssid2bytes(wifiBssid)
            // The text "1" is parsed back to the integer 1 in doInBackground, so the task waits
            // for a single device result.
            val deviceCountData = "1".toByteArray(Charsets.UTF_8)
            // Interrupts any earlier run before a new one starts, so two broadcasts never overlap.
            mTask?.cancelEsptouch()
            mTask = EsptouchAsyncTask(this)
            //记录开始配网的时间
            startTime = SystemClock.uptimeMillis()
            // The argument order must match the indices read in doInBackground: 0 SSID, 1 BSSID, 2
            // password, 3 device count.
            mTask?.execute(ssid, bssidBytes, password, deviceCountData)
            // Stays disabled until MSG_GET_MAC_FAI or MSG_BIND_FAI re-enables it. On success the
            // activity finishes instead.
            btnBind.isEnabled = false
        } else if (v == isHideWifiPwd) {
            //isHidePwd为true: 当前隐藏密码, 点击后显示密码
            val isHidePwd = isHideWifiPwd.tag as Boolean
            // The tag records whether the password is currently masked. Each click swaps the
            // transformation and the tag together, and sets the label to the opposite action.
            if (isHidePwd) {
                etWifiPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                isHideWifiPwd.tag = false
                isHideWifiPwd.setText(R.string.hide_pwd)
            } else {
                etWifiPwd.transformationMethod = PasswordTransformationMethod.getInstance()
                isHideWifiPwd.tag = true
                isHideWifiPwd.setText(R.string.show_pwd)
            }
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of any existing text.
            if (!TextUtils.isEmpty(etWifiPwd.text)) {
                etWifiPwd.setSelection(etWifiPwd.text.length)
            }
        }
    }

    private val mReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            Log.i(TAG, "action = " + action)
            val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            when (action) {
                // Only the first scan result whose BSSID equals wifiBssid is examined. An open
                // network clears and disables the password field and enables binding. Otherwise it
                // applies the same eight-character rule as the TextWatcher.
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    //SSID,BSSID,WPA,加密模式,信号强度信息获取
                    val scanResults = manager.scanResults ?: return
                    for (result in scanResults) {
                        if (result.BSSID == wifiBssid) {
                            //是否支持免密码 WiFi,不加密的 Wi-Fi Capabilities = "[ESS]"
                            if (result.capabilities == WIFI_AUTH_OPEN
                                || result.capabilities == WIFI_AUTH_ROAM) {
                                etWifiPwd.isEnabled = false
                                btnBind.isEnabled = true
                                etWifiPwd.hint = getString(R.string.open_wifi_tips)
                                etWifiPwd.text.clear()
                                openWifi = true
                            } else {
                                openWifi = false
                                etWifiPwd.isEnabled = true
                                etWifiPwd.hint = getString(R.string.wifi_pwd_tips)
                                btnBind.isEnabled = etWifiPwd.text.isNotEmpty()&& etWifiPwd.text.length >= 8
                            }
                            break
                        }
                    }
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    // Prefers the WifiInfo carried in the broadcast extra and falls back to the
                    // manager's current connection.
                    val wifiInfo = if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO))
                        intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) as WifiInfo
                    else
                        manager.connectionInfo
                    onWifiChanged(wifiInfo)
                }
                // A change in location settings can change what connectionInfo reveals. The
                // network is re-read, and a toast warns if every provider is off.
                LocationManager.PROVIDERS_CHANGED_ACTION-> {
                    onWifiChanged(manager.connectionInfo)
                    onLocationChanged()
                }
            }
        }
    }

    /**
     * Calls for the page already shown return early. This matters for VIEW_BIND_WIFI, whose setup
     * clears the typed password.
     */
    private fun refreshView(type: Int) {
        if (viewType == type) {
            return
        }
        viewType = type
        when (viewType) {
            VIEW_BIND_TIPS -> {
                // Enabled here even though the button is hidden on this page. initView turns it
                // off again right after the first call.
                btnBind.isEnabled = true

                // 显示绑定手机链接Wifi页面
                wifi_freq_tip.visibility = View.GONE
                bindIcon.visibility = View.VISIBLE
                tvBindInfo.visibility = View.VISIBLE
                wifiName.visibility = View.GONE
                wifiPassword.visibility = View.GONE
                btnBind.visibility = View.GONE
                btnBindNext.visibility = View.VISIBLE

                if (deviceState == 1) {
                    setTitle(R.string.bind_device)
                } else {
                    setTitle(R.string.connect_wifi)
                }
            }

            VIEW_BIND_WIFI -> {
                // The tag may still be null if no BSSID has been seen yet, so it is checked before
                // the cast.
                if (btnBindNext.tag != null && btnBindNext.tag as Boolean) {
                    wifi_freq_tip.visibility = View.VISIBLE
                }

                // 显示输入密码页面
                bindIcon.visibility = View.GONE
                tvBindInfo.visibility = View.GONE
                wifiName.visibility = View.VISIBLE
                wifiPassword.visibility = View.VISIBLE
                btnBind.visibility = View.VISIBLE
                btnBindNext.visibility = View.GONE
                // Clearing the field runs the TextWatcher, which disables btnBind unless openWifi
                // is set.
                etWifiPwd.setText("")

                setTitle(R.string.config)
            }
            else -> {

            }
        }
    }

    /**
     * On the password page, going back cancels provisioning and returns to the tips page. Only the
     * tips page leaves the activity.
     */
    private fun onTitleBackClick() {
        when (viewType) {
            VIEW_BIND_TIPS -> {
                // click to finish this activity
                super.onBackPressed()
            }
            VIEW_BIND_WIFI -> {
                // stop current task
                mTask?.cancelEsptouch()
                mTask = null
                hiddenKeyboard(etWifiPwd)
                // reset view
                refreshView(VIEW_BIND_TIPS)
            }
            else -> {

            }
        }
    }

    /**
     * The system back key follows the same rules as the title back button, but does not hide the
     * keyboard.
     */
    override fun onBackPressed() {
        if (viewType == VIEW_BIND_WIFI) {
            mTask?.cancelEsptouch()
            mTask = null
            refreshView(VIEW_BIND_TIPS)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each device the task reports while still running is only logged. Acting on a result happens
     * in onPostExecute.
     */
    private val myListener = object : IEsptouchListener {
        override fun onEsptouchResultAdded(result: IEsptouchResult) {
            onEsptouchResultAddedPerform(result)
        }
    }

    //获取到链接设备的bssid
    private fun onWifiChanged(info: WifiInfo?) {
        // With no connection, the label, tags and Next button are reset. A running task is
        // cancelled and the user is told why in a dialog.
        if (info == null) {
            tvWifiNameInfo.text = ""
            tvWifiNameInfo.tag = null
            btnBindNext.isEnabled = false
            btnBindNext.tag = null

            if (mTask != null) {
                mTask!!.cancelEsptouch()
                mTask = null
                AlertDialog.Builder(this@BindDeviceActivity)
                    .setMessage(R.string.config_wifi_change)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        } else {
            var ssid = info.ssid
            // The platform returns SSIDs in quotes when they can be read as text. For example,
            // "\"Home\"" becomes Home, and an unquoted value stays as it is.
            if (ssid.isNotEmpty() && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
            tvWifiNameInfo.text = ssid
            tvWifiNameInfo.tag = ByteUtil.getBytesByString(ssid)

            // Without a BSSID, wifiBssid and the Next button keep their earlier state, and only a
            // network error toast is shown.
            if (TextUtils.isEmpty(info.bssid)) {
                Log.e(TAG, "bssid is null!")
                wifi_freq_tip.visibility = View.GONE
                toast(R.string.network_error)
            } else {
                wifiBssid = info.bssid
                btnBindNext.isEnabled = true
                // Frequencies in 4900..5900 MHz count as 5 GHz. For example, 5180 sets the tag to
                // true, while 2412 sets it to false and hides the tip. The tip is shown at once
                // only if the password page is already up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && (info.frequency in 4900..5900)) {
                    btnBindNext.tag = true
                    if (viewType == VIEW_BIND_WIFI) {
                        wifi_freq_tip.visibility = View.VISIBLE
                    }
                } else {
                    btnBindNext.tag = false
                    wifi_freq_tip.visibility = View.GONE
                }
                Log.i(TAG, "btnBindNext.tag = " + btnBindNext.tag)
            }
        }
    }

    /**
     * Warns only when both GPS and network location are disabled. One enabled provider is enough
     * to stay silent.
     */
    private fun onLocationChanged() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //GPS定位(通过卫星),network定位(通过网络和基站)
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!isGpsEnabled && !isNetworkEnabled) {
            toast(R.string.location_disable_message)
            Log.i(TAG, getString(R.string.location_disable_message))
        }
    }


    /**
     * The callback for the permission request made in onCreate on Android P and later. The
     * receiver is registered only once the grant arrives.
     */
    override fun permissionAllGranted(requestCode: Int) {
        super.permissionAllGranted(requestCode)
        registerBroadcastReceiver()
    }

    private fun onEsptouchResultAddedPerform(result: IEsptouchResult) {
        Log.i(TAG, "onEsptouchResultAddedPerform, deviceBssid = " + result.bssid)
    }

    /**
     * Keeps the activity through a WeakReference so a long provisioning run does not hold a
     * finished activity. Every callback returns early if the activity is gone.
     */
    private class EsptouchAsyncTask(activity: BindDeviceActivity)
        : AsyncTask<ByteArray, Void, List<IEsptouchResult>>() {

        private val mLock = Object()
        private val mActivity: WeakReference<BindDeviceActivity>
        private var mEsptouchTask: IEsptouchTask? = null

        init {
            this.mActivity = WeakReference(activity)
        }

        /**
         * Marks the AsyncTask cancelled, so onPostExecute is skipped. It then hides the spinner
         * and interrupts the blocking EsptouchTask if one has been built.
         */
        internal fun cancelEsptouch() {
            cancel(true)
            val activity = mActivity.get()
            activity?.showProgress(false)
            mEsptouchTask?.interrupt()
        }

        override fun onPreExecute() {
            val activity = mActivity.get() ?: return
            activity.showProgress(true)
        }

        /**
         * Builds the EsptouchTask under mLock, then runs the blocking executeForResults outside
         * it. An empty list is returned when the activity has already been collected.
         */
        override fun doInBackground(vararg params: ByteArray): List<IEsptouchResult> {
            val activity = mActivity.get() ?: return emptyList()
            val taskResultCount: Int
            synchronized(mLock) {
                val apSsid = params[0]
                val apBssid = params[1]
                val apPassword = params[2]
                val deviceCountData = params[3]
                // The device count bytes decode to a number, "1" giving 1. An empty array yields
                // -1.
                taskResultCount = if (deviceCountData != null && deviceCountData.isNotEmpty())
                    Integer.parseInt(String(deviceCountData, Charsets.UTF_8)) else -1
                val context = activity.applicationContext
                mEsptouchTask = EsptouchTask(apSsid, apBssid, apPassword, null, context).apply {
                    setEsptouchListener(activity.myListener)
                }
            }

            return mEsptouchTask!!.executeForResults(taskResultCount)
        }

        /**
         * Only the first result is inspected. A successful, uncancelled result with a BSSID sends
         * MSG_GET_MAC_SUC carrying that MAC, and every other path toasts and sends
         * MSG_GET_MAC_FAI.
         */
        override fun onPostExecute(result: List<IEsptouchResult>?) {
            var hasSend = false
            val activity = mActivity.get() ?: return

            if (result == null) {
                activity.toast(R.string.config_fai)
                activity.handler.sendEmptyMessage(MSG_GET_MAC_FAI)
                return
            }

            val firstResult = result[0]
            // check whether the task is cancelled and no results received after getting esptouch mac addr.
            if (!firstResult.isCancelled) {
                if (firstResult.isSuc) {
                    if (!TextUtils.isEmpty(firstResult.bssid)) {
                        //xiaop mac
                        activity.handler.obtainMessage(MSG_GET_MAC_SUC, firstResult.bssid).sendToTarget()
                        hasSend = true
                    } else {
                        Log.e(activity.TAG, "xiaop mac address is null")
                    }
                } else {
                    Log.e(activity.TAG, "firstResult.isFai")
                }
            } else {
                Log.e(activity.TAG, "firstResult.isCancelled")
            }
            if (!hasSend) {
                activity.toast(R.string.config_fai)
                activity.handler.sendEmptyMessage(MSG_GET_MAC_FAI)
            }
            // Clears the activity's reference so the next bind click starts from a fresh task.
            activity.mTask = null
        }

        private fun clickCancel() {
            synchronized(mLock) {
                mEsptouchTask?.interrupt()
            }
        }
    }

    /**
     * The password field is locked while the spinner shows, so the credentials cannot change
     * mid-run.
     */
    private fun showProgress(progressShow: Boolean) {
        if (progressShow) {
            progress.visibility = View.VISIBLE
            etWifiPwd.isEnabled = false
        } else {
            progress.visibility = View.GONE
            etWifiPwd.isEnabled = true
        }
    }

    /**
     * Posts the device MAC with the user's access token. The callback turns the response into
     * MSG_BIND_SUC or MSG_BIND_FAI for MyHandler.
     */
    private fun bindDevice(bssid: String) {
        val bodyJson = JSONObject()
        bodyJson["mac"] = bssid
        Log.i(TAG, "bindDevice, bodyJson = " + bodyJson)
        val callback = object : Callback {
            override fun onResponse(result: Result?) {
                if (result != null) {
                    if (result.resultCode == 0) {
                        val jsonObject = result.data
                        Log.i(TAG, "jsonObject:"+jsonObject.toJSONString())
                        val deviceUid = jsonObject.getLong("deviceUid")
                        // A missing owner field counts as 0.
                        val owner = if (jsonObject.containsKey("owner")) jsonObject.getIntValue("owner") else 0
                        val bindExist = jsonObject.getIntValue("bindExist")
                        // Packs bindExist into arg1, owner into arg2 and deviceUid into obj.
                        // MyHandler reads them back in that layout.
                        handler.obtainMessage(MSG_BIND_SUC, bindExist, owner, deviceUid).sendToTarget()
                        // Only a newly bound device is added to DataManager, made current, and
                        // announced with a local broadcast.
                        if (bindExist == 0) {
                            val manager = DataManager.instance()
                            val deviceInfo = manager.addDeviceByUid(deviceUid)
                            deviceInfo.owner = owner
                            deviceInfo.deviceName = jsonObject.getString("deviceName")
                            deviceInfo.qrCode = jsonObject.getString("qrCode")
                            deviceInfo.birthday = jsonObject.getString("birthday")
                            deviceInfo.gender = jsonObject.getIntValue("gender")
                            deviceInfo.devPicture = jsonObject.getString("devPicture")
                            manager.currentDevice = deviceInfo
                            Log.i(TAG,"currentDevice:"+ DataManager.instance().currentDevice.toString())
                            LocalBroadcastManager.getInstance(this@BindDeviceActivity)
                                .sendBroadcast(Intent("action_device_update"))
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_BIND_FAI)
                        toast(result.message)
                        Log.d(TAG, "Result = "+result.message)
                    }
                } else {
                    handler.sendEmptyMessage(MSG_BIND_FAI)
                    Log.i(TAG,"result is null!")
                }
            }
        }
        OkHttpManager.instance().postAsync(
            Constants.BIND_DEV_URL,
            bodyJson,
            DataManager.instance().userInfo.accessToken,
            callback,
            false
        )
    }

    /**
     * Created during construction, so its messages run on the thread that created the activity,
     * which is also where the views are touched.
     */
    private val handler = MyHandler(this@BindDeviceActivity)
    private class MyHandler(context: BindDeviceActivity) : Handler() {
        //对Activity的弱引用
        internal var context: WeakReference<BindDeviceActivity> = WeakReference(context)
        override fun handleMessage(msg: Message?) {
            msg ?: return
            val activity = context.get() ?: return
            when (msg.what) {
                MSG_GET_MAC_SUC -> {
                    Log.i(activity.TAG,"MSG_GET_MAC_SUC, deviceState = " + activity.deviceState)
                    val bssid = msg.obj ?: return
                    // For deviceState 1, the reported MAC is sent to the bind endpoint. Otherwise
                    // other activities are asked to clear and HomeActivity opens.
                    if (activity.deviceState == 1) {
                        activity.bindDevice(bssid.toString())
                    } else {
                        activity.sendBroadcast(Intent("clear_activity_action")
                            .putExtra("clear_type", 1))
                        activity.startActivity(Intent(activity, HomeActivity::class.java))
                        activity.finish()
                    }
                }
                MSG_GET_MAC_FAI -> {
                    Log.i(activity.TAG,"MSG_GET_MAC_FAI")
                    activity.showProgress(false)
                    activity.btnBind.isEnabled = true
                }
                MSG_BIND_SUC -> {
                    Log.i(activity.TAG,"MSG_BIND_SUC, arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2)
                    // Any task still running is stopped before the activity leaves.
                    activity.mTask?.cancelEsptouch()
                    activity.mTask = null
                    activity.showProgress(false)
                    // arg1 equal to 1 means the device was already bound, so HomeActivity opens
                    // with its uid. Any other value opens SetBabyInfoActivity with the owner flag.
                    if (msg.arg1 == 1) {
                        // 该设备已绑定 直接跳转首页
                        activity.toast(R.string.msg_has_bind)
                        val deviceUid = msg.obj ?: return
                        activity.sendBroadcast(Intent("clear_activity_action")
                            .putExtra("clear_type", 1))
                        val intent = Intent(activity, HomeActivity::class.java)
                        // obj is the deviceUid from getLong. It is turned into a string and parsed
                        // back into a Long extra.
                        intent.putExtra("deviceUid", deviceUid.toString().toLong())
                        activity.startActivity(intent)
                    } else {
                        //绑定成功
                        val intent = Intent(activity, SetBabyInfoActivity::class.java)
                            if (msg.arg2 == 1) {
                                activity.toast(R.string.bind_success_set_babyinfo)
                            } else {
                                activity.toast(R.string.bind_success_set_relation)
                            }
                            intent.putExtra("owner", msg.arg2)
                            val deviceUid = msg.obj ?: return
                            intent.putExtra("deviceUid", deviceUid.toString().toLong())
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            activity.startActivity(intent)
                    }
                    // Runs on both branches unless obj was null, which returns before the finish.
                    activity.finish()
                }
                // Restores the form so the user can retry binding with the same credentials.
                MSG_BIND_FAI -> {
                    Log.i(activity.TAG,"MSG_BIND_FAI")
                    activity.showProgress(false)
                    activity.btnBind.isEnabled = true
                }
                else -> {
                }
            }
        }
    }

    /**
     * Hides the spinner and drops the Wi-Fi receiver, if it was registered, when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        showProgress(false)
        if (receiverRegistered) unregisterReceiver(mReceiver)
    }

}
