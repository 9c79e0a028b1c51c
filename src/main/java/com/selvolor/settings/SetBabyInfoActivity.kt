/*
 * Collects a baby's name, gender, birthday and relation for one device, sends them to the server,
 * and on success stores the device locally and opens the home screen in a new task. Intent extras
 * fix the device uid, picture, QR code and owner flag. Gender and birthday come from two bottom
 * menus that call back into selectedSex and selectedBirthDay, and relation comes back from a
 * separate activity through onActivityResult. The network callback hands navigation to MyHandler
 * through MSG_SET_SUCC.
 */
package com.selvolor.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.ParameterConstants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.DataManager
import com.selvolor.net.OkHttpManager
import com.selvolor.tools.CommonUtil

import java.lang.ref.WeakReference

class SetBabyInfoActivity : BaseActivity(), View.OnClickListener, BottomMenuBirthDay.BottomMenuBirthDayListener, BottomMenuSex.BottomMenuSexListener {
    private val GENDER_MEN = 1
    private var GENDER_WOMEN = 0
    private val MSG_SET_SUCC = 2
    private var TIME_DELAY:Long = 0
    private var isOwnerSet:Boolean = false
    /**
     * Owner flag from the intent, 1 when the extra is absent. Only 0 hides rows in initView, and
     * only 1 sends name, gender and birthday.
     */
    private var owner:Int? = null
    /**
     * Device uid from the intent, -1 when absent. It is sent with every request and used to look
     * up the stored device on success.
     */
    private var mDeviceUid:Long? = null
    private var mGender:Int = 1
    private var mDevicePic:String? = null
    private var qrPic:String? = null
    private var mBottomMenuSex:BottomMenuSex? = null
    private var mBottomMenuBirth:BottomMenuBirthDay? = null
    /**
     * Created with the activity; the network callback posts MSG_SET_SUCC here instead of
     * navigating directly.
     */
    private var mHandler:MyHandler = MyHandler(this)

    override protected fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_baby_info_layout)
        mDeviceUid = intent.getLongExtra("deviceUid", -1)
        mDevicePic = intent.getStringExtra("devPicture")
        qrPic = intent.getStringExtra("qrCode")
        owner = intent.getIntExtra("owner", 1)

        initView()
    }

    override fun onKeyDown(keyCode:Int, event:KeyEvent?):Boolean {
        // Returning false without calling super means the base onKeyDown never sees the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 不处理
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initView() {
        setTitle(R.string.baby_info)
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        findViewById<EditText>(R.id.etBabyName).setText(getString(R.string.little_baby))
        findViewById<RelativeLayout>(R.id.genderLayout).setOnClickListener(this)
        findViewById<Button>(R.id.nextClick).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.birthLayout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relationLayout).setOnClickListener(this)
        refreshGender(GENDER_MEN)
        // Only these three rows are hidden; the relation row stays because relation is required
        // for every owner value.
        if (owner == 0) {
            findViewById<RelativeLayout>(R.id.babyName).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.genderLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.birthLayout).visibility = View.GONE
        }
    }

    override fun onClick(v:View?) {
        if (v == findViewById<RelativeLayout>(R.id.genderLayout)) {
            // The sex menu is built once and reused, and setSex runs after show so the menu
            // reflects the current mGender each time it opens.
            if (mBottomMenuSex == null) {
                mBottomMenuSex = BottomMenuSex()
                mBottomMenuSex!!.setBottomMenuSexListener(this)
            }
            mBottomMenuSex!!.show(fragmentManager, "BottomMenuSex")
            mBottomMenuSex!!.setSex(mGender)
        } else if (v == findViewById<RelativeLayout>(R.id.birthLayout)) {
            if (mBottomMenuBirth == null) {
                mBottomMenuBirth = BottomMenuBirthDay()
                mBottomMenuBirth!!.setBottomMenuBirthDayListener(this)
            }
            // Seeds the picker from the birthday text before showing it, so reopening starts at
            // the last chosen date.
            resetBottomBirthDay()
            mBottomMenuBirth!!.show(fragmentManager, "BottomMenuBirthDay")
        } else if (v == findViewById<RelativeLayout>(R.id.relationLayout)) {
            var intent = Intent(this, SelelctRelationActivity::class.java)
            intent.putExtra("relation", findViewById<TextView>(R.id.babyRelation).text.toString())
            intent.putExtra("deviceUid", mDeviceUid)
            startActivityForResult(intent, ParameterConstants.SELECT_RELATION_REQUEST_CODE)
        } else if (v == findViewById<Button>(R.id.nextClick)) {
            sendBabyInfo()
        }
    }

    override fun selectedSex(sex:Int) {
        refreshGender(sex)
    }

    /**
     * Any value other than GENDER_MEN shows the women label, but the raw value is stored in
     * mGender unchanged.
     */
    private fun refreshGender(gender:Int) {
        mGender = gender
        if (gender == GENDER_MEN) {
            findViewById<TextView>(R.id.tv_man).setText(R.string.title_baby_sex_men)
        } else {
            findViewById<TextView>(R.id.tv_man).setText(R.string.title_baby_sex_women)
        }
    }

    /**
     * Validation runs before the loading dialog, so a failed check only toasts and leaves nothing
     * pending.
     */
    private fun sendBabyInfo() {
        val relation = findViewById<TextView>(R.id.babyRelation).text.toString()
        var bodyJson = JSONObject()
        if (owner == 1) {//是否主号设置
            val babyName = findViewById<EditText>(R.id.etBabyName).text.toString()
            val babyBirth = findViewById<TextView>(R.id.babyBirth).text.toString()
            // A birthday is sent only when the text is exactly 10 characters, with the dashes
            // stripped, so a 10-character dashed value becomes 8 digits; any other length omits
            // the field.
            if (babyBirth.length == 10) {
                bodyJson.put("birthday", babyBirth.replace("-", ""))
            }
            if (TextUtils.isEmpty(babyName)) {
                toast(R.string.msg_name_error)
                return
            }
            // Each CommonUtil check that returns true stops the submit with its own toast.
            if (CommonUtil.compileExChar(babyName)) {
                toast(R.string.msg_exp_error)
                return
            }
            if (CommonUtil.containsEmoji(babyName)) {
                toast(R.string.msg_em_error)
                return
            }
            bodyJson.put("deviceName", babyName)
            // -1 is replaced by 1 before sending, so the server never receives -1 from this path.
            if (mGender == -1) {
                mGender = 1
            }
            bodyJson.put("gender", mGender)
        }
        if (TextUtils.isEmpty(relation)) {
            toast(R.string.msg_select_relation)
            return
        }
        showLoadDialog()
        bodyJson.put("deviceUid", mDeviceUid)
        bodyJson.put("relation", relation)
        Log.i(TAG, "sendBabyInfo, bodyJson = " + bodyJson)
        OkHttpManager.instance().postAsync(Constants.SET_BABY_INFO_URL, bodyJson, object:Callback {
            // The dialog is dismissed on every response; a null result then ends with no toast.
            override fun onResponse(result:Result?) {
                dismissLoadDialog()
                if (result != null) {
                    if (result.resultCode == 0) {
                        var dataJson = result.data
                        toast(R.string.member_set_success)
                        Log.i(TAG, "data = " + dataJson)
                        // Name, gender and birthday are taken from the server's data object, not
                        // the form, while relation and owner come from this screen.
                        var device = DataManager.instance().addDeviceByUid(mDeviceUid!!)
                        device.deviceName = dataJson!!.getString("deviceName")
                        device.relation = relation
                        device.gender = dataJson.getIntValue("gender")
                        device.birthday = dataJson.getString("birthday")
                        device.owner = owner!!
                        // Picture and QR code from the intent overwrite the stored values only
                        // when non-empty, so a missing extra keeps what the device record already
                        // holds.
                        if (!TextUtils.isEmpty(mDevicePic)) {
                            device.devPicture = mDevicePic
                        }
                        if (!TextUtils.isEmpty(qrPic)) {
                            device.qrCode = qrPic
                        }
                        DataManager.instance().currentDevice = device
                        mHandler.sendEmptyMessage(MSG_SET_SUCC)
                        Log.i(TAG, "sendEmptyMessage")
                    } else {
                        toast(result.message)
                    }
                }
            }
        })
    }

    override fun selectedBirthDay(year:Int, month:Int, day:Int) {
        var date = CommonUtil.getBirthStr(year, month, day)
        Log.i(TAG, "onDateChanged:" + date)
        findViewById<TextView>(R.id.babyBirth).text = date
    }

    private fun resetBottomBirthDay() {
        var mCurrBirthDay = findViewById<TextView>(R.id.babyBirth).text.toString()
        // The displayed text is parsed back to a long, so the picker receives the same date it
        // shows.
        var birthDay = CommonUtil.stringDateToLong(mCurrBirthDay)
        mBottomMenuBirth!!.setBirthDay(birthDay)
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "data = " + data + ", requestCode = " + requestCode + " , resultCode = " + resultCode)
        // Returns with no intent stop here. Only RESULT_OK from the relation screen with a
        // non-empty relation changes the label.
        if (null == data) {
            Log.e(TAG, "data = " + data)
            return
        }
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                ParameterConstants.SELECT_RELATION_REQUEST_CODE -> {
                    var newRelation = data.getStringExtra("relation")
                    if (!TextUtils.isEmpty(newRelation)) {
                        findViewById<TextView>(R.id.babyRelation).text = newRelation
                    }
                }
            }
        }
    }

    /**
     * Holds the activity through a WeakReference so a pending message does not keep a finished
     * activity alive. If the activity has been collected, the message is logged and dropped.
     */
    private class MyHandler(context:SetBabyInfoActivity):Handler() {
        internal var context:WeakReference<SetBabyInfoActivity>

        init {
            this.context = WeakReference<SetBabyInfoActivity>(context)
        }

        override fun handleMessage(msg:Message) {
            val activity = context.get()
            if (activity == null) {
                Log.e("SetBabyInfoActivity", "context.get() is null!")
                return
            }
            when (msg.what) {
                activity.MSG_SET_SUCC -> {
                    // Marks the user logged in and broadcasts clear_activity_action with
                    // clear_type 1. It then starts HomeActivity with CLEAR_TASK and NEW_TASK so
                    // that it roots a fresh task, and finishes this activity.
                    DataManager.instance().userInfo.isLogin = true
                    activity.sendBroadcast(Intent("clear_activity_action").putExtra("clear_type", 1))
                    var intent = Intent(activity, HomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
        }

    }

}
