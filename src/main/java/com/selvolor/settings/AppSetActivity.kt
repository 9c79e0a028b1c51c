/*
 * Runs the app settings screen, which shows the app version with an update marker, the cache size
 * with a clear action, a help link, a device log upload, a parent avatar picker and logout.
 * onCreate calls initView, which labels the shared row layouts, routes clicks to onClick and
 * starts three independent loads: the avatar URL and the update check through OkHttpManager, and
 * the cache size on a worker thread. Background results that touch views are posted to MyHandler,
 * which holds the activity weakly and applies them on the looper it was created on. Actions that
 * need permissions take two steps: a click or menu choice calls doRequestPermissions, and
 * permissionAllGranted then opens the camera, the gallery or the update download, chosen by
 * request code. onActivityResult sends the install-permission result to AppUpdateManager and every
 * other result to PhotoSelectUtils.
 */
package com.selvolor.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.selvolor.MyApplication
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.chat.ChatService
import com.selvolor.entity.Constants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager
import com.selvolor.player.PlayService
import com.selvolor.register.LoginActivity
import com.selvolor.tools.CacheUtil
import com.selvolor.tools.PhotoSelectUtils
import com.selvolor.view.BaseDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements MenuSelectPhotoListener so the bottom photo menu can report the camera or gallery
 * choice back through selectedIconResource.
 */
class AppSetActivity : BaseActivity(), View.OnClickListener, BottomMenuSelectPhoto.MenuSelectPhotoListener {
    /**
     * Created only in permissionAllGranted after storage permissions are granted; onActivityResult
     * uses it to install once the unknown-source request returns RESULT_OK, and does nothing if it
     * is still null.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private var userPicture = ""
    private var mBottomMenuSelectPhoto: BottomMenuSelectPhoto? = null
    /**
     * Holds the menu choice while the permission request is pending; permissionAllGranted opens
     * the camera when it equals OPEN_CAMERA_TYPE (0) and the gallery for any other value.
     */
    private var mSelectType = 0
    /**
     * Built in initView only when DataManager had user info at that moment; onClick and
     * onActivityResult dereference it with !!.
     */
    private var photoSelectUtil: PhotoSelectUtils? = null
    private var appVersion: TextView? = null
    private var clearCache: TextView? = null
    private var userHelp: TextView? = null
    /**
     * Red dot inside the version row, shown by the update-check callback when the server response
     * carries update info.
     */
    var redPoint: View? = null
    /**
     * Stays 0 until the update check fills it, so a click before the response arrives takes the
     * "already latest" branch in onClick.
     */
    var serverVersionCode = 0
    var serverVersionName = ""
    /**
     * Download address handed to AppUpdateManager when the storage permissions are granted.
     */
    var serverVersionUrl = ""
    /**
     * -1 before the update check answers, 0 when the callback gets a null result, 1 once any
     * non-null result is processed; it stays unchanged if the activity is finishing on a success
     * reply.
     */
    var netState = -1
    /**
     * Created at field initialisation, so it is bound to the thread that constructs the activity;
     * background threads post to it instead of touching views.
     */
    private val myHandler = MyHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_set_layout)
        initView()
    }

    /**
     * Every row reuses one layout with a set_item_table label and a set_item_info value, so each
     * child is looked up inside its own row container rather than the whole window.
     */
    private fun initView() {
        setTitle(R.string.app_set)
        (findViewById<View>(R.id.appVersionLayout).findViewById<View>(R.id.set_item_table) as TextView)
            .setText(R.string.app_version)

        (
                findViewById<View>(R.id.clearCacheLayout).findViewById<View>(R.id.set_item_table) as TextView
                )
            .setText(R.string.clear_cache)

        (findViewById<View>(R.id.userHelpLayout).findViewById<View>(R.id.set_item_table)
                as TextView)
            .setText(R.string.user_help)

        (findViewById<View>(R.id.uploadLogLayout).findViewById<View>(R.id.set_item_table)
                as TextView)
            .setText(R.string.upload_device_log)

        // Value text views are kept in fields; clearCache is later written by MyHandler with the
        // cache size or "0M".
        appVersion = findViewById<View>(R.id.appVersionLayout)
            .findViewById<View>(R.id.set_item_info) as TextView

        clearCache = findViewById<View>(R.id.clearCacheLayout)
            .findViewById<View>(R.id.set_item_info) as TextView

        userHelp = findViewById<View>(R.id.userHelpLayout).findViewById<View>(R.id.set_item_info)
                as TextView
        // The help and upload-log rows show only a label, so their value views are hidden.
        if (userHelp != null) {
            userHelp!!.setVisibility(View.GONE)
        }

        findViewById<View>(R.id.uploadLogLayout).findViewById<View>(R.id.set_item_info)
            .setVisibility(View.GONE)

        // Looked up inside the version row because every row has its own red-point view with the
        // same id.
        redPoint = findViewById<View>(R.id.appVersionLayout).findViewById(R.id.set_item_red_point)
        findViewById<RelativeLayout>(R.id.parentMsgLayout).setOnClickListener(this)
        findViewById<View>(R.id.appVersionLayout).setOnClickListener(this)
        findViewById<View>(R.id.clearCacheLayout).setOnClickListener(this)
        findViewById<View>(R.id.userHelpLayout).setOnClickListener(this)
        findViewById<View>(R.id.uploadLogLayout).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<Button>(R.id.btnLogout).setOnClickListener(this)
        // Default avatar shown until getUserIcon delivers a URL; Glide falls back to the same
        // drawable on load errors.
        findViewById<CircleImageView>(R.id.parentIcon).setImageResource(R.drawable.zidingyi)
        if (appVersion != null) {
            // The version label is a fixed string, not read from the package info.
            appVersion!!.setText("V1.00.0020")
        }
        val userInfo = DataManager.instance().getUserInfo()
        if (userInfo != null) {
            // When PhotoSelectUtils finishes, the chosen file is shown at once from its local URI
            // and then uploaded with the uid captured here, without waiting for the server.
            photoSelectUtil =
                PhotoSelectUtils(this, object : PhotoSelectUtils.PhotoSelectListener {
                    override fun onFinish(outputFile: File) {
                        Log.i(TAG, "outputFile:" + outputFile.absolutePath)
                        findViewById<CircleImageView>(R.id.parentIcon)
                            .setImageURI(Uri.fromFile(outputFile))
                        uploadParentImage(outputFile.getPath(), userInfo.uid)
                    }
                })
        }
        // These three loads run concurrently and report back independently; none of them depends
        // on another finishing first.
        getUserIcon()

        getAppVersion()

        getCacheDataSize()
    }

    /**
     * Posts with no body. On result code 0 it reads costomPicture: a non-empty URL sends
     * MSG_GET_USER_ICON_SUC with the URL, while a missing or empty value sends
     * MSG_GET_USER_ICON_FAI. Other codes toast the server message, and a null result is ignored.
     */
    private fun getUserIcon() {
        OkHttpManager.instance().postAsync(Constants.GET_CUSTOM_PICTURE, null, object : Callback {
            override fun onResponse(result: Result?) {
                if (result == null) {
                    return
                }
                if (result.getResultCode() == 0) {
                    // Stops here when the activity is closing, so no message is posted for a
                    // screen that is going away.
                    if (isFinishing()) {
                        Log.e(TAG, "getUserIcon AppSetActivity Finishing")
                        return
                    }
                    val data = result.getData()
                    Log.i(TAG, "getUserIcon, result.data = " + data.toString())
                    val costomPicture = "costomPicture"
                    if (data.containsKey(costomPicture)) {
                        val costomPictureUrl = data.getString(costomPicture)
                        if (TextUtils.isEmpty(costomPictureUrl)) {
                            myHandler.sendEmptyMessage(MSG_GET_USER_ICON_FAI)
                        } else {
                            myHandler
                                .obtainMessage(MSG_GET_USER_ICON_SUC, costomPictureUrl).sendToTarget()
                        }
                    } else {
                        myHandler.sendEmptyMessage(MSG_GET_USER_ICON_FAI)
                    }
                } else {
                    toast(result.getMessage())
                }
            }
        }
        )
    }

    /**
     * Shows the loading dialog before the upload starts; the callback dismisses it first on every
     * path, including a null result. Exceptions thrown while starting the call are only printed.
     */
    private fun uploadParentImage(headerImagePath: String?, userId: Long) {
        try {
            showLoadDialog()
            OkHttpManager.instance().upLoadFileAsync(
                Constants.SET_CUSTOM_PICTURE,
                headerImagePath,
                userId,
                object : Callback {
                    override fun onResponse(result: Result?) {
                        dismissLoadDialog()
                        if (result == null) {
                            Log.e(
                                TAG, "uploadHeaderImage, upload error, " +
                                        "result is null!"
                            )
                            return
                        }
                        if (result.getResultCode() == 0) {
                            toast(R.string.msg_uploaded_succ)
                            Log.i(TAG, "uploadHeaderImage, upload suc")
                        } else {
                            toast(result.getMessage())
                            Log.e(TAG, "uploadHeaderImage, upload error, result.resultCode nut suc!")
                        }
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends appType, the hard-coded appVersion 20 and the package name. The red dot depends only
     * on appUpdateInfo being present; comparing versions is left to the click handler.
     */
    private fun getAppVersion() {
        val bodyJson = JSONObject()
        bodyJson["appType"] = "Android"
        bodyJson["appVersion"] = 20
        bodyJson["packageName"] = getPackageName()
        Log.i(TAG, "getAppVersion, bodyJson = " + bodyJson)
        OkHttpManager.instance().postAsync(Constants.CHECK_UPDATE, bodyJson, object : Callback {
            override fun onResponse(result: Result?) {
                if (result == null) {
                    netState = 0
                    return
                }
                if (result.getResultCode() == 0) {
                    if (isFinishing()) {
                        Log.e(TAG, "getAppVersion AppSetActivity Finishing")
                        return
                    }
                    val data = result.getData()
                    Log.i(TAG, "getAppVersion, result.data = " + data.toString())
                    val appUpdateInfo = "appUpdateInfo"
                    if (data.containsKey(appUpdateInfo)) {
                        // The version fields are stored before the UI is touched, so a later click
                        // in onClick sees the server values.
                        val appUpdateObj = data.get(appUpdateInfo) as JSONObject?
                        serverVersionCode =
                            appUpdateObj!!.getIntValue("appVersion")
                        serverVersionName = appUpdateObj.getString("appVersionName")
                        serverVersionUrl = appUpdateObj.getString("downloadUrl")

                        // runOnUiThread makes the view change happen on the main thread, whichever
                        // thread delivers the callback.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                if (redPoint != null) {
                                    redPoint!!.setVisibility(View.VISIBLE)
                                }
                            }
                        })
                    }
                    netState = 1
                } else if (result.getResultCode() == 700 || result.getResultCode() == 3) {
                    // these result codes are not shown to the user
                    netState = 1
                } else {
                    toast(result.getMessage())
                    netState = 1
                }
            }
        }, false)
    }

    /**
     * Measures the cache off the main thread and posts the result string as MSG_GET_CACHE_SIZE; if
     * measuring throws, it posts "0M" so the row still gets a value.
     */
    private fun getCacheDataSize() {
        object : Thread() {
            override fun run() {
                try {
                    val cacheSize = CacheUtil.getCacheSize(this@AppSetActivity)
                    myHandler.obtainMessage(MSG_GET_CACHE_SIZE, cacheSize).sendToTarget()
                } catch (e: Exception) {
                    e.printStackTrace()
                    myHandler.obtainMessage(MSG_GET_CACHE_SIZE, "0M").sendToTarget()
                }
            }
        }.start()
    }

    /**
     * Views are matched by identity against a fresh findViewById for each branch. Dialog cancel
     * and single-button sure actions are also wired to this listener, and a view that matches no
     * branch is ignored.
     */
    override fun onClick(v: View?) {
        if (v === findViewById<View>(R.id.parentMsgLayout)) {
            val userInfo = DataManager.instance().getUserInfo()
            if (userInfo == null) {
                Log.i(TAG, "parentMsgLayout, click userInfo is null!")
                return
            }
            // Names the output picture after the user's uid before the menu opens, so the camera
            // or gallery result is saved under that name.
            photoSelectUtil!!.setPicName(userInfo.uid.toString())

            // The bottom menu is created once, gets this activity as its listener, and is reused
            // on later clicks.
            if (mBottomMenuSelectPhoto == null) {
                mBottomMenuSelectPhoto = BottomMenuSelectPhoto()
                mBottomMenuSelectPhoto!!.setMenuSelectPhotoListener(this)
            }
            mBottomMenuSelectPhoto!!.show(getFragmentManager(), "BottomMenuSelectPhoto")
        } else if (v === findViewById<View?>(R.id.appVersionLayout)) {
            // 20 is the same number sent as appVersion in getAppVersion. For example, a server
            // code of 21 opens the two-button dialog that names the new version, while 20 or the
            // default 0 opens the one-button "already latest" notice.
            if (serverVersionCode > 20) {
                val sb = StringBuffer()
                sb.append(getString(R.string.notice_app_has_vision))
                sb.append(serverVersionName)
                sb.append("\n")
                sb.append(getString(R.string.sure_update))
                BaseDialog(this)
                    .showTwoBtnDialog(getString(R.string.notice), sb.toString())
                    .setCancelOnClickListener(this)
                    .setSureOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Confirming only asks for storage permissions; the download itself
                            // starts in permissionAllGranted under
                            // PERMISSION_REQUEST_CODE_STORAGE.
                            doRequestPermissions(
                                arrayOf<String>(
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE"
                                ),
                                AppSetActivity.PERMISSION_REQUEST_CODE_STORAGE
                            )
                        }
                    }).build().show()
            } else {
                BaseDialog(this)
                    .showOneBtnDialog(R.string.notice, R.string.notice_app_last_vision)
                    .setSureOnClickListener(this).build().show()
            }
        } else if (v === findViewById<View?>(R.id.clearCacheLayout)) {
            showClearDialog()
        } else if (v === findViewById<View?>(R.id.userHelpLayout)) {
            // The help page opens in the app, in HelpActivity.
            startActivity(Intent(this, HelpActivity::class.java).putExtra("web_url", Constants.HELP_URL)
                .putExtra("web_title", getString(R.string.user_help)))
        } else if (v === findViewById<View?>(R.id.uploadLogLayout)) {
            uploadDeviceLog()
        } else if (v === findViewById<View?>(R.id.btnLogout)) {
            showLogoutDialog()
        } else if (v === findViewById<View?>(R.id.iv_back)) {
            onBackPressed()
        }
    }

    /**
     * Called by the bottom menu with the chosen source. It records the choice and asks for camera
     * plus storage permissions, and the actual picker opens in permissionAllGranted.
     */
    override fun selectedIconResource(type: Int) {
        this.mSelectType = type
        doRequestPermissions(
            arrayOf(
                "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            ),
            PERMISSION_REQUEST_CODE_CAMERA
        )
    }

    /**
     * Runs only when every requested permission was granted, so a denial leaves this screen
     * unchanged. The request code tells whether the grant was for taking a photo or for
     * downloading an update.
     */
    override fun permissionAllGranted(requestCode: Int) {
        super.permissionAllGranted(requestCode)
        when (requestCode) {
            AppSetActivity.PERMISSION_REQUEST_CODE_CAMERA -> if (this@AppSetActivity.mSelectType == AppSetActivity.OPEN_CAMERA_TYPE) {
                photoSelectUtil!!.camera()
            } else {
                photoSelectUtil!!.gallery()
            }

            AppSetActivity.PERMISSION_REQUEST_CODE_STORAGE -> {
                // A new manager is built on each grant so it uses the serverVersionUrl from the
                // latest update check.
                this@AppSetActivity.appUpdateManager = AppUpdateManager(this@AppSetActivity)
                this@AppSetActivity.appUpdateManager!!.setDownloadUrl(this@AppSetActivity.serverVersionUrl)
                appUpdateManager!!.showDownloadDialog()
            }
        }
    }

    /**
     * Clearing happens only after the user confirms; cancel is routed to onClick, which matches no
     * row.
     */
    private fun showClearDialog() {
        BaseDialog(this)
            .showTwoBtnDialog(R.string.clear_cache, R.string.clear_cache_tips)
            .setCancelOnClickListener(this)
            .setSureOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    clearAppCache()
                }
            }).build().show()
    }

    /**
     * Deletes the cache on a worker thread and reports the outcome through a Message; on success
     * MyHandler sets the size text to "0M", and on failure it shows an error toast.
     */
    private fun clearAppCache() {
        Log.i(TAG, "clearAppCache")
        object : Thread() {
            override fun run() {
                var msg = Message()
                try {
                    CacheUtil.cleanCacheData(this@AppSetActivity)
                    msg.what = MSG_CLEAR_CACHE_SUC
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.what = MSG_CLEAR_CACHE_FAI
                }
                myHandler.sendMessage(msg)
            }
        }.start()
    }

    private fun showLogoutDialog() {
        BaseDialog(this)
            .showTwoBtnDialog(R.string.exit_account, R.string.exit_account_tips)
            .setCancelOnClickListener(this)
            .setSureOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    logoutApp()
                }
            }).build().show()
    }

    /**
     * Order of steps: broadcast clear_activity_action to other screens, fire the logout request,
     * start LoginActivity with CLEAR_TASK and NEW_TASK so it becomes the root of a fresh task,
     * then log out locally, unbind push, stop the chat and play services and finish this screen.
     * The logout request is issued before DataManager.logout runs.
     */
    private fun logoutApp() {
        sendBroadcast(Intent("clear_activity_action"))

        Log.i(TAG, "sendLogoutInfo")
        sendLogoutInfo()

        Log.i(TAG, "start LoginActivity")
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        DataManager.instance().logout()

        Log.i(TAG, "unBindPushAccount")
        MyApplication.getInstance().unBindPushAccount()

        Log.i(TAG, "stopService")
        stopService(Intent(this, ChatService::class.java))
        stopService(Intent(this, PlayService::class.java))

        Log.i(TAG, "finish")
        finish()

        Log.i(TAG, "logoutApp finish")
    }

    /**
     * Fire-and-forget: the server reply is only logged, whether it succeeds or is null.
     */
    private fun sendLogoutInfo() {
        OkHttpManager.instance().postAsync(Constants.LOGOUT_URL, null, object : Callback {
            override fun onResponse(result: Result?) {
                Log.i(TAG, "result = " + result?.getMessage())
            }
        }, false)
    }

    /**
     * A deviceUid below 1 is treated as "no bound device", and a dialog offers to open
     * BindDeviceActivity instead of sending anything.
     */
    private fun uploadDeviceLog() {
        val bodyJson = JSONObject()
        val device = DataManager.instance().currentDevice
        if (device!!.deviceUid < 1) {
            Log.e(TAG, "uploadDeviceLog, currentDevice is null!")
            BaseDialog(this)
                .showOneBtnDialog(R.string.no_bind_device, R.string.no_bind_device_tips)
                .setSureOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity(Intent(this@AppSetActivity, BindDeviceActivity::class.java))
                    }
                }).build().show()
            return
        }

        bodyJson["deviceUid"] = device.deviceUid

        Log.i(TAG, "bodyJson = " + bodyJson)
        // The loading dialog shown here is dismissed first in the callback, so it closes even when
        // the result is null; only a non-null result produces a toast.
        showLoadDialog()
        OkHttpManager.instance().postAsync(Constants.UPLOAD_DEVICE_LOG, bodyJson, object : Callback {
            override fun onResponse(result: Result?) {
                dismissLoadDialog()
                if (result != null) {
                    if (result.getResultCode() == 0) {
                        toast(R.string.msg_upload_log_suc)
                    } else {
                        toast(result.getMessage())
                    }
                }
                Log.i(TAG, "result = " + result?.getMessage())
            }
        })
    }

    /**
     * REQUEST_CODE_UNKNOWN_APP comes back from the install-permission screen: OK lets the manager
     * install the downloaded APK, and anything else shows a refusal toast. Every other request
     * code is passed to PhotoSelectUtils to finish the camera or gallery flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(
            TAG,
            "data = " + data + ", requestCode = " + requestCode + " , resultCode = " + resultCode
        )
        if (requestCode == REQUEST_CODE_UNKNOWN_APP) {
            if (resultCode == RESULT_OK) {
                if (appUpdateManager != null) {
                    appUpdateManager!!.installApk()
                }
            } else {
                toast(R.string.refuse_unknown_source_app)
            }
        } else {
            photoSelectUtil!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed screen
     * in memory; if the reference was cleared, handleMessage returns without acting.
     */
    private class MyHandler(context: AppSetActivity) : Handler() {
        internal var context: WeakReference<AppSetActivity>

        init {
            this.context = WeakReference(context)
        }

        public override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = context.get()
                ?: return
            when (msg.what) {
                MSG_GET_USER_ICON_SUC -> {
                    // obj is the avatar URL posted by getUserIcon. Glide loads it into the round
                    // avatar view and falls back to the default drawable on error; a screen
                    // already left loads nothing, as Glide refuses a destroyed activity.
                    val iconUrl = msg.obj as String
                    if (!activity.isDestroyed) Glide.with(activity).load(iconUrl)
                        .error(Glide.with(activity).load(R.drawable.zidingyi))
                        .into(
                            activity.findViewById<View?>(R.id.parentIcon) as CircleImageView
                        )
                }

                MSG_GET_USER_ICON_FAI -> Log.i("AppSetActivity", "MSG_GET_USER_ICON_FAI")
                MSG_CLEAR_CACHE_SUC -> {
                    activity.toast(R.string.msg_app_clear_succ)
                    if (activity.clearCache != null) {
                        activity.clearCache!!.setText("0M")
                    }
                }

                MSG_CLEAR_CACHE_FAI -> activity.toast(R.string.msg_app_clear_fault)
                // obj is the size string from getCacheDataSize, or "0M" when measuring failed.
                MSG_GET_CACHE_SIZE -> if (activity.clearCache != null) {
                    activity.clearCache!!.setText(msg.obj as CharSequence)
                }
            }
        }
    }

    /**
     * Request codes must differ so permissionAllGranted and onActivityResult can tell the flows
     * apart. REQUEST_CODE_UNKNOWN_APP is the only public one, and handleMessage reacts to the
     * message codes 8, 9, 16, 17 and 18.
     */
    companion object {
        const val REQUEST_CODE_UNKNOWN_APP: Int = 205
        private const val OPEN_CAMERA_TYPE = 0
        private const val PERMISSION_REQUEST_CODE_CAMERA = 200
        private const val PERMISSION_REQUEST_CODE_STORAGE = 202
        private const val MSG_GET_USER_ICON_SUC = 8
        private const val MSG_GET_USER_ICON_FAI = 9
        private const val MSG_GET_SET_SUC = 10
        private const val MSG_GET_SET_FAI = 11
        private const val MSG_UPLOAD_USER_ICON_SUC = 12
        private const val MSG_UPLOAD_USER_ICON_FAI = 13
        private const val MSG_DOWNLOAD_NEW_VERSION_SUC = 14
        private const val MSG_DOWNLOAD_NEW_VERSION_FAI = 15
        private const val MSG_CLEAR_CACHE_SUC = 16
        private const val MSG_CLEAR_CACHE_FAI = 17
        private const val MSG_GET_CACHE_SIZE = 18
    }
}
