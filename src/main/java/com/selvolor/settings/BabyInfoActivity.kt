/*
 * Shows and edits the baby profile of DataManager's current device: name, gender, birthday,
 * relation, a QR-code row and a header picture. updateData turns a Device into five
 * SettingsAdapter rows, and refreshBabyInfo redraws them. getBabyInfo reloads the profile from the
 * server when the screen starts and after each picture upload. Edits arrive through bottom-menu
 * listener callbacks or through child activities that answer in onActivityResult; sendBabyInfo
 * then posts one field and writes it into the cached device before redrawing. The device's owner
 * flag decides which edits are allowed, and unbind removes the device and then opens home or
 * login.
 */
package com.selvolor.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.selvolor.MyApplication
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.chat.DynaMsg
import com.selvolor.entity.Constants
import com.selvolor.entity.Device
import com.selvolor.entity.ParameterConstants
import com.selvolor.entity.Result
import com.selvolor.entity.UserInfo
import com.selvolor.family.MemberQrCodeActivity
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager
import com.selvolor.register.LoginActivity
import com.selvolor.tools.CommonUtil
import com.selvolor.tools.PhotoSelectUtils
import com.selvolor.view.BaseDialog
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

/**
 * Implements the click, list-item, photo-menu, sex-menu and birthday-menu listener interfaces
 * itself, so every callback lands back in this activity and shares its fields.
 */
class BabyInfoActivity : BaseActivity(), View.OnClickListener, AdapterView.OnItemClickListener, BottomMenuSelectPhoto.MenuSelectPhotoListener, BottomMenuSex.BottomMenuSexListener, BottomMenuBirthDay.BottomMenuBirthDayListener {

    companion object {
        private val REQUEST_CODE_NAME = 17
        /**
         * SET_BIRTH, SET_SEX and SET_RELATION pick which single field sendBabyInfo posts and which
         * field its success branch copies into the cached device.
         */
        private val SET_BIRTH = 10
        private val SET_SEX = 11
        private val SET_RELATION = 12
        /**
         * Compared with mSelectType in permissionAllGranted: this value opens the camera, and any
         * other value opens the gallery.
         */
        private val OPEN_CAMERA_TYPE: Int = 0

        private val CAMERA_PERMISSION_REQUEST_CODE = 9999

        private val CLICK_TIME_INTERVAL = 1500
    }

    /**
     * Row titles loaded from R.array.baby_info_array; updateData reads indices 0 to 4, so the
     * array needs at least five entries.
     */
    private var tables = mutableListOf<String>()
    /**
     * Reused list that the adapter receives in refreshBabyInfo; it is cleared and rebuilt on each
     * refresh rather than replaced.
     */
    private var babyInfoItems = mutableListOf<SettingsItem>()
    private var adapter: SettingsAdapter? = null
    private var userInfo: UserInfo? = null
    /**
     * Set from the cropped output file and shown on the header icon once the upload succeeds.
     */
    private var imageUri: Uri? = null
    private var photoSelectUtil: PhotoSelectUtils? = null

    private var mBottomMenuSelectPhoto: BottomMenuSelectPhoto? = null

    // 0 - Camera  1 - Load_Picture
    private var mSelectType = 0

    /**
     * Starts at 1 but is replaced by the device's owner value in onCreate; only the value 1 lets
     * the user edit the icon, name, gender and birthday.
     */
    private var isOwner = 1

    // 设置性别
    private var mSelectSex = 0
    // 设置生日
    private var birthDay = ""
    // 设置辈分
    private var relation = ""

    private var mBottomMenuSex: BottomMenuSex? = null

    private var mBottomMenuBirth: BottomMenuBirthDay? = null

    // 点击时间
    private var firstTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.baby_info_layout)
        tables = this.resources.getStringArray(R.array.baby_info_array).toMutableList()
        val mBabyHeader = findViewById<CircleImageView>(R.id.babyIcon)
        mBabyHeader.setOnClickListener(this)
        val unBind = findViewById<TextView>(R.id.unBind)
        unBind.setOnClickListener(this)
        val list = findViewById<ListView>(R.id.babyInfoList)
        list.onItemClickListener = this
        adapter = SettingsAdapter(this)
        // The adapter is attached before the device check, so the list exists even on the path
        // that finishes at once.
        findViewById<ListView>(R.id.babyInfoList).adapter = adapter

        // 根据是否有devcie 对象判断是否可以点击相应的控件
        val mDevice = DataManager.instance().currentDevice
        userInfo = DataManager.instance().userInfo
        // Without a current device there is nothing to show or edit, so the screen closes before
        // any row or listener depends on it.
        if (mDevice == null) {
            Log.e(TAG, "onCreate, currentDevice is null!")
            toast(R.string.find_no_data)
            finish()
            return
        }

        // A missing userInfo is only logged; nothing in this class reads it afterwards.
        if (userInfo == null) {
            Log.e(TAG, "onCreate, userInfo is null!")
        }

        // 判断是否拥有操作权限
        isOwner = mDevice.owner
        // The owner flag is passed to the adapter before the first refresh, so the rows are drawn
        // with the right editability from the start.
        adapter?.setOwner(isOwner)
        adapter?.notifyDataSetChanged()
        if (isOwner == 1) {
            findViewById<TextView>(R.id.iconModify).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.iconModify).visibility = View.GONE
        }

        refreshBabyInfo(mDevice)

        // The callback captures the mDevice seen in onCreate, so an upload always uses that
        // device's uid even if the current device changes later.
        photoSelectUtil = PhotoSelectUtils(this, object : PhotoSelectUtils.PhotoSelectListener {
            override fun onFinish(outputFile: File) {
                Log.i(TAG, "outputFile:" + outputFile.absolutePath)
                imageUri = Uri.fromFile(outputFile)
                uploadHeaderImage(outputFile.path, mDevice.deviceUid)
            }
        })

        // 刷新最新的宝贝信息
        getBabyInfo()
    }

    /**
     * 获取最新的宝贝信息
     * */
    fun getBabyInfo() {
        // Any exception thrown while building or sending the request is printed and swallowed, so
        // the screen keeps its cached data.
        try {
            val jsonObject = JSONObject()
            val deviceInfo = DataManager.instance().currentDevice
            jsonObject.put("deviceUid", deviceInfo.deviceUid)
            OkHttpManager.instance().postAsync(Constants.GET_BABY_INFO_URL, jsonObject, object : Callback {
                override fun onResponse(result: Result?) {
                    if (result != null) {
                        if (result.resultCode == 0) {
                            // 解析返回的字符串
                            val mDevice = JSON.parseObject(result.data.toString(), Device::class.java)
                            val device = DataManager.instance().currentDevice
                            // Copies the server values into the cached device one field at a time.
                            // The picture is copied only when the server sends a non-empty value,
                            // so an empty value never clears a known picture.
                            if (device.deviceName != mDevice.deviceName) {device.deviceName = mDevice.deviceName}
                            if (device.gender != mDevice.gender) { device.gender = mDevice.gender}
                            if (device.birthday != mDevice.birthday) { device.birthday = mDevice.birthday }
                            if (device.relation != mDevice.relation) { device.relation = mDevice.relation }
                            if (!TextUtils.isEmpty(mDevice.devPicture) && mDevice.devPicture != device.devPicture) {device.devPicture = mDevice.devPicture }
                            DataManager.instance().setCurrentDevice(device)
                            // The redraw uses the freshly parsed object instead of the merged
                            // cache. It is posted with runOnUiThread so the adapter and image view
                            // are touched on the main thread.
                            runOnUiThread { this@BabyInfoActivity.refreshBabyInfo(mDevice) }
                        } else {
                            Log.e(TAG, "getBabyInfo, result.resultCode not success")
                        }
                    } else {
                        Log.e(TAG, "getBabyInfo, result is null!")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds rows in a fixed order (name, gender, birthday, relation, QR code) that must match the
     * positions handled in onItemClick. It also records the gender, birthday and relation as the
     * baseline for change detection.
     */
    private fun updateData(mDevice: Device) {
        babyInfoItems.clear()
        var devParam: SettingsItem = SettingsItem()
        devParam.table = tables[0]
        devParam.info = mDevice.deviceName
        devParam.viewType = 0
        babyInfoItems.add(devParam)

        // 性别
        devParam = SettingsItem()
        devParam.table = tables[1]
        // Only gender 1 maps to the boy label; 0 or any other value shows the girl label.
        val sex = if (mDevice.gender == 1) {
            getString(R.string.title_baby_sex_men)
        } else {
            getString(R.string.title_baby_sex_women)
        }
        devParam.info = sex
        // 保存当前选择的性别
        mSelectSex = mDevice.gender
        devParam.viewType = 0
        babyInfoItems.add(devParam)

        devParam = SettingsItem()
        devParam.table = tables[2]
        // The raw server string is kept for comparison in selectedBirthDay, while the row shows it
        // re-parsed and formatted as yyyy-MM-dd.
        birthDay = mDevice.birthday
        val time = CommonUtil.stringDateToLong(mDevice.birthday)
        val timeDate = CommonUtil.longDateToString(time, "yyyy-MM-dd")
        devParam.info = timeDate
        devParam.viewType = 0
        babyInfoItems.add(devParam)

        devParam = SettingsItem()
        devParam.table = tables[3]
        devParam.info = mDevice.relation
        relation = mDevice.relation
        devParam.viewType = 0
        babyInfoItems.add(devParam)

        devParam = SettingsItem()
        devParam.table = tables[4]
        // The QR-code row has no value text; clicking it only navigates.
        devParam.info = ""
        devParam.viewType = 0
        babyInfoItems.add(devParam)
    }

    fun refreshBabyInfo(mDevice: Device) {
        updateData(mDevice)
        adapter?.setItems(babyInfoItems)
        adapter?.notifyDataSetChanged()
        // When the picture fails to load, Glide falls back to the my_icon drawable. A screen left
        // before a reply arrives loads nothing: Glide refuses a destroyed activity.
        if (!isDestroyed) Glide.with(this).load(mDevice.devPicture).error(Glide.with(this).load(R.drawable.my_icon))
                .into(findViewById<CircleImageView>(R.id.babyIcon))
    }

    /**
     * Views are matched by looking them up again with findViewById and comparing identity, not by
     * id.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<CircleImageView>(R.id.babyIcon)) {
            if (isOwner != 1) {
                toast(R.string.baby_info_auther_error)
                return
            }

            // A uid of zero or below means there is no usable device to attach a picture to, so no
            // menu is shown.
            if (DataManager.instance().currentDevice.deviceUid <= 0) {
                Log.i(TAG, "click babyIcon, currentDevice deviceUid is null!")
                return
            }
            // The output picture file is named after the device uid, so each device overwrites its
            // own local image.
            photoSelectUtil?.setPicName(DataManager.instance().currentDevice.getDeviceUid().toString())
            // The menu fragment is created lazily once and reused on later clicks.
            if (mBottomMenuSelectPhoto == null) {
                mBottomMenuSelectPhoto = BottomMenuSelectPhoto()
                mBottomMenuSelectPhoto?.setMenuSelectPhotoListener(this)
            }
            mBottomMenuSelectPhoto?.show(fragmentManager, "BottomMenuSelectPhoto")
        } else if (v == findViewById<TextView>(R.id.unBind)) {
            // Unbinding only runs from the confirm button of this two-button dialog.
            BaseDialog(this).showTwoBtnDialog(R.string.unbind, R.string.unbind_sure)
                    .setCancelOnClickListener(this)
                    .setSureOnClickListener(View.OnClickListener {
                        Log.i(TAG, "sure click!")
                        unbind()
                    }).build().show()
        }
    }

    /**
     * Stores which source was picked before asking for permissions, because the choice is only
     * acted on later in permissionAllGranted.
     */
    override fun selectedIconResource(type: Int) {
        mSelectType = type
        doRequestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), CAMERA_PERMISSION_REQUEST_CODE)
    }

    override fun permissionAllGranted(requestCode: Int) {
        super.permissionAllGranted(requestCode)
        // Runs once every requested permission is granted; with type 0 the camera opens, otherwise
        // the gallery.
        if (mSelectType == OPEN_CAMERA_TYPE) {
            photoSelectUtil?.camera()
        } else {
            photoSelectUtil?.gallery()
        }
    }

    /**
     * Presumably wired from the layout; only the close_black view triggers back navigation.
     */
    fun onCloseClick(view: View) {
        if(view.id == R.id.close_black) {
            onBackPressed()
        }
    }


    fun unbind() {
        val obj = JSONObject()
        val device = DataManager.instance().currentDevice
        if (device == null) {
            Log.e(TAG, "unbind, currentDevice is null!")
            return
        }
        val uid = device.deviceUid
        Log.i(TAG, "uid = $uid")
        obj.put("deviceUid", uid)
        Log.i(TAG, "bodyJson = $obj")

        // The loading dialog is dismissed at the top of the callback, on success and on failure
        // alike.
        showLoadDialog()
        OkHttpManager.instance().postAsync(Constants.UNBIND_DEV_URL, obj, object : Callback {
            override fun onResponse(result: Result?) {
                dismissLoadDialog()
                if (result != null) {
                    Log.d(TAG, "sendSetResultString:" + result.toString())
                    if (result.resultCode == 0) {
                        Log.i(TAG, "unbind success, finish")
                        // Cached dynamic messages go only with a device that is unbound.
                        DynaMsg.clearList(this@BabyInfoActivity.application, device)
                        // Only a result code of 0 removes the device locally; any other result
                        // leaves the screen open.
                        DataManager.instance().removeDevice(device)
                        // If other devices remain, home is reopened and listeners are told through
                        // a local broadcast; if none remain, other screens are asked to close,
                        // login opens and the session and push binding are dropped.
                        if (!DataManager.instance().devices.isEmpty()) {
                            val homeIntent = Intent(this@BabyInfoActivity, HomeActivity::class.java)
                            startActivity(homeIntent)
                            val localBroadcastManager = LocalBroadcastManager.getInstance(this@BabyInfoActivity)
                            localBroadcastManager.sendBroadcast(Intent("action_device_update"))
                        } else {
                            // This one goes through the global sendBroadcast, not
                            // LocalBroadcastManager, so receivers must be registered for system
                            // broadcasts to see it.
                            this@BabyInfoActivity.sendBroadcast(Intent("clear_activity_action"))
                            // 返回第一个界面去登录
                            val loginIntent = Intent(this@BabyInfoActivity, LoginActivity::class.java)
                            startActivity(loginIntent)
                            DataManager.instance().logout()
                            MyApplication.getInstance().unBindPushAccount()
                        }
                        // Finish is reached on both success paths, after the next screen has been
                        // started.
                        this@BabyInfoActivity.finish()
                    }
                }
            }
        })
    }

    /**
     * Posts the file together with the device uid. On success it shows the local image at once,
     * then calls getBabyInfo to pick up the server's new picture URL.
     */
    private fun uploadHeaderImage(filePath: String, deviceUid: Long) {
        showLoadDialog()
        OkHttpManager.instance().upLoadFileAsync(Constants.SET_DEV_PICTURE, filePath, deviceUid, object : Callback {
            override fun onResponse(result: Result?) {
                dismissLoadDialog()
                // A null result and a non-zero code both end with the same error toast; only the
                // log line differs.
                if (result == null) {
                    toast(R.string.msg_uploaded_error)
                    Log.e(TAG, "uploadHeaderImage, upload error, result is null!")
                    return
                } else if (result.resultCode == 0) {
                    toast(R.string.msg_uploaded_succ)
                    Log.i(TAG, "uploadHeaderImage, upload suc")
                    runOnUiThread {
                        findViewById<CircleImageView>(R.id.babyIcon).setImageURI(imageUri)
                        // 刷新最新的宝贝信息
                        getBabyInfo()
                    }
                } else {
                    toast(R.string.msg_uploaded_error)
                    Log.e(TAG, "uploadHeaderImage, upload error, result.resultCode nut suc!")
                }
            }
        })

    }

    /**
     * 列表项点击事件
     *
     * */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val device = DataManager.instance().currentDevice
        if (device == null) {
            Log.e(TAG, "onItemClick, currentDevice is null!")
            return
        }

        // 点击间隔过短时不允许点击
        val currentTime = System.currentTimeMillis()
        // Throttles clicks: a click within CLICK_TIME_INTERVAL milliseconds of the last accepted
        // one is dropped, and a dropped click does not move firstTime.
        if(currentTime - firstTime > ParameterConstants.CLICK_TIME_INTERVAL) {
            firstTime = currentTime
        } else {
            Log.i(TAG, "click time interval < ${ParameterConstants.CLICK_TIME_INTERVAL}")
            return
        }
        // Positions follow the row order built in updateData. Rows 0 to 2 need the owner flag,
        // while relation and QR code are open to every user.
        when (position) {
            0 -> {
                if (isOwner != 1) {
                    toast(R.string.baby_info_auther_error)
                    return
                }
                val setNameIntent = Intent(this@BabyInfoActivity, SetBabyNameActivity::class.java)
                setNameIntent.putExtra("device_name", device.deviceName)
                // The new name comes back through onActivityResult under REQUEST_CODE_NAME.
                startActivityForResult(setNameIntent, REQUEST_CODE_NAME)
            }
            1 -> {
                if (isOwner != 1) {
                    toast(R.string.baby_info_auther_error)
                    return
                }
                if (mBottomMenuSex == null) {
                    mBottomMenuSex = BottomMenuSex()
                    mBottomMenuSex?.setBottomMenuSexListener(this)
                }
                mBottomMenuSex?.show(fragmentManager, "BottomMenuSex")
                mBottomMenuSex?.setSex(mSelectSex)
            }
            2 -> {
                if (isOwner != 1) {
                    toast(R.string.baby_info_auther_error)
                    return
                }
                if (mBottomMenuBirth == null) {
                    mBottomMenuBirth = BottomMenuBirthDay()
                    mBottomMenuBirth?.setBottomMenuBirthDayListener(this)
                }
                // The stored birthday string is converted to milliseconds so the menu can
                // preselect the current date.
                val birthDate = CommonUtil.stringDateToLong(birthDay)
                mBottomMenuBirth?.setBirthDay(birthDate)
                mBottomMenuBirth?.show(fragmentManager, "BottomMenuBirthDay")
            }
            3 -> {
                val setRelationIntent = Intent(this@BabyInfoActivity, SelelctRelationActivity::class.java)
                setRelationIntent.putExtra("relation", relation)
                setRelationIntent.putExtra("deviceUid", device.deviceUid)
                // The chosen relation comes back through onActivityResult, which posts it only
                // when it is non-empty and differs from the current value.
                startActivityForResult(setRelationIntent, ParameterConstants.SELECT_RELATION_REQUEST_CODE)
            }
            4 -> {
                // 二维码
                startActivity(Intent(this, MemberQrCodeActivity::class.java))

            }
        }
    }

    /**
     * 选择性别回调
     * */
    override fun selectedSex(sex: Int) {
        Log.i(TAG, "selectedSex, sex = $sex")
        // A different sex is stored before the request is sent, because sendBabyInfo reads
        // mSelectSex when it builds the body.
        if (mSelectSex != sex) {
            mSelectSex = sex
            sendBabyInfo(SET_SEX)
        }
    }

    /**
     * 选择生日回调
     * */
    override fun selectedBirthDay(year: Int, month: Int, day: Int) {
        // Pads month and day to two digits. For example, year 2019, month 3 and day 7 give months
        // "03" and days "07", so birthStr is "20190307".
        val monthStr = if(month < 10) "0$month" else month.toString()
        val dayStr = if(day < 10) "0$day" else day.toString()
        val birthStr = "$year$monthStr$dayStr"
        Log.i(TAG, "birthStr = $birthStr")
        // The update is sent only when the new string differs from the stored birthDay.
        if (birthStr != birthDay) {
            birthDay = birthStr
            sendBabyInfo(SET_BIRTH)
        }
    }

    /**
     * Sends only the field chosen by setType together with deviceUid. The value comes from the
     * field the caller has just set, and the cached device and list change only after a result
     * code of 0.
     */
    private fun sendBabyInfo(setType: Int) {
        val device = DataManager.instance().currentDevice
        // Repeats the null guard from onItemClick, since this can also run from menu and
        // activity-result callbacks.
        if (device == null) {
            Log.e(TAG, "onItemClick, currentDevice is null!")
            return
        }
        val jsonObject = JSONObject()
        try {
            jsonObject.put("deviceUid", device.deviceUid)
            when(setType) {
                SET_BIRTH -> jsonObject.put("birthday", birthDay)
                SET_SEX -> jsonObject.put("gender", mSelectSex)
                SET_RELATION -> jsonObject.put("relation", relation)
            }

            showLoadDialog()
            OkHttpManager.instance().postAsync(Constants.SET_BABY_INFO_URL, jsonObject, object : Callback {
                override fun onResponse(result: Result?) {
                    dismissLoadDialog()
                    // A refused change goes back to the device's values, so picking it again sends it.
                    if (result?.resultCode != 0) runOnUiThread { refreshBabyInfo(DataManager.instance().currentDevice) }
                    if (result != null) {
                        if (result.resultCode == 0) {
                            toast(R.string.member_set_success)
                            runOnUiThread {
                                val currentDevice = DataManager.instance().currentDevice
                                when(setType) {
                                    // The same setType chooses which field is written back, so the
                                    // cached device and the request always cover the same single
                                    // field.
                                    SET_BIRTH -> currentDevice.birthday = birthDay
                                    SET_SEX -> currentDevice.gender = mSelectSex
                                    SET_RELATION -> currentDevice.relation = relation
                                }
                                refreshBabyInfo(currentDevice)
                            }
                        } else {
                            Log.e(TAG, "sendBabyInfo, resultCode not SUCCESS")
                        }
                    } else {
                        Log.e(TAG, "sendBabyInfo, result is null!")
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Codes for name and relation are handled here. Every other code goes to PhotoSelectUtils,
     * which owns the camera, gallery and crop results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "data = $data, requestCode = $requestCode , resultCode = $resultCode")
        if(requestCode == REQUEST_CODE_NAME) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            if (data == null) {
                Log.e(TAG, "onActivityResult, data is null!")
                return
            }

            val nickName = data.getStringExtra("device_name")
            Log.e(TAG, "name = " + nickName)
            // Only the text of the name row is updated; the cached device's name is not changed
            // here.
            val devParam = babyInfoItems[0]
            devParam.info = nickName
            adapter?.notifyDataSetChanged()
        } else if (requestCode == ParameterConstants.SELECT_RELATION_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            if (data == null) {
                Log.e(TAG, "onActivityResult, data is null!")
                return
            }
            val relation = data.getStringExtra("relation")
            if(!TextUtils.isEmpty(relation)) {
                // The local value is replaced before sendBabyInfo runs, because the request body
                // reads this field.
                if (relation != this@BabyInfoActivity.relation) {
                    this@BabyInfoActivity.relation = relation
                    sendBabyInfo(SET_RELATION)
                }
            }
        } else {
            photoSelectUtil?.onActivityResult(requestCode, resultCode, data)
        }

    }


}
